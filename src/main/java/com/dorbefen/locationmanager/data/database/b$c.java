// Stand-in: the decoder of this name is missing; it hands its argument back unchanged.
package com.dorbefen.locationmanager.data.database;

class b$c {
    static String unlock(String input) {
        return input;
    }
}
