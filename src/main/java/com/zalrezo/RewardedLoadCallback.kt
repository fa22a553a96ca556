/*
 * Handles rewarded ad loads. A success stores the ad and its load time and resets the failure
 * count. A failure posts another loadAd on the main handler after a delay that grows with each
 * failure.
 */
package com.zalrezo

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import kotlin.math.min

class RewardedLoadCallback(
    private val services: PlayServices,
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        ad.setOnPaidEventListener { v -> services.paid(v, "rewarded", Track.adPlacement, ad.responseInfo) }
        services.ad = ad
        services.adLoadedAt = System.currentTimeMillis()
        services.loading = false
        services.failures = 0
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        services.loading = false
        // Only failure counts 0, 5, 10 and so on are tracked, and any error thrown while tracking
        // is swallowed.
        if (services.failures % 5 == 0) runCatching { Track.ev("ad_load_failed", "format" to "rewarded", "code" to e.code, "attempt" to services.failures) }

        /** Exponential backoff: 5s doubling, capped at 60s. */
        val backoffMs = min(60_000L, 5_000L shl min(services.failures, 4))
        // The count rises after the delay is computed: failures 0 to 4 give 5, 10, 20, 40 and 60 s
        // (80 s is capped to 60), and later failures stay at 60 s.
        services.failures++
        Log.i("store", "rewarded: ${e.message}; retry in ${backoffMs / 1000}s")
        services.main.postDelayed({ services.loadAd() }, backoffMs)
    }
}
