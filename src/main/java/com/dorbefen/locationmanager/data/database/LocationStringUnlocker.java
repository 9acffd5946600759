// Stand-in: the decoder that the location store calls is missing; this hands its argument back unchanged.
package com.dorbefen.locationmanager.data.database;

class LocationStringUnlocker {
    static String unlock(String input) {
        return input;
    }
}
