/*
 * Stand-in for Google Play services Maps' UiSettings (com.google.android.gms.maps.UiSettings):
 * the map's own controls. The stand-in map draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // no button is drawn here
    }
}
