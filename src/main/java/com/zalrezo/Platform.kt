/*
 * Defaults answer every question with absence: flags are false, lookups return null, and each
 * method that takes a callback calls it at once on the calling thread with a failure or empty
 * result (false, null, or plain done()), so the caller's continuation still runs.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx

/**
 * What the game asks of the device it runs on. Every member has a default, so the game
 * runs with no platform at all ([Host.platform] starts as a bare object); AndroidLauncher
 * overrides each one.
 */
interface Platform {
    val version: String get() = "1.0"
    val country: String get() = ""
    val phoneName: String get() = "desktop"
    val deviceTag: String get() = ""
    /** Milliseconds on a monotonic clock; Clock compares it with the wall clock. */
    val sinceBoot: Long get() = System.nanoTime() / 1_000_000
    val lowRamDevice: Boolean get() = false
    val memoryClassMb: Int get() = 256
    val totalRamMb: Int get() = 4096
    val hasStore: Boolean get() = false
    val strictBattery: Boolean get() = false
    val coversSplash: Boolean get() = false
    val canPickPhoto: Boolean get() = false
    fun frameEvery(frames: Int): Boolean = false
    fun splashShown() {}

    /**
     * Null means the key has no remote value.
     */
    fun config(key: String): String? = null
    fun track(name: String, kv: Map<String, Any>) {}
    fun userId(id: String) {}
    fun userProperty(key: String, value: String) {}
    fun report(where: String, error: Throwable) {}

    /**
     * Every ad flag is false, so no ad is ever reported ready, required or busy.
     */
    val interstitialReady: Boolean get() = false
    val adReady: Boolean get() = false
    val privacyOptionsRequired: Boolean get() = false
    val rewardedBusy: Boolean get() = false
    val lastRewardedShown: Boolean get() = false
    /**
     * The reward is reported as not earned, synchronously, before rewarded returns.
     */
    fun rewarded(done: (Boolean) -> Unit) = done(false)
    fun interstitial(done: () -> Unit) = done()
    fun loadInterstitial() {}
    fun showAppOpen() {}
    fun showPrivacyOptions(done: () -> Unit) = done()
    /**
     * No consent flow runs; done is called immediately whatever consentGeo is.
     */
    fun startup(consentGeo: Boolean, done: () -> Unit) = done()

    fun price(productId: String): String? = null
    fun priceMicros(productId: String): Pair<Long, String>? = null
    /**
     * A purchase reports failure at once, with nothing charged.
     */
    fun purchase(productId: String, done: (Boolean) -> Unit) = done(false)

    val notificationsAllowed: Boolean get() = false
    fun askNotifications(done: (Boolean) -> Unit) = done(false)
    fun openAppSettings() {}
    fun cancelReminders() {}
    /**
     * Zero, as the default schedule posts no reminders that could go unheeded.
     */
    fun remindersIgnored(): Int = 0
    fun schedule(notes: List<Note>) {}
    fun registerPush(lang: String, subscribed: Boolean) {}
    fun followNews(subscribed: Boolean, lang: String) {}

    fun share(text: String, done: (Boolean) -> Unit) = done(false)
    fun email(to: String, subject: String, body: String, done: (Boolean) -> Unit) = done(false)
    fun pickPhoto(done: (ByteArray?) -> Unit) = done(null)
    fun savePhoto(png: ByteArray, done: (Boolean) -> Unit) = done(false)
    fun requestReview(done: () -> Unit) = done()
    fun rate() {}
    /**
     * Gdx.app is read with a safe call, so exit does nothing when no libGDX application is set.
     */
    fun exit() { Gdx.app?.exit() }
    fun restart() {}

    val cloud: CloudBackend? get() = null
}
