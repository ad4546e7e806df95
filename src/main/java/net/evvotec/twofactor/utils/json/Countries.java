/*
 * Holds the country list that Gson fills from JSON, and finds one country by its ISO code with
 * case ignored.
 */
package net.evvotec.twofactor.utils.json;

import java.io.Serializable;
import java.util.List;

import net.evvotec.twofactor.model.Country;

public class Countries implements Serializable {

    private List<Country> countries;

    public List<Country> getCountriesAsList() {
        return countries;
    }

    /**
     * Scans the list in order and returns the first match, so "gb" finds the "GB" entry; when
     * nothing matches it returns null.
     */
    public Country getCountryByIso(String iso) {
        for (Country country : countries) {
            if (country.getIsoCode().equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }
}
