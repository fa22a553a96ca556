/*
 * Binder stub registered under the billing override service callback descriptor, holding the y1_2
 * it was given.
 */
package app.billing;

import app.ipc.TransactionStub;

import com.google.android.gms.internal.play_billing.y1_2;

public final class ResultListener extends TransactionStub {
    public final y1_2 callback;

    public ResultListener(y1_2 callback) {
        super(1);
        attachInterface(this, "com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideServiceCallback");
        this.callback = callback;
    }
}
