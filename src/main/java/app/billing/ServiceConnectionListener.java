/*
 * Implements a ServiceConnection whose connect and disconnect handling is chosen by kind. Kind 0
 * updates an OverrideService directly inside the callback: it stores the binder interface, marks
 * the service connected and logs the event, and on disconnect it resets both fields. Kind 1
 * enqueues tasks on a ConnectionManager. Kinds 2 and above post tasks to the handler of a
 * ConnectionImpl or a ConnectionHolder, passing this listener along so the tasks can report back
 * to it. Each instance keeps one kind and one target for its whole life.
 */
package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import app.binder.ConnectTask;
import app.connection.ConnectionManager;
import app.dispatch2.DispatchTask;
import app.remote.ConnectionImpl;
import app.remote.DisconnectTask;
import app.runner.DisconnectRunnable;
import app.service.ConnectedTask;
import app.service.ConnectionHolder;
import app.service.DisconnectedTask;

import com.google.android.gms.internal.ads.mm;
import com.google.android.gms.internal.play_billing.a1_2;
import com.google.android.gms.internal.play_billing.e1_2;
import com.google.android.gms.internal.play_billing.e_2;
import com.google.android.gms.internal.play_billing.g_2;
import com.google.android.gms.internal.play_billing.h1_2;
import com.google.android.gms.internal.play_billing.s_2;

import java.util.Objects;

public final class ServiceConnectionListener implements ServiceConnection {

    // Selects which of the merged connection handlers this instance runs.
    public final int kind;
    /**
     * Each switch branch casts target to the type its kind expects, so a mismatched pair fails
     * with ClassCastException on the first callback.
     */
    public final Object target;

    /**
     * Unlike the typed constructors below, this one does not check target for null, so a null
     * target fails only when a callback uses it.
     */
    public ServiceConnectionListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.kind) {
            case 0:
                s_2.g("BillingClientTesting", "Billing Override Service connected.");
                OverrideService overrideService = (OverrideService) this.target;
                g_2 overrideBinder;
                // A null binder still marks the service as connected, but with a null service.
                if (iBinder == null) {
                    overrideBinder = null;
                } else {
                    // Use the local interface when in-process, otherwise wrap the remote binder.
                    IInterface queried = iBinder.queryLocalInterface("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideService");
                    overrideBinder = queried instanceof g_2
                            ? (g_2) queried
                            : new e_2(iBinder,
                            "com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideService", 3);
                }
                // The binder is stored before state becomes 2, and a disconnect reverses both
                // fields, setting them to null and 0.
                overrideService.service = overrideBinder;
                overrideService.state = 2;
                a1_2 apiSuccess = BillingStatus.apiSuccess(26, e1_2.BROADCAST_ACTION_UNSPECIFIED);
                // A null ApiSuccess throws NullPointerException here, after the connected state
                // has already been recorded.
                Objects.requireNonNull(apiSuccess, "ApiSuccess should not be null");
                mm logger = overrideService.logger;
                // A logging failure is caught so that it cannot escape onServiceConnected and undo
                // the connection handling.
                try {
                    logger.f0(apiSuccess, (h1_2) logger.b);
                } catch (Throwable e) {
                    s_2.i("BillingLogger", "Unable to log.", e);
                }
                return;
            case 1:
                // Level 4 is Log.INFO, and the check avoids building the message when info logging
                // is off for this tag.
                if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                    Log.i("ServiceConnMgrImpl", "onServiceConnected: ".concat(String.valueOf(componentName)));
                }
                ((ConnectionManager) this.target).enqueue(new DispatchTask(27, this, iBinder, false));
                return;
            case 2:
                ConnectionImpl connectionImpl = (ConnectionImpl) this.target;
                connectionImpl.logger.info("ServiceConnectionImpl.onServiceConnected(%s)", componentName);
                // ConnectTask runs later on the thread behind the handler, not on the connection
                // callback itself.
                connectionImpl.handler().post(new ConnectTask(this, iBinder));
                return;
            default:
                ConnectionHolder connectionHolder = (ConnectionHolder) this.target;
                connectionHolder.logger.debug("ServiceConnectionImpl.onServiceConnected(%s)", componentName);
                connectionHolder.handler().post(new ConnectedTask(this, iBinder));
                return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        switch (this.kind) {
            case 0:
                s_2.h("BillingClientTesting", "Billing Override Service disconnected.");
                ((OverrideService) this.target).service = null;
                ((OverrideService) this.target).state = 0;
                return;
            case 1:
                if (Log.isLoggable("ServiceConnMgrImpl", 4)) {
                    Log.i("ServiceConnMgrImpl", "onServiceDisconnected: ".concat(String.valueOf(componentName)));
                }
                ((ConnectionManager) this.target).enqueue(new DisconnectRunnable(this, 21));
                return;
            case 2:
                ConnectionImpl connectionImpl = (ConnectionImpl) this.target;
                connectionImpl.logger.info("ServiceConnectionImpl.onServiceDisconnected(%s)", componentName);
                // Disconnect work is posted to the same handler as connect, so the two run in the
                // order they were posted.
                connectionImpl.handler().post(new DisconnectTask(this, 1));
                return;
            default:
                ConnectionHolder connectionHolder = (ConnectionHolder) this.target;
                connectionHolder.logger.debug("ServiceConnectionImpl.onServiceDisconnected(%s)", componentName);
                connectionHolder.handler().post(new DisconnectedTask(this, 0));
                return;
        }
    }

    /**
     * Fixes kind 0 and throws NullPointerException at once on a null service.
     */
    public ServiceConnectionListener(OverrideService overrideService) {
        this.kind = 0;
        Objects.requireNonNull(overrideService);
        this.target = overrideService;
    }

    /**
     * Fixes kind 1 and throws NullPointerException at once on a null manager.
     */
    public ServiceConnectionListener(ConnectionManager manager) {
        this.kind = 1;
        Objects.requireNonNull(manager);
        this.target = manager;
    }
}
