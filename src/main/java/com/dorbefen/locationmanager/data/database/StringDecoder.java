// Stand-in: the decoder of this name is missing; it hands its argument back unchanged.
package com.dorbefen.locationmanager.data.database;

class StringDecoder {
    static String decode(String input) {
        return input;
    }
}
