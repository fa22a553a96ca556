/*
 * One stateless object acts as two listeners: a completion listener that passes the finished task
 * to FirebaseHub, and a failure listener that passes the exception to PushSync.
 */
package com.zalrezo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public final class FirebaseHubListener implements OnCompleteListener, OnFailureListener {
    public FirebaseHubListener() {
    }

    @Override
    public void onComplete(final Task task) {
        FirebaseHub.onTokenResult(task);
    }

    @Override
    public void onFailure(final Exception ex) {
        PushSync.onSyncFailure(ex);
    }
}
