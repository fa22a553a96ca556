/*
 * Bridges Android activity lifecycle callbacks to one of two owners, chosen by constructor. In
 * mode 0, the first create, start or resume of any activity calls the owner's q() once each time
 * the shared AtomicBoolean turns from true to false. In mode 1, an ActivityWatcher is notified
 * when the one watched activity is resumed or destroyed. Pause, stop and save-state callbacks do
 * nothing in either mode. Because target and owner are cast by mode, the mode must match what the
 * constructor stored.
 */
package app.streams;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lifecycle.ActivityWatcher;

/**
 * Forwards selected activity lifecycle callbacks to its owner, depending on the mode.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Mode 0: a one-shot flag; otherwise the activity being watched.
     */
    public final Object target;

    /**
     * Set only to 0 or 1 by the constructors, and each callback casts target and owner according
     * to it.
     */
    public final int mode;

    /**
     * The object notified by the callbacks.
     */
    public final Object owner;

    public ActivityLifecycleListener(ActivityWatcher owner, Activity target) {
        this.mode = 1;
        this.target = target;
        // The watcher is null-checked before it is stored, while the flag constructor stores its
        // owner unchecked.
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    public ActivityLifecycleListener(com.google.firebase.messaging.u_2 owner, AtomicBoolean target) {
        this.mode = 0;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        switch (this.mode) {
            case 0:
                // compareAndSet lets only one callback, even across threads or listeners sharing
                // the flag, call q(). Once the flag is false, later callbacks skip the call until
                // the flag is set true again.
                if (((AtomicBoolean) target).compareAndSet(true, false)) {
                    ((com.google.firebase.messaging.u_2) owner).q();
                }
                return;
            default:
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        switch (this.mode) {
            case 0:
                if (((AtomicBoolean) target).compareAndSet(true, false)) {
                    ((com.google.firebase.messaging.u_2) owner).q();
                }
                return;
            default:
        }
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        switch (this.mode) {
            case 0:
                if (((AtomicBoolean) target).compareAndSet(true, false)) {
                    ((com.google.firebase.messaging.u_2) owner).q();
                }
                return;
            default:
                // The comparison is by identity, so only the exact activity instance passed at
                // construction triggers the watcher.
                if (activity == target) {
                    ((ActivityWatcher) owner).onActivityEvent();
                }
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        switch (this.mode) {
            case 0:
                // Mode 0 ignores destruction, so only mode 1 reaches the watched-activity check
                // below.
                return;
        }

        if (activity == target) {
            ((ActivityWatcher) owner).onActivityEvent();
        }
    }
}
