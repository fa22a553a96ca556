/*
 * After an interstitial closes or fails to show, it requests a new one and runs the caller's
 * onDone. The shared once flag is compared and set atomically, so onDone runs at most once even if
 * both callbacks arrive.
 */
package com.zalrezo

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import java.util.concurrent.atomic.AtomicBoolean

/** Reload whether it showed or not, then continue — exactly once. */
class InterstitialShowCallback(
    private val services: PlayServices,
    private val once: AtomicBoolean,
    private val onDone: () -> Unit,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        services.loadInterstitial()
        if (once.compareAndSet(false, true)) onDone()
    }

    override fun onAdFailedToShowFullScreenContent(e: AdError) {
        services.loadInterstitial()
        if (once.compareAndSet(false, true)) onDone()
    }
}
