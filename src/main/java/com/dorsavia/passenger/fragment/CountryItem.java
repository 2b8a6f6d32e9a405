package com.dorsavia.passenger.fragment;

/**
 * One row of the country list: region code, display name and dial code.
 */
class CountryItem {

    final CountryListFragment fragment;

    String regionCode;
    String name;
    /**
     * name is the sort key of CountryNameComparator. No constructor sets these fields.
     */
    String dialCode;

    CountryItem(CountryListFragment fragment) {
        this.fragment = fragment;
    }
}
