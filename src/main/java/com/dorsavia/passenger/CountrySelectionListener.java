package com.dorsavia.passenger;

/**
 * Implemented by the host of the country list dialog.
 */
public interface CountrySelectionListener {

    /**
     * @param iso2Code ISO 3166 alpha-2 code of the selected region
     */
    void onCountrySelected(String iso2Code);
}
