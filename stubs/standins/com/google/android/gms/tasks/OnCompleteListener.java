// Stand-in for Google Play services' OnCompleteListener: the real tasks API comes with the Play
// services libraries, which are not available here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
