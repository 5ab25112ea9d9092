// Stand-in for Google Play services' FusedLocationProviderClient: the real one runs in the Play
// services app, which does not exist here. It answers from the platform's LocationManager (GPS,
// then network provider): the last known location at once, later locations as they are set.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Callbacks run on the given looper, the main looper when it is null. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationManager manager = locationManager();

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (listeners.get(callback) == this) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            }
        };
        listeners.put(callback, listener);

        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                if (last == null) {
                    last = manager.getLastKnownLocation(provider);
                }
                manager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
            } catch (RuntimeException e) {
                // Provider missing or permission refused: skip it.
            }
        }
        if (last != null) {
            final Location location = last;
            final LocationListener registered = listener;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    registered.onLocationChanged(location);
                }
            });
        }
        return new Task<>();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            try {
                locationManager().removeUpdates(listener);
            } catch (RuntimeException e) {
                // Nothing registered with the platform.
            }
        }
        return new Task<>();
    }
}
