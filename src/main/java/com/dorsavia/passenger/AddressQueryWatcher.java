/*
 * Forwards each edit of the address field to scheduleSearch, which restarts the delayed search, so
 * a query runs only once typing pauses; the before and during hooks do nothing.
 */
package com.dorsavia.passenger;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Search again whenever the query text changes
 *
 */
class AddressQueryWatcher implements TextWatcher {

    final AddressSearchActivity activity;

    AddressQueryWatcher(AddressSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.scheduleSearch(s.toString());
    }
}
