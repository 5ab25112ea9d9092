// Stand-in for Google Maps' UiSettings: the real maps library needs the Play services app and
// Google's servers, which do not exist here. The stand-in map has no pan or zoom gestures anyway.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {}

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
