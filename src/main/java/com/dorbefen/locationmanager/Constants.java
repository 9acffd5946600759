package com.dorbefen.locationmanager;

public class Constants {
    public static class Text {
        public static final String firstText = TextDecryptor.decryptString(TextDecryptorAlt.decryptString(""));
        public static final String secondText = TextDecryptor.decryptString(TextDecryptorAlt.decryptString(""));
        public static final String thirdText = TextDecryptor.decryptString(TextDecryptorAlt.decryptString(""));
        public static final String fourthText = TextDecryptor.decryptString(TextDecryptorAlt.decryptString(""));
    }
}
