/*
 * Stand-in for Google Play services Maps' my-location listener, under the obfuscated name the
 * callers use (com.google.android.gms.maps.l, GoogleMap.OnMyLocationChangeListener in the library).
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface l {

    /** Called with each new fix of the my-location layer. */
    void a(Location location);
}
