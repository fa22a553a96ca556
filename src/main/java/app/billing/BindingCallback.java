/*
 * Passes each received ServiceRequest to PlayServices.consumeResult, together with the token of
 * the BindingRequest this callback was built with.
 */
package app.billing;

import app.function.Callback;
import app.request.BindingRequest;

import com.zalrezo.FirebaseHubListener;
import com.zalrezo.PlayServices;

public final class BindingCallback implements Callback {
    public final FirebaseHubListener service;

    public BindingCallback(BindingRequest request, FirebaseHubListener service) {
        this.service = service;
        this.request = request;
    }

    public final BindingRequest request;

    @Override
    public final void accept(Object arg) {
        ServiceRequest result = (ServiceRequest) arg;
        // The token is read from the request on every call, not captured when the callback is
        // constructed.
        String str = this.request.token;
        PlayServices.consumeResult(result, str);
    }
}
