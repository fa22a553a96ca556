package com.zalrezo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// Task listener that hands the text and the finished task to the FirebaseCloud handler chosen by selector.
public final class FirebaseTaskListener implements OnCompleteListener {
    public final int selector;
    /**
     * The text is passed to the handler along with the task. The listener itself does not read it.
     */
    public final String text;
    public final N4.l callback;
    public final FirebaseCloud cloud;

    public FirebaseTaskListener(String text, N4.l callback, FirebaseCloud cloud, int selector) {
        this.selector = selector;
        this.text = text;
        this.callback = callback;
        this.cloud = cloud;
    }

    @Override
    public void onComplete(Task task) {
        // This runs on success and on failure alike. Selector 0 goes to onWriteComplete, and every
        // other value goes to onReadComplete.
        switch (selector) {
            case 0: FirebaseCloud.onWriteComplete(text, callback, cloud, task); break;
            default: FirebaseCloud.onReadComplete(text, callback, cloud, task); break;
        }
    }
}
