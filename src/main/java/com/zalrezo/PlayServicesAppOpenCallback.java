/*
 * Adapts the c1.q_2 callback so that an ad result arriving through a(...) reaches a static
 * PlayServices handler, together with the stored services and e1.b_2 callback.
 */
package com.zalrezo;

import c1.q_2;

// Forwards an ad result to PlayServices, chosen by selector.
public final class PlayServicesAppOpenCallback implements q_2 {

    public final PlayServices services;
    public final e1.b_2 callback;
    public final int selector;

    public PlayServicesAppOpenCallback(PlayServices playServices, e1.b_2 adCallback, int i) {
        this.selector = i;
        this.services = playServices;
        this.callback = adCallback;
    }

    @Override
    public final void a(c1.j_2 adResult) {
        // 0 goes to showReturnAdResult. Any other value goes to reportAppOpenPaid, which takes the
        // same three arguments.
        switch (this.selector) {
            case 0:
                PlayServices.showReturnAdResult(this.services, this.callback, adResult);
                return;
            default:
                e1.b_2 adCallback = this.callback;
                PlayServices$showAppOpen$1$1.reportAppOpenPaid(this.services, adCallback, adResult);
                return;
        }
    }
}
