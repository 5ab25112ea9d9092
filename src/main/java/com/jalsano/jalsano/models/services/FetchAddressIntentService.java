/*
 * Background service that turns a latitude and longitude from its intent into a street, postal
 * code and city, using a Geocoder reverse lookup limited to one address. Each intent carries its
 * own ResultReceiver, which is sent code -1 with the address fields, 0 when no address is found or
 * the lookup throws, or 1 when a coordinate extra is missing. As an IntentService it handles
 * intents one after another on a worker thread.
 */
package com.jalsano.jalsano.models.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    // Result codes sent to the receiver
    private static final int FetchAddressSuccess = -1;
    private static final int FetchAddressFailure = 0;
    private static final int FetchAddressError = 1;

    /**
     * Set again from each intent before any reply is sent, so a reply goes to the receiver of the
     * intent being handled.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        receiver = intent.getParcelableExtra("receiver");
        // Negative infinity is never a valid coordinate, so it marks a missing extra.
        double lat = intent.getDoubleExtra("latitude", Double.NEGATIVE_INFINITY);
        double lng = intent.getDoubleExtra("longitude", Double.NEGATIVE_INFINITY);

        if(lat == Double.NEGATIVE_INFINITY || lng == Double.NEGATIVE_INFINITY) {
            deliverResultToReceiver(FetchAddressError, null);
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
            // An empty result list is sent back as a failure.
            if(addresses.size() > 0) {
                deliverResultToReceiver(FetchAddressSuccess, addresses.get(0));
            } else {
                deliverResultToReceiver(FetchAddressFailure, null);
            }
        } catch (Exception e) {
            deliverResultToReceiver(FetchAddressFailure, null);
            e.printStackTrace();
        }
    }

    /**
     * Every code reaches the receiver; only the success code carries an address, the failure and
     * error codes an empty bundle.
     */
    private void deliverResultToReceiver(int result, Address address) {
        Bundle bundle = new Bundle();
        if (result == FetchAddressSuccess) {
            // The street is the text before the first comma of the first address line, e.g. "12
            // Main St, Springfield" gives "12 Main St".
            String rue = address.getAddressLine(0).split(",")[0];
            String codePostal = address.getPostalCode();
            String ville = address.getLocality();
            bundle.putString("street", rue);
            bundle.putString("codePostal", codePostal);
            bundle.putString("city", ville);
        }
        receiver.send(result, bundle);
    }

}
