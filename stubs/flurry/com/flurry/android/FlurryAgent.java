// Stand-in for the Flurry analytics SDK (no served version has these members): it keeps the
// session state and writes each event to the Android log instead of sending it anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sessionKey;

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        Log.i(TAG, "session started for " + context.getClass().getSimpleName());
    }

    public static synchronized void onEndSession(Context context) {
        sessionKey = null;
        Log.i(TAG, "session ended for " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event [" + eventName + "] " + (parameters == null ? "" : parameters)
                + (sessionKey == null ? " outside a session" : ""));
    }
}
