/*
 * Orders country items by display name using a Collator for the default locale, so names sort as
 * the user's language orders them and not by raw character codes.
 */
package com.dorsavia.passenger.fragment;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders countries by display name in the current locale.
 */
class CountryNameComparator implements Comparator<CountryItem> {

    final CountryListFragment fragment;
    private final Collator collator = Collator.getInstance();

    CountryNameComparator(CountryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(CountryItem lhs, CountryItem rhs) {
        return collator.compare(lhs.name, rhs.name);
    }
}
