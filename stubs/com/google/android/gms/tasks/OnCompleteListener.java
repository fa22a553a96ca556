package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnCompleteListener: called when a Task finishes, either way. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
