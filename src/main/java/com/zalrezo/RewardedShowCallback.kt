package com.zalrezo

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean

class RewardedShowCallback(
    private val services: PlayServices,
    private val once: AtomicBoolean,
    private val onDone: (Boolean) -> Unit,
    private val earned: Ref.BooleanRef,
) : FullScreenContentCallback() {
    override fun onAdFailedToShowFullScreenContent(e: AdError) {
        // A failed show never reports a reward.
        services.lastShown = false
        // Show failed — get a fresh ad ready for the next try
        services.loadAd()
        if (once.compareAndSet(false, true)) onDone.invoke(false)
    }

    override fun onAdDismissedFullScreenContent() {
        // Only after the ad is closed load the next one.
        services.loadAd()
        // earned is read only at dismissal, so a reward granted while the ad was up still counts.
        if (once.compareAndSet(false, true)) onDone.invoke(earned.element)
    }
}
