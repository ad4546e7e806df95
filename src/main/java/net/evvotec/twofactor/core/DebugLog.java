package net.evvotec.twofactor.core;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "TwoFactor";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }
}
