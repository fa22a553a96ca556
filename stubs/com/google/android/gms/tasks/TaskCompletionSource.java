package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' TaskCompletionSource: how the other stand-ins make a pending
 * Task and later finish it with a result or an exception.
 */
public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        if (task.finish(result, null)) task.notifyListeners();
    }

    public void setException(Exception e) {
        if (task.finish(null, e)) task.notifyListeners();
    }
}
