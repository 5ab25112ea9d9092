// Stand-in for Google Maps' UiSettings: the real maps library needs the Play services app and
// Google's servers, which do not exist here. The stand-in map has no pan or zoom gestures anyway:
// the flag is only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled = true;

    UiSettings() {}

    public void setAllGesturesEnabled(boolean enabled) {
        this.allGesturesEnabled = enabled;
    }

    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
