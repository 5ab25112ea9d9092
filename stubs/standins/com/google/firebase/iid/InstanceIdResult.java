// Stand-in for Firebase's InstanceIdResult: the real instance id comes from Google's servers through
// the Play services app, neither of which exists here.
package com.google.firebase.iid;

public interface InstanceIdResult {
}
