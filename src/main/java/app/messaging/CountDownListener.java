/*
 * Counts a latch down on any task outcome, whether completion, success, failure or cancellation,
 * so a waiting thread can block on the latch until a Task settles.
 */
package app.messaging;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

/**
 * Registered for several callbacks on one task, it counts down once per callback that fires.
 */
public final class CountDownListener implements OnCompleteListener, OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final CountDownLatch latch;

    public CountDownListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void onCanceled() {
        latch.countDown();
    }

    @Override
    public void onComplete(Task task) {
        latch.countDown();
    }

    @Override
    public void onFailure(Exception e) {
        latch.countDown();
    }

    @Override
    public void onSuccess(Object obj) {
        latch.countDown();
    }

    /**
     * A latch of 1 releases waiters on the first callback; later countdowns leave it at zero.
     */
    public CountDownListener() {
        this.latch = new CountDownLatch(1);
    }
}
