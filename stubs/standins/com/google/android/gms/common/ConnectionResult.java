// Stand-in for Google Play services' ConnectionResult: the real one reports the state of the Play
// services app, which does not exist here. Only the success code is used.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
