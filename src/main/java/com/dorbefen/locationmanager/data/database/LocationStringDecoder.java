// Stand-in: the decoder that the location store calls is missing; this hands its argument back unchanged.
package com.dorbefen.locationmanager.data.database;

class LocationStringDecoder {
    static String decode(String input) {
        return input;
    }
}
