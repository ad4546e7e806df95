/*
 * Thin static wrapper around FlurryAgent that starts and ends sessions and logs events, with each
 * step gated by the enabled flag.
 */
package net.evvotec.twofactor.util.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Nothing in this class changes it, so it stays true.
     */
    private static boolean enabled = true;

    private static boolean sessionStarted = false;

    public static void startSession(Context context) {
        if (enabled) {
            FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
            sessionStarted = true;
        }
    }

    public static void endSession(Context context) {
        if (enabled || sessionStarted) {
            // Clears sessionStarted so that it tracks whether a session is open.
            FlurryAgent.onEndSession(context);
            sessionStarted = false;
        }
    }

    public static void logEvent(String eventName) {
        if (enabled) {
            FlurryAgent.logEvent(eventName);
        }
    }

    /**
     * The message travels as the one parameter of a fixed event name, the same way the error
     * logger below sends its message.
     */
    public static void logPushNotification(String message) {
        if (enabled) {
            Map<String, String> params = new HashMap<>();
            params.put("Push notification info", message);
            FlurryAgent.logEvent("Push notification received", params);
        }
    }

    public static void logTelesignError(String message) {
        if (enabled) {
            Map<String, String> params = new HashMap<>();
            params.put("Telesign SDK request error message", message);
            FlurryAgent.logEvent("Telesign SDK request error", params);
        }
    }
}
