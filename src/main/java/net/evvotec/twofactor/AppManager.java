package net.evvotec.twofactor;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import net.evvotec.twofactor.model.Country;
import net.evvotec.twofactor.utils.json.Countries;

// The Application; keeps the app context, the country list, the chosen country and the token.
public class AppManager extends Application {

    private static Context appContext;
    private static Countries countries;
    private static Country country;
    private static String token;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Locale getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= 24 ? config.getLocales().get(0) : config.locale;
    }

    public static void setCountries(Countries data, Resources resources, String packageName, Context context) {
        countries = data;
    }

    public static Countries getCountries() {
        return countries;
    }

    public static void setCountry(Country selected) {
        country = selected;
    }

    public static Country getCountry() {
        if (country != null || countries == null) {
            return country;
        }
        Country byLocale = countries.getCountryByIso(getLocale(appContext).getCountry());
        return byLocale != null ? byLocale : countries.getCountriesAsList().get(0);
    }

    public static void setToken(String value) {
        token = value;
    }

    public static String getToken() {
        return token;
    }
}
