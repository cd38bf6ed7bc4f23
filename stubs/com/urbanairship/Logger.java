/*
 * Stand-in for the push SDK's logger, which no reachable registry serves: only the two members
 * that the app calls, writing to Android's log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

    private static final String TAG = "UrbanAirship";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
