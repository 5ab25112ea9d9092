// Stand-in for Google Maps' CameraUpdate: the real maps library needs the Play services app and
// Google's servers, which do not exist here. Holds the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
