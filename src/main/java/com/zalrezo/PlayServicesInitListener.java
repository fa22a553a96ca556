/*
 * Binds one PlayServices instance to this A2.c listener, so a consent result passed to a(...) is
 * handed to startupConsentFormResult along with that instance.
 */
package com.zalrezo;

// Forwards the result to PlayServices.
public final class PlayServicesInitListener implements A2.c {

    public final PlayServices services;

    public PlayServicesInitListener(PlayServices playServices) {
        this.services = playServices;
    }

    @Override
    public final void a(A2.i_2 consentResult) {
        PlayServices.startupConsentFormResult(this.services, consentResult);
    }
}
