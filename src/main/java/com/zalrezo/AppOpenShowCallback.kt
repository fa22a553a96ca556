package com.zalrezo

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/** An app-open show always leads to the game: continue on both dismissal and failure. */
class AppOpenShowCallback(
    private val services: PlayServices,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Both outcomes clear the flag first and then finish startup. Neither loads another
        // app-open ad.
        services.appOpenShowing = false
        services.finishStartup()
    }

    override fun onAdFailedToShowFullScreenContent(e: AdError) {
        services.appOpenShowing = false
        services.finishStartup()
    }
}
