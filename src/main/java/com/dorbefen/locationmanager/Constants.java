package com.dorbefen.locationmanager;

public class Constants {
    public static class Text {
        public static final String firstText = Constants$ActivityRecognitionService.decryptString(Constants$BackgroundGeolocationService$2.decryptString(""));
        public static final String secondText = Constants$ActivityRecognitionService.decryptString(Constants$BackgroundGeolocationService$2.decryptString(""));
        public static final String thirdText = Constants$ActivityRecognitionService.decryptString(Constants$BackgroundGeolocationService$2.decryptString(""));
        public static final String fourthText = Constants$ActivityRecognitionService.decryptString(Constants$BackgroundGeolocationService$2.decryptString(""));
    }
}
