// Stand-in for Google Play services' LocationServices: the real fused location provider runs in the
// Play services app, which does not exist here. The stand-in client reads the platform's
// LocationManager instead.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    /** Takes an Activity or any other Context. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
