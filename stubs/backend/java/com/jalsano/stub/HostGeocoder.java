/*
 * The host's geocoder (start command and tests): stands in for the platform's geocoding service,
 * which is not here. Every position gets the addresses last set with answer().
 */
package com.jalsano.stub;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class HostGeocoder {
    private static List<Address> answer = Collections.emptyList();

    public static void answer(List<Address> addresses) {
        answer = addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer.subList(0, Math.min(maxResults, answer.size()));
    }
}
