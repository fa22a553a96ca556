/*
 * Binds a PlayServices instance and an N4.a_2 action to this A2.c listener. When a consent result
 * reaches a(...), privacyOptionsResult receives all three together.
 */
package com.zalrezo;

// Forwards the result and the stored action to PlayServices.
public final class PlayServicesRequestTask implements A2.c {

    public final PlayServices services;
    public final N4.a_2 supplier;

    public PlayServicesRequestTask(PlayServices playServices, N4.a_2 action) {
        this.services = playServices;
        this.supplier = action;
    }

    @Override
    public final void a(A2.i_2 consentResult) {
        PlayServices.privacyOptionsResult(this.services, this.supplier, consentResult);
    }
}
