// Stand-in for Google Play services' GoogleApiAvailability: the real one checks and updates the Play
// services app, which does not exist here. Play services always answer that they are available.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Asked by the Flurry library. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Nothing to install: the task is already complete and successful. */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return new Task<>();
    }
}
