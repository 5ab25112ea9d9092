// Stand-in for Google Maps' OnMapReadyCallback: the real maps library needs the Play services app
// and Google's servers, which do not exist here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
