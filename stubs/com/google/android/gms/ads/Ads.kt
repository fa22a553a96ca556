// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad network is reached.
// An ad loads at once; shown, it reports shown and dismissed at once (a rewarded one earns its
// reward in between), so the game's ad paths run to their end.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

fun interface OnPaidEventListener { fun onPaidEvent(value: AdValue) }

class AdapterResponseInfo(val adSourceName: String)

/** Which source filled an ad: none here, the stand-in is no mediation network. */
class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(e: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(e: LoadAdError) {}
}

/** What the full-screen formats share: their listeners, and a show that runs its course at once. */
abstract class FullScreenAd(private val unit: String) {
    var onPaidEventListener: OnPaidEventListener? = null
    var fullScreenContentCallback: FullScreenContentCallback? = null
    val responseInfo: ResponseInfo? = ResponseInfo(null)

    protected fun present(reward: (() -> Unit)?) {
        Log.i("Ads", "showing ${javaClass.simpleName} $unit")
        val callback = fullScreenContentCallback
        callback?.onAdShowedFullScreenContent()
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }
}

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem) }
