package net.evvotec.twofactor.adapter;

import net.evvotec.twofactor.model.Country;

public interface CountrySelectionListener {
    void onCountrySelected(Country country);
}
