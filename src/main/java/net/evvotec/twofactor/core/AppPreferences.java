/*
 * Reads and writes a few app settings in one private SharedPreferences file, whose name comes from
 * a string resource. Each getter supplies its own default. Every setter goes through putValue,
 * which picks the typed editor call from the value's runtime class.
 */
package net.evvotec.twofactor.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.AppManager;

public class AppPreferences {

    /**
     * Resolved when the class loads, so AppManager's application context must already be set.
     */
    private static final String sharedPreferencesName = AppManager.getAppContext().getString(R.string.shared_preferences_name);

    private static SharedPreferences getPreferences() {
        return AppManager.getAppContext().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    /**
     * The value must be non-null, since its class chooses the put. Types other than Boolean,
     * Float, Integer, Long and String are stored as their toString text. apply() updates memory at
     * once and writes to disk in the background.
     */
    private static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        Class cls = value.getClass();
        if (cls.equals(Boolean.class)) {
            editor.putBoolean(key, (Boolean) value);
        } else if (cls.equals(Float.class)) {
            editor.putFloat(key, (Float) value);
        } else if (cls.equals(Integer.class)) {
            editor.putInt(key, (Integer) value);
        } else if (cls.equals(Long.class)) {
            editor.putLong(key, (Long) value);
        } else if (cls.equals(String.class)) {
            editor.putString(key, (String) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static String getPhoneNumber() {
        return getPreferences().getString("phone_number_preference", "");
    }

    public static int getAppRegistrationVersion() {
        return getPreferences().getInt("app_registration_version", 0);
    }

    public static String getCountryIsoCode() {
        return getPreferences().getString("country_iso_code_preference", "");
    }

    public static boolean isSoftTokenConfigured() {
        return getPreferences().getBoolean("soft_token_configured", false);
    }

    public static String getGcmToken() {
        return getPreferences().getString("app_gcm_token", null);
    }

    public static LaunchMode getLaunchMode() {
        // Stored as the enum name. A missing entry means first launch, and a stored name that is
        // not a LaunchMode constant makes valueOf throw IllegalArgumentException.
        return LaunchMode.valueOf(getPreferences().getString("app_launch_mode", LaunchMode.APPLICATION_LAUNCH_MODE_FIRST_LAUNCH.name()));
    }

    public static void setPhoneNumber(String phoneNumber) {
        putValue("phone_number_preference", phoneNumber);
    }

    public static void setAppRegistrationVersion(int registrationVersion) {
        putValue("app_registration_version", registrationVersion);
    }

    public static void setCountryIsoCode(String countryCode) {
        putValue("country_iso_code_preference", countryCode);
    }

    public static void setSoftTokenConfigured(boolean softTokenConfigured) {
        putValue("soft_token_configured", softTokenConfigured);
    }

    public static void setGcmToken(String gcmToken) {
        putValue("app_gcm_token", gcmToken);
    }

    public static void setLaunchMode(LaunchMode launchMode) {
        putValue("app_launch_mode", launchMode.name());
    }
}
