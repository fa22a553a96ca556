/*
 * Adapts a Play services task completion to FirebaseCloud by passing the finished task and a
 * stored DoneListener to the save or load completion handler.
 */
package com.zalrezo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class CloudTaskCallback implements OnCompleteListener {
    public final int kind;
    public final functions.DoneListener callback;

    public CloudTaskCallback(final int kind, final functions.DoneListener callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onComplete(final Task task) {
        // onComplete fires once the task finishes, whether it succeeded or failed, so each handler
        // gets the task itself to inspect. Kind 0 is save and any other kind is load.
        switch (this.kind) {
            case 0: {
                FirebaseCloud.onSaveComplete(this.callback, task);
                return;
            }
            default: {
                FirebaseCloud.onLoadComplete(this.callback, task);
                return;
            }
        }
    }
}
