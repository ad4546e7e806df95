package net.evvotec.twofactor.model;

import java.io.Serializable;

// A region from assets/countries.json: ISO code such as "GB" and dial code such as "44".
public class Country implements Serializable {

    private int id;
    private String isoCode;
    private String name;
    private String dialCode;

    public int getCountryId() {
        return id;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getPhonePrefix() {
        return "+" + dialCode;
    }
}
