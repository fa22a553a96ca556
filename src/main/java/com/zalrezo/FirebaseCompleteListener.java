/*
 * Receives the completion of a Play services Task and passes it, together with the stored callback
 * and FirebaseCloud, to the auth handler or to the Google sign-in handler.
 */
package com.zalrezo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// Task listener that hands the finished task to the FirebaseCloud handler chosen by selector.
public final class FirebaseCompleteListener implements OnCompleteListener {
    public final int selector;
    public final N4.l callback;
    public final FirebaseCloud cloud;

    public FirebaseCompleteListener(N4.l callback, FirebaseCloud cloud, int selector) {
        this.selector = selector;
        this.callback = callback;
        this.cloud = cloud;
    }

    @Override
    public void onComplete(Task task) {
        switch (selector) {
            case 0: FirebaseCloud.onAuthComplete(callback, cloud, task); break;
            // Any selector other than 0 goes to the sign-in handler. onComplete is void, so
            // nothing is handed back to the Task.
            default: FirebaseCloud$linkGoogle$1.onSignInComplete(callback, cloud, task); break;
        }
    }
}
