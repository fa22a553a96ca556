/*
 * Wraps a PlayServices object in a Runnable that calls one of fourteen handlers, named for
 * sign-in, achievements, leaderboards, scores, ads and consent, chosen by kind. As a plain
 * Runnable it can be queued on whatever thread or handler the caller chooses.
 */
package com.zalrezo;

public final class PlayServicesTask implements Runnable {
    public final int kind;
    public final PlayServices services;

    public PlayServicesTask(final PlayServices services, final int kind) {
        this.kind = kind;
        this.services = services;
    }

    @Override
    public void run() {
        // Kind 0 is the only branch that goes through AndroidLauncher. Kinds 1 to 12 call the run
        // methods on PlayServices itself.
        switch (this.kind) {
            case 0: {
                AndroidLauncher.startPlayServices(this.services);
                return;
            }
            case 1: {
                PlayServices.runSignIn(this.services);
                return;
            }
            case 2: {
                PlayServices.runSignOut(this.services);
                return;
            }
            case 3: {
                PlayServices.runSilentSignIn(this.services);
                return;
            }
            case 4: {
                PlayServices.runShowAchievements(this.services);
                return;
            }
            case 5: {
                PlayServices.runShowLeaderboard(this.services);
                return;
            }
            case 6: {
                PlayServices.runSubmitScore(this.services);
                return;
            }
            case 7: {
                PlayServices.runUnlockAchievement(this.services);
                return;
            }
            case 8: {
                PlayServices.runLoadAd(this.services);
                return;
            }
            case 9: {
                PlayServices.runShowAd(this.services);
                return;
            }
            case 10: {
                PlayServices.runLoadRewarded(this.services);
                return;
            }
            case 11: {
                PlayServices.runShowRewarded(this.services);
                return;
            }
            case 12: {
                PlayServices.runCheckConsent(this.services);
                return;
            }
            default: {
                // Kinds above 12, and negative kinds, reach the ad-ready handler.
                PlayServices$loadAd$1$1.onAdReady(this.services);
                return;
            }
        }
    }
}
