/*
 * Handles the result of loading the start-up app-open ad. A loaded ad is shown only while the
 * timeout has not fired, startup is not done and the activity is not finishing; otherwise it is
 * ignored. On success it cancels the timeout runnable, attaches the show and paid-event callbacks,
 * marks the ad as showing and shows it. On failure startup is finished.
 */
package com.zalrezo

import android.util.Log
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.atomic.AtomicBoolean

class AppOpenLoadCallback(
    private val timedOut: AtomicBoolean,
    private val services: PlayServices,
    private val timeout: Runnable,
) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        // Too late to show: the timeout fired, startup already moved on, or the activity is closing.
        if (timedOut.get() || services.startupDone.get() || services.act.isFinishing) return
        // Removing the runnable from the main handler stops the timeout from running once the ad
        // is being shown.
        services.main.removeCallbacks(timeout)
        ad.setFullScreenContentCallback(AppOpenShowCallback(services))
        ad.setOnPaidEventListener { v -> reportAppOpenPaid(services, ad, v) }
        // This is set before show(); AppOpenShowCallback clears it on dismissal or a failed show.
        services.appOpenShowing = true
        Log.i("store", "app open: showing at start, ${System.currentTimeMillis() - services.askedAt} ms after the splash asked for consent")
        services.appOpenResult("start", "shown")
        Ads.appOpenShown()
        ad.show(services.act)
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        Log.i("store", "app open: ${e.message}")
        // Only a failure that arrives before the timeout is reported as no_fill. Startup finishes
        // in both cases.
        if (!timedOut.get()) services.appOpenResult("start", "no_fill", e.code)
        services.finishStartup()
    }

    companion object {
        fun reportAppOpenPaid(
            services: PlayServices, ad: AppOpenAd, v: AdValue,
        ) {
            services.paid(v, "app_open", "app_open_start", ad.responseInfo)
        }
    }
}
