package com.zalrezo;

// Forwards the event to PlayServices.
public final class PlayServicesBillingListener implements h1.b_2 {

    /**
     * Passes the event straight to startupNoop and keeps no state.
     */
    @Override
    public final void a(h1.a_2 startupEvent) {
        PlayServices.startupNoop(startupEvent);
    }
}
