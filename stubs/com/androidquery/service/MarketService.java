/*
 * Stand-in for AQuery's MarketService (com.androidquery.service.MarketService), the app-store
 * check for a newer version of the app. The store is not reached here: the check finds no newer
 * version, so nothing is shown.
 */
package com.androidquery.service;

import android.app.Activity;

public class MarketService {

    public MarketService(Activity activity) {
    }

    public MarketService locale(String locale) {
        return this;
    }

    public MarketService level(int level) {
        return this;
    }

    public void checkVersion() {
    }
}
