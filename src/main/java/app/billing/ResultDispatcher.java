/*
 * Routes one result to a behavior chosen by kind. Kind 0 hands a ServiceRequest and a new
 * PutCallback over two empty lists to a PlayServicesListener, and kind 1 acknowledges the request
 * through PlayServices. Kind 2 forwards an ApiResult to an eQ. Any other kind uses target as a
 * String key into PendingRequests.map and delivers the result to every callback queued under that
 * key.
 */
package app.billing;

import app.collection.RequestMap;
import app.function.Callback;
import app.result.ApiResult;
import app.result.PendingRequests;

import com.google.android.gms.internal.ads.eQ;
import com.zalrezo.PlayServices;
import com.zalrezo.PlayServicesListener;

import java.util.ArrayList;

public final class ResultDispatcher implements Callback {
    // Selects which of the merged callback bodies this instance runs.
    public final int kind;
    /**
     * The type of target depends on kind, and a mismatched pair fails with ClassCastException on
     * the first accept.
     */
    public final Object target;

    @Override
    public final void accept(Object arg) {
        switch (this.kind) {
            case 0:
                ServiceRequest result = (ServiceRequest) arg;
                PutCallback callback = new PutCallback(new ArrayList(), new ArrayList());
                ((PlayServicesListener) this.target).handleResult(result, callback);
                return;
            case 1:
                ServiceRequest result2 = (ServiceRequest) arg;
                PlayServices.acknowledgeResult(result2);
                return;
            case 2:
                ApiResult apiResult = (ApiResult) arg;
                // A null result is replaced by ApiResult(-3), so r never receives null.
                ApiResult outcome = apiResult == null ? new ApiResult(-3) : apiResult;
                ((eQ) this.target).r(outcome);
                return;
            default:
                ApiResult apiResult2 = (ApiResult) arg;
                ArrayList callbacks;
                // The lookup and the removal happen together under the lock, so each queued list
                // is taken at most once. If there is no entry, nothing is delivered.
                synchronized (PendingRequests.lock) {
                    RequestMap requestMap = PendingRequests.map;
                    callbacks = (ArrayList) requestMap.get((String) this.target);
                    if (callbacks == null) {
                        return;
                    }
                    requestMap.remove((String) this.target);
                }
                // Callbacks run only after the lock has been released.
                for (int i = 0; i < callbacks.size(); i++) {
                    ((Callback) callbacks.get(i)).accept(apiResult2);
                }
                return;
        }
    }

    public ResultDispatcher(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
