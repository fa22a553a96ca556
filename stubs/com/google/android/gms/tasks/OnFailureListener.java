package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnFailureListener: called with a failed Task's exception. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
