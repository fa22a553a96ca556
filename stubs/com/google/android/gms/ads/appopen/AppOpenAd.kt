// Stand-in for the Google Mobile Ads app-open format (com.google.android.gms.ads.appopen): loads at
// once; shown, it reports shown and dismissed.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class AppOpenAd private constructor(unit: String) : FullScreenAd(unit) {
    fun show(activity: Activity) = present(null)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic fun load(context: Context, unit: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            callback.onAdLoaded(AppOpenAd(unit))
    }
}
