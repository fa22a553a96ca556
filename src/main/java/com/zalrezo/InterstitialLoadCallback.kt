/*
 * Receives the interstitial load result. On success it attaches revenue reporting, stores the ad
 * with its load time and clears the loading flag. On failure it only clears the flag and logs, and
 * it never retries.
 */
package com.zalrezo

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(
    private val services: PlayServices,
) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        ad.setOnPaidEventListener { v -> services.paid(v, "interstitial", "m3_between", ad.responseInfo) }
        services.inter = ad
        services.interAt = System.currentTimeMillis()
        services.interLoading = false
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        services.interLoading = false
        Log.i("store", "interstitial: ${e.message}")
    }
}
