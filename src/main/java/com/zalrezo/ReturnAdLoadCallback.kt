/*
 * Stores a loaded return ad with its load timestamp, or logs the failure. In both cases the
 * returnLoading flag is cleared, and nothing here retries or shows the ad.
 */
package com.zalrezo

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class ReturnAdLoadCallback(
    private val services: PlayServices,
) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        services.returnAd = ad
        services.returnLoadedAt = System.currentTimeMillis()
        services.returnLoading = false
    }

    override fun onAdFailedToLoad(e: LoadAdError) {
        services.returnLoading = false
        Log.i("store", "return ad: ${e.message}")
    }
}
