// Stand-in for Google Play services' Task: the real one tracks work done by the Play services app
// and Google's servers, which do not exist here. Every task of the stand-ins has already succeeded.
package com.google.android.gms.tasks;

public class Task<T> {

    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    /** The task is complete, so the listener is called at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
