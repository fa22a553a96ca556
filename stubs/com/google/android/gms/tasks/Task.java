package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): the outcome of an
 * asynchronous call. It is pending until its TaskCompletionSource sets a result or an exception;
 * listeners added before run then, listeners added after run at once, on the caller's thread.
 */
public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    Task() {
    }

    synchronized boolean finish(T value, Exception error) {
        if (complete) return false;
        result = value;
        exception = error;
        complete = true;
        return true;
    }

    void notifyListeners() {
        List<OnCompleteListener<T>> now;
        synchronized (this) {
            now = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> l : now) l.onComplete(this);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(t -> {
            if (t.isSuccessful()) listener.onSuccess(t.getResult());
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(t -> {
            if (t.getException() != null) listener.onFailure(t.getException());
        });
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** The result; throws if the task is pending or failed. */
    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }
}
