/*
 * Reads the countries.json asset as UTF-8 and lets Gson map it onto Countries. The reader is
 * closed even when parsing throws.
 */
package net.evvotec.twofactor.utils.json;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

public class JsonUtils {

    /**
     * SneakyThrows lets an IOException from opening the asset escape without a throws clause.
     */
    @SneakyThrows
    public static Countries getCountriesData(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("countries.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Countries.class);
        }
    }
}
