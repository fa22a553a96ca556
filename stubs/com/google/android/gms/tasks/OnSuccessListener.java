package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnSuccessListener: called with a successful Task's result. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
