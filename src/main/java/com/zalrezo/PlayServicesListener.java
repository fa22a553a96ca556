/*
 * Implements A2.e_2 and A2.d_2 and forwards each callback to a static PlayServices method together
 * with the captured instance. The a and b callbacks ignore kind. handleResult and handleRestore
 * use kind to pick between two targets, and each falls back to its second target for any kind
 * other than the one it checks.
 */
package com.zalrezo;

import java.util.List;

public final class PlayServicesListener implements A2.e_2, A2.d_2 {
    public final int kind;
    public final PlayServices services;

    public PlayServicesListener(PlayServices playServices, int kind) {
        this.kind = kind;
        this.services = playServices;
    }

    @Override
    public void a() {
        PlayServices.startupConsentForm(this.services);
    }

    @Override
    public void b(A2.i_2 info) {
        PlayServices.logConsentUpdate(this.services, info);
    }

    /**
     * Only kind 2 reaches queryDetailsResult, so an instance built with kind 3 for restores would
     * send a result passed here to querySubsResult.
     */
    public void handleResult(I0.i_2 result, I0.r_2 payload) {
        switch (this.kind) {
            case 2:
                PlayServices.queryDetailsResult(this.services, result, payload);
                return;
            default:
                PlayServices.querySubsResult(this.services, result, payload);
                return;
        }
    }

    /**
     * Only kind 3 reaches restoreResult; kind 2 and every other value go to restoreSubsResult.
     */
    public void handleRestore(I0.i_2 result, List list) {
        switch (this.kind) {
            case 3:
                PlayServices.restoreResult(this.services, result, list);
                return;
            default:
                PlayServices.restoreSubsResult(this.services, result, list);
                return;
        }
    }
}
