// Stand-in for the Google Mobile Ads interstitial format (com.google.android.gms.ads.interstitial):
// loads at once; shown, it reports shown and dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor(unit: String) : FullScreenAd(unit) {
    fun show(activity: Activity) = present(null)

    companion object {
        @JvmStatic fun load(context: Context, unit: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            callback.onAdLoaded(InterstitialAd(unit))
    }
}
