package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCompleteListener: called with the completed Task.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
