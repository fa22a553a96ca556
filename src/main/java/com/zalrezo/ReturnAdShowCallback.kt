package com.zalrezo

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/** Reports how a return ad's show went; a dismissal or a failed show loads the next one. */
class ReturnAdShowCallback(
    private val services: PlayServices,
) : FullScreenContentCallback() {
    /**
     * Only a show is reported here. A dismissal just loads the next ad.
     */
    override fun onAdShowedFullScreenContent() {
        services.appOpenResult("return", "shown")
    }

    override fun onAdFailedToShowFullScreenContent(e: AdError) {
        services.appOpenResult("return", "show_failed", e.code)
        // A failed show is reported with its code, then a fresh ad is loaded for the next return.
        services.loadReturnAd()
    }

    override fun onAdDismissedFullScreenContent() {
        services.loadReturnAd()
    }
}
