// Stand-in for Firebase's FirebaseInstanceId: the real one gets the push token from
// Google's servers through the Play services app, neither of which exists here. The token is made
// locally (random), or is the one last delivered by FirebaseMessagingService's NEW_TOKEN action.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The current push token, made on first use. */
    public synchronized String getToken() {
        if (token == null) {
            token = "stub-fcm-" + UUID.randomUUID();
        }
        return token;
    }

    /** Stand-in only: FirebaseMessagingService stores a newly delivered token here. */
    public synchronized void setToken(String token) {
        this.token = token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        getToken();
        return new Task<>();
    }

    /** Forgets the token; a new one is made on next use. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
