package com.dorsavia.passenger;

/**
 * Posted by the search activity to ask for suggestions once typing pauses
 *
 */
class AddressQueryRunnable implements Runnable {

    final AddressSearchActivity activity;
    /**
     * Trimmed when scheduled, so later typing does not change what this runnable searches.
     */
    final String query;

    AddressQueryRunnable(AddressSearchActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    public void run() {
        activity.runPlaceSearch(query);
    }
}
