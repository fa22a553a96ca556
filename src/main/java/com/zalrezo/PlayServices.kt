/*
 * Runs the game's Google Play side: the consent check, rewarded, interstitial and app-open ads,
 * and Play Billing purchases. startup() asks for consent, and afterConsent() then either finishes
 * startup or starts the ad SDK. When the SDK starts at launch, an app-open ad may be shown first,
 * with timers that finish startup if the ad is slow. finishStartup() runs the caller's callback at
 * most once and starts loading a rewarded ad. Billing begins with start(), which connects,
 * restores owned purchases and fills a shared product-details map that prices and purchase() read.
 * Delays, polls and retries are posted to one main-thread Handler, and the details, token and
 * problem sets are guarded by synchronizing on themselves.
 */
package com.zalrezo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.badlogic.gdx.Gdx
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Google Play services for the game: consent, ads and billing. */
class PlayServices(private val act: Activity) : PurchasesUpdatedListener {

    /**
     * Set by startup(); afterConsent() and showPrivacyOptions() read it, so startup() must run
     * before them.
     */
    private lateinit var consent: ConsentInformation
    /**
     * Called after every consent settle, including after the privacy options form; anything it
     * throws is swallowed.
     */
    var onConsent: ((ConsentInformation) -> Unit)? = null
    /**
     * Start time of the consent request, used only to log how many milliseconds consent took to
     * settle.
     */
    private var askedAt = 0L
    /**
     * The startup callback; finishStartup() clears it before invoking it, so it runs at most once.
     */
    private var onStartup: (() -> Unit)? = null

    /**
     * Main-looper handler for every delayed poll, fallback timer and backoff retry in this class.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Flips to true once, the first time consent allows ads; every ad load is refused until then.
     */
    private val adsStarted = AtomicBoolean(false)
    /**
     * Set by the first finishStartup() call; later calls and the app-open timers check it and do
     * nothing.
     */
    private val startupDone = AtomicBoolean(false)
    /**
     * True once MobileAds finished initializing; finishStartup() loads a rewarded ad only then,
     * otherwise the init callback does it.
     */
    @Volatile private var sdkReady = false
    /**
     * Whether launch may show an app-open ad; stored by startup() before consent settles.
     */
    @Volatile private var wantAppOpen = true

    /**
     * Created on first use; this class receives purchase updates, and pending one-time purchases
     * are enabled.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(act)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
    }
    /**
     * Product id to details from both the one-time and subscription queries; every access
     * synchronizes on this map.
     */
    private val details = HashMap<String, ProductDetails>()
    /**
     * Purchase tokens already delivered in this process, so a purchase reported by both a restore
     * and onPurchasesUpdated is delivered once.
     */
    private val handled = HashSet<String>()
    /**
     * "where:code" keys already sent to tracking by problem().
     */
    private val problemsSent = HashSet<String>()

    /** Prices from the last successful query, shown until fresh ones arrive. */
    private val priceCache = act.getSharedPreferences("store_prices", 0)

    /** The loaded rewarded ad, and when it arrived; fresh() tells
     *  whether it is still young enough to show. */
    @Volatile private var ad: RewardedAd? = null
    /**
     * Load time of the rewarded ad; fresh() compares it with AD_FRESH_MS.
     */
    @Volatile private var adLoadedAt = 0L
    /**
     * True while a rewarded load is in flight; both load callbacks clear it.
     */
    @Volatile private var loading = false
    /**
     * Consecutive rewarded load failures, reset to 0 by a successful load.
     */
    private var failures = 0

    /**
     * Backoff for product-detail queries: 3 s, doubling to at most 60 s, reset to 3 s after a
     * complete result.
     */
    private var queryRetry = 3_000L
    /**
     * One shared Runnable, so removeCallbacks() can cancel a pending query retry before a new one
     * is posted.
     */
    private val retryRun = Runnable { queryDetails() }
    /**
     * Connection backoff, reset to 2 s when setup succeeds.
     */
    private var retry = 2_000L
    /**
     * Ids Play returned as unfetched; price() does not trigger reconnects for them. Billing
     * callbacks write it while other threads read it, hence the synchronized set.
     */
    private val notInPlay: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    /**
     * Product id of the purchase in flight; onPurchasesUpdated falls back to it when the update
     * carries no purchase.
     */
    @Volatile private var waitingId = ""
    /**
     * Callback of the purchase in flight. onPurchasesUpdated takes it and calls it only with
     * false, because paid items reach the game through Host.deliver.
     */
    private var waiting: ((Boolean) -> Unit)? = null

    /**
     * A connection attempt in flight; after 20 s it is treated as stale and connect() may try
     * again.
     */
    @Volatile private var connecting = false
    @Volatile private var connectAt = 0L
    /**
     * With lastQuery, keeps one one-time-product query in flight; after QUERY_TIMEOUT a stuck
     * query no longer blocks a new one.
     */
    @Volatile private var querying = false
    @Volatile private var lastQuery = 0L
    /**
     * Last time price() asked for a reconnect; limits that to one every 4 s.
     */
    @Volatile private var lastAsk = 0L
    /**
     * Last owned-subscription query; resumed() repeats it after SUBS_EVERY.
     */
    @Volatile private var subsAskedAt = 0L

    /** Whether the last rewarded call actually showed an ad. */
    @Volatile var lastShown = true
        private set
    /**
     * Gate that allows one rewarded request at a time; the wrapped callback in rewarded() releases
     * it.
     */
    private val busy = AtomicBoolean(false)
    /**
     * When the gate was taken; rewardedBusy frees a gate held for over an hour.
     */
    @Volatile private var busySince = 0L

    /**
     * Loaded interstitial and its load time, kept for AD_FRESH_MS.
     */
    @Volatile private var inter: InterstitialAd? = null
    @Volatile private var interAt = 0L
    @Volatile private var interLoading = false

    /**
     * App-open ad preloaded for showReturnAd(), kept for APP_OPEN_FRESH_MS.
     */
    @Volatile private var returnAd: AppOpenAd? = null
    @Volatile private var returnLoadedAt = 0L
    @Volatile private var returnLoading = false
    /**
     * True while the launch app-open ad is on screen; the 12 s fallback in afterConsent() does not
     * cut startup short while it is set.
     */
    @Volatile private var appOpenShowing = false

    /**
     * False before startup() has stored the consent information.
     */
    val privacyOptionsRequired: Boolean
        get() = ::consent.isInitialized &&
            consent.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Runs the form on the UI thread. afterConsent(false) leaves startup alone and skips the
     * app-open ad, but still starts the ad SDK if consent now allows ads for the first time.
     */
    fun showPrivacyOptions(onDone: () -> Unit) {
        act.runOnUiThread {
            UserMessagingPlatform.showPrivacyOptionsForm(act) { e ->
                if (e != null) Log.w(TAG, "privacy options: ${e.errorCode}")
                afterConsent(false)
                onDone()
            }
        }
    }

    /**
     * Stores the callback and app-open choice before the request, because afterConsent() can run
     * as soon as the consent callbacks fire.
     */
    fun startup(onDone: () -> Unit, debugGeo: String? = null,
                wantAppOpen: Boolean = true, alwaysAsk: Boolean = false) {
        onStartup = onDone
        this.wantAppOpen = wantAppOpen
        val c2 = UserMessagingPlatform.getConsentInformation(act)
        consent = c2
        // Clearing stored consent makes the form show again, and it also skips the early SDK start
        // below.
        if (alwaysAsk) {
            c2.reset()
        }
        askedAt = System.currentTimeMillis()
        Log.i(TAG, "consent: asking")
        val params = ConsentRequestParameters.Builder()
        if (debugGeo != null) {
            val debug = ConsentDebugSettings.Builder(act)
            // A debugGeo of "us" selects debug geography 3, and any other value selects 1, for
            // this device's hashed id.
            debug.setDebugGeography(if (debugGeo == "us") {
                3
            } else 1)
            debug.addTestDeviceHashedId(debugDevice())
            params.setConsentDebugSettings(debug.build())
        }
        act.runOnUiThread {
            // Consent from an earlier run already allows ads, so the ad SDK
            // can start while the consent check runs.
            if (!alwaysAsk && consent.canRequestAds()) {
                runCatching { MobileAds.initialize(act) { } }
            }
            // The success and the failure paths both end in afterConsent(), so the startup
            // callback follows either way.
            consent.requestConsentInfoUpdate(act, params.build(), {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(act) { e ->
                    if (e != null) Log.w(TAG, "consent form: ${e.errorCode}")
                    afterConsent()
                }
            }, { e ->
                Log.w(TAG, "consent update: ${e.errorCode}")
                afterConsent()
            })
        }
    }

    /**
     * Uppercase hex of the MD5 digest of this device's ANDROID_ID, used as its test device id. A
     * null id is hashed as "".
     */
    private fun debugDevice(): String {
        val id = Settings.Secure.getString(act.contentResolver,
            Settings.Secure.ANDROID_ID) ?: ""
        val md = MessageDigest.getInstance("MD5").digest(id.toByteArray())
        return md.joinToString("") { "%02X".format(it) }
    }

    // --- consent --------------------------------

    private fun afterConsent(fromConsentInfo: Boolean = true) {
        // Only the consent-info path logs timing and may finish startup. The privacy-form path
        // only starts ads.
        if (fromConsentInfo) {
            val after = System.currentTimeMillis() - askedAt
            Log.i(TAG, "consent: settled after ${after} ms, status " +
                "${consent.consentStatus}, ads " +
                "${if (consent.canRequestAds()) "allowed" else "not allowed"}")
        }
        runCatching {
            onConsent?.invoke(consent)
        }
        // Without ad consent the game starts at once. The SDK stays off, so every ad call then
        // finds nothing to show.
        val canShowAds = consent.canRequestAds()
        if (!canShowAds) {
            if (fromConsentInfo) finishStartup()
            return
        }
        // Only the first allowed call starts the SDK. A later consent settle just finishes
        // startup.
        if (adsStarted.compareAndSet(false, true)) {
            val appOpen = fromConsentInfo && wantAppOpen
            // With no app-open ad wanted, startup finishes before the SDK is initialized.
            if (fromConsentInfo && !appOpen) finishStartup()
            // Startup goes on without the app-open ad if it has not begun showing by then.
            if (appOpen) main.postDelayed({ if (!appOpenShowing) finishStartup() }, APP_OPEN_WAIT + 4_000L)
            MobileAds.initialize(act) { _ ->
                sdkReady = true
                // If the 12 s fallback already finished startup, finishStartup() did not load a
                // rewarded ad because sdkReady was false, so it is loaded here.
                if (appOpen && !startupDone.get()) showAppOpen()
                else loadAd()
                // Preloads the return ad 20 s after init, leaving the launch ad and the rewarded
                // load to go first.
                main.postDelayed({ loadReturnAd() }, RETURN_LOAD_DELAY)
            }
        } else if (fromConsentInfo) finishStartup()
    }

    private fun finishStartup() {
        if (!startupDone.compareAndSet(false, true)) return
        val done = onStartup
        onStartup = null
        done?.invoke()
        // Before the SDK is ready this is skipped, and the init callback in afterConsent() loads
        // the ad instead.
        if (sdkReady) loadAd()
    }

    // --- ads ------------------------------------

    private fun fresh(): Boolean =
        ad != null && System.currentTimeMillis() - adLoadedAt < AD_FRESH_MS

    /**
     * True only for a rewarded ad loaded less than AD_FRESH_MS ago.
     */
    val adReady: Boolean
        get() = fresh()

    private fun loadAd() {
        // Returns early if ads are off, a load is running or a fresh ad is held. A stale ad is
        // dropped before the new load.
        if (!adsStarted.get() || loading || fresh()) return
        ad = null; loading = true
        Log.i(TAG, "rewarded: loading")
        act.runOnUiThread {
            // The load is started on the UI thread; the callbacks only set fields that other
            // threads read.
            RewardedAd.load(act, "YOUR_REWARDED_AD_UNIT_ID", AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        rewardedAd.onPaidEventListener = OnPaidEventListener { value -> paid(value,
                            "rewarded", "", rewardedAd.responseInfo)
                        }
                        ad = rewardedAd; adLoadedAt = System.currentTimeMillis()
                        loading = false
                        failures = 0
                    }
                    override fun onAdFailedToLoad(e: LoadAdError) {
                        loading = false
                        failures++
                        Log.w(TAG, "rewarded: ${e.code} ${e.message}")
                    }
                })
        }
    }

    /**
     * A call made while the gate is held returns without ever calling onDone. Otherwise it shows a
     * fresh ad at once, or polls every 250 ms for up to AD_WAIT, about 32 polls in 8 s.
     */
    fun rewarded(onDone: (Boolean) -> Unit) {
        if (!busy.compareAndSet(false, true)) {
            Log.i(TAG, "rewarded: one is already on its way")
            return
        }
        // The gate must reset even if an ad callback goes quiet.
        busySince = System.currentTimeMillis()
        // The gate is released before the caller's callback runs, so that callback can request
        // another ad.
        val done: (Boolean) -> Unit = { shown ->
            busy.set(false)
            onDone(shown)
        }
        if (fresh()) { show(done); return }
        loadAd()
        val until = System.currentTimeMillis() + AD_WAIT
        val poll = object : Runnable {
            override fun run() {
                if (fresh()) show(done)
                else if (System.currentTimeMillis() < until) {
                    // A failed load clears loading, so each poll asks for the ad again until the 8
                    // s run out.
                    if (!loading) loadAd()
                    main.postDelayed(this, 250)
                } else {
                    // Timed out with no ad: the caller gets false and lastShown reports that no ad
                    // was shown.
                    lastShown = false
                    done(false)
                }
            }
        }
        main.postDelayed(poll, 250)
    }

    /**
     * Takes the ad before showing so it cannot be shown twice. The finished flag lets only one
     * callback path call onDone.
     */
    private fun show(onDone: (Boolean) -> Unit) {
        val liveAd = ad
        if (liveAd == null) {
            lastShown = false
            onDone(false)
            return
        }
        // lastShown is set true here and set back to false only if showing fails.
        ad = null; lastShown = true; Log.i(TAG, "rewarded: showing")
        var earned = false
        val finished = AtomicBoolean(false)
        act.runOnUiThread {
            // A finishing activity cannot show the ad. The caller gets false, and the ad is
            // dropped because the field was already cleared.
            if (act.isFinishing) {
                if (finished.compareAndSet(false, true)) onDone(false)
                return@runOnUiThread
            }
            liveAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // earned was set by the reward listener before dismissal, so the caller learns
                    // whether the reward was granted. A new ad is then loaded.
                    if (finished.compareAndSet(false, true)) onDone(earned)
                    loadAd()
                }
                override fun onAdFailedToShowFullScreenContent(e: AdError) {
                    lastShown = false
                    if (finished.compareAndSet(false, true)) onDone(false)
                    loadAd()
                }
            }
            Ads.adShowing()
            liveAd.show(act) { earned = true }
        }
    }

    /**
     * Returns the state before any reset. The call that frees a gate held over an hour still
     * returns true, and the next call returns false.
     */
    val rewardedBusy: Boolean
        get() {
            // Frees the gate if a show never reported back within an hour.
            val held = busy.get()
            if (held && System.currentTimeMillis() - busySince > 3_600_000L)
                busy.set(false)
            return held
        }

    /** No interstitial unit is configured, so interstitials stay off. */
    private val interOn: Boolean
        get() = "".isNotEmpty()

    /**
     * Same freshness rule as rewarded ads, applied to the interstitial.
     */
    val interstitialReady: Boolean
        get() = inter != null && System.currentTimeMillis() - interAt < AD_FRESH_MS

    /**
     * Without a ready ad, this requests a load and calls onDone at once, so the caller never waits
     * for an interstitial.
     */
    fun interstitial(onDone: () -> Unit) {
        val inter = this.inter
        if (inter != null && interstitialReady) {
            // Cleared before showing so the same ad is not shown twice.
            this.inter = null
            val finished = AtomicBoolean(false)
            act.runOnUiThread {
                // Like show(): a finishing activity ends the call without an ad.
                if (act.isFinishing) {
                    if (finished.compareAndSet(false, true)) onDone()
                    return@runOnUiThread
                }
                inter.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        if (finished.compareAndSet(false, true)) onDone()
                        loadInterstitial()
                    }
                    override fun onAdFailedToShowFullScreenContent(e: AdError) {
                        if (finished.compareAndSet(false, true)) onDone()
                        loadInterstitial()
                    }
                }
                Ads.adShowing()
                Log.i(TAG, "interstitial: showing")
                inter.show(act)
            }
            return
        }
        loadInterstitial()
        onDone()
    }

    fun loadInterstitial() {
        // Returns at once while interOn is false, or before the SDK starts, or during a load.
        if (!interOn || !adsStarted.get() || interLoading) return
        // A fresh ad is kept; only a stale ad or none triggers a load.
        if (inter != null && System.currentTimeMillis() - interAt < AD_FRESH_MS) return
        interLoading = true
        act.runOnUiThread {
            InterstitialAd.load(act, "", AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        interstitialAd.onPaidEventListener = OnPaidEventListener { value -> paid(value,
                            "interstitial", "", interstitialAd.responseInfo)
                        }
                        inter = interstitialAd; interAt = System.currentTimeMillis()
                        interLoading = false
                    }
                    override fun onAdFailedToLoad(e: LoadAdError) {
                        interLoading = false
                        Log.w(TAG, "interstitial: ${e.code} ${e.message}")
                    }
                })
        }
    }

    /**
     * Preloads the app-open ad for returns. It only loads, and a loaded ad younger than three
     * hours is kept.
     */
    private fun loadReturnAd() {
        if (!adsStarted.get()) return
        if (returnLoading) return
        if (returnAd != null && System.currentTimeMillis() - returnLoadedAt < APP_OPEN_FRESH_MS) return
        returnLoading = true
        act.runOnUiThread {
            AppOpenAd.load(act, "YOUR_APP_OPEN_AD_UNIT_ID", AdRequest.Builder().build(),
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(a: AppOpenAd) {
                        returnAd = a; returnLoadedAt = System.currentTimeMillis()
                        returnLoading = false
                    }
                    override fun onAdFailedToLoad(e: LoadAdError) {
                        returnLoading = false
                        Log.w(TAG, "app open: ${e.code} ${e.message}")
                    }
                })
        }
    }

    /**
     * Loads a new app-open ad and shows it at launch. The late timer and both load callbacks race
     * on finished, and the first one wins. An ad arriving after APP_OPEN_WAIT is not shown, and
     * the timer has already finished startup.
     */
    private fun showAppOpen() {
        val finished = AtomicBoolean(false)
        val late = Runnable {
            // If startup already finished, for example through the afterConsent() fallback, the
            // timer does nothing.
            if (!startupDone.get()) {
                finished.set(true)
                appOpenResult("start", "late")
                finishStartup()
            }
        }
        main.postDelayed(late, APP_OPEN_WAIT)
        act.runOnUiThread {
            AppOpenAd.load(act, "YOUR_APP_OPEN_AD_UNIT_ID", AdRequest.Builder().build(),
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(a: AppOpenAd) {
                        main.removeCallbacks(late)
                        if (!finished.compareAndSet(false, true)) return
                        // The ad loaded in time but cannot be shown, so the game starts without
                        // it.
                        if (act.isFinishing) {
                            finishStartup()
                            return
                        }
                        a.onPaidEventListener = OnPaidEventListener { value -> paid(value,
                            "app_open", "app_open_start", a.responseInfo)
                        }
                        a.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                appOpenShowing = false
                                // Startup resumes only when the ad closes, and a return ad is
                                // loaded for later.
                                appOpenResult("start", "closed")
                                finishStartup()
                                loadReturnAd()
                            }
                            override fun onAdFailedToShowFullScreenContent(e: AdError) {
                                appOpenShowing = false
                                appOpenResult("start", "show_failed", e.code)
                                finishStartup()
                            }
                            override fun onAdShowedFullScreenContent() {
                                appOpenResult("start", "shown")
                            }
                        }
                        // Set before show() so the 12 s fallback timer leaves startup waiting
                        // while the ad is up.
                        appOpenShowing = true
                        Log.i(TAG, "app open: showing at launch")
                        Ads.appOpenShown()
                        a.show(act)
                    }
                    override fun onAdFailedToLoad(e: LoadAdError) {
                        main.removeCallbacks(late)
                        if (!finished.compareAndSet(false, true)) return
                        appOpenResult("start", "failed", e.code)
                        finishStartup()
                    }
                })
        }
    }

    /**
     * Everything runs on the UI thread. The cached ad is always taken out of the field, and one
     * three hours old or older is treated as absent.
     */
    fun showReturnAd() {
        act.runOnUiThread {
            var a = returnAd
            if (a == null ||
                System.currentTimeMillis() - returnLoadedAt >= APP_OPEN_FRESH_MS) {
                a = null
            }
            returnAd = null
            if (a == null) {
                // Nothing ready: the miss is tracked, a load is requested and nothing is shown.
                appOpenResult("return", "not_ready")
                loadReturnAd()
                return@runOnUiThread
            }
            // The ad was already taken, so an ad found while the activity is finishing is dropped.
            if (act.isFinishing) return@runOnUiThread
            val shown = a
            shown.onPaidEventListener = OnPaidEventListener { value -> paid(value,
                "app_open", "app_open_return", shown.responseInfo)
            }
            shown.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() { loadReturnAd() }
            }
            Log.i(TAG, "app open: showing on return")
            Ads.appOpenShown()
            shown.show(act)
        }
    }

    /**
     * Requests a load when the app is paused, so an ad can be ready when showReturnAd() runs on
     * return.
     */
    fun paused() {
        main.post { loadReturnAd() }
    }

    /**
     * Tracking failures are swallowed so ad flow continues regardless.
     */
    private fun appOpenResult(where: String, result: String, code: Int = 0) {
        runCatching { Track.ev("ad_app_open", "where" to where, "result" to result,
            "code" to code) }
    }

    /**
     * Converts micros to currency units; 12,500 micros reports 0.0125. An empty placement is
     * reported as "?".
     */
    private fun paid(value: AdValue, format: String, placement: String,
                     response: ResponseInfo?) {
        runCatching {
            Track.ev("ad_paid",
                "value" to value.valueMicros / 1_000_000.0,
                "currency" to (value.currencyCode ?: ""),
                "precision" to value.precisionType,
                "format" to format,
                "placement" to (if (placement.isEmpty()) "?" else placement),
                "network" to (response?.loadedAdapterResponseInfo?.adSourceName ?: "?"))
        }
    }

    // --- billing --------------------------------

    fun start() {
        // Starts billing. A successful connection restores purchases and queries product details.
        connect()
    }

    fun resumed() {
        // Re-reads owned subscriptions at most every ten minutes, and only with a ready client.
        if (client.isReady && System.currentTimeMillis() - subsAskedAt > SUBS_EVERY)
            restoreSubs()
        // If Store.ids() throws or returns null, the detail check is skipped.
        val ids = runCatching { Store.ids() }.getOrNull() ?: return
        val missing = synchronized(details) {
            // Counts products still without details, ignoring console-only ids that Play is not
            // expected to list.
            ids.count { !details.containsKey(it) && it !in Store.CONSOLE_ONLY }
        }
        // Re-queries at most once a minute and replaces any pending backoff retry.
        if (missing != 0 && !querying && System.currentTimeMillis() - lastQuery >= 60_000L) {
            main.removeCallbacks(retryRun)
            if (client.isReady) queryDetails() else connect()
        }
    }

    private fun connect() {
        // A ready client skips connecting and goes straight to the detail query.
        if (client.isReady) { queryDetails(); return }
        // A connection started under 20 s ago is still awaited.
        if (connecting && System.currentTimeMillis() - connectAt < 20_000L) return
        connecting = true; connectAt = System.currentTimeMillis()
        runCatching { client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                connecting = false
                val code = r.responseCode
                // Response code 0 is the library's OK. Success resets the backoff, restores owned
                // purchases and then fetches details.
                if (code == 0) {
                    retry = 2_000L; restore(); queryDetails()
                } else { problem("setup", code, r.debugMessage); retryConnect() }
            }
            override fun onBillingServiceDisconnected() {
                connecting = false; retryConnect()
            }
        }) }.onFailure { connecting = false; Log.w(TAG, "billing connect: $it"); retryConnect() }
    }

    /** The one-time offer to price and buy: the plain one, else the first listed. */
    private fun offer(n: ProductDetails): ProductDetails.OneTimePurchaseOfferDetails? =
        n.oneTimePurchaseOfferDetails
            ?: n.oneTimePurchaseOfferDetailsList?.firstOrNull()

    /** The base plan of a subscription, else its first offer. */
    private fun subOffer(n: ProductDetails): ProductDetails.SubscriptionOfferDetails? =
        n.subscriptionOfferDetails?.let { offers ->
            offers.firstOrNull { it.offerId == null } ?: offers.firstOrNull()
        }

    private fun queryDetails() {
        // A query in flight blocks new ones for up to QUERY_TIMEOUT (15 s); after that it is
        // treated as lost.
        if (querying && System.currentTimeMillis() - lastQuery < QUERY_TIMEOUT) return
        if (!client.isReady) { connect(); return }
        // If the store ids are not available yet, the query is retried every 500 ms.
        val ids = runCatching { Store.ids() }.getOrNull() ?: run {
            main.postDelayed({ queryDetails() }, 500)
            return
        }
        querying = true; lastQuery = System.currentTimeMillis()
        // Subscriptions are queried alongside. That query does not set querying and does not use
        // the query backoff.
        querySubs()
        val products = ids.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }
        runCatching {
            client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build()
            ) { r, result ->
                querying = false
                val code = r.responseCode
                if (code == 0) {
                    // Each price is cached twice: the formatted string under the id, and "micros
                    // currency" under id + MICROS, for example "990000 USD".
                    val out = priceCache.edit()
                    synchronized(details) {
                        for (d in result.productDetailsList) {
                            details[d.productId] = d
                            priceOf(d)?.let { (price, micros, currency) ->
                                out.putString(d.productId, price)
                                out.putString(d.productId + MICROS, "$micros $currency")
                            }
                        }
                    }
                    out.apply()
                    val unfetched = result.unfetchedProductList.map { it.productId }
                    // Replaces only the one-time part of notInPlay; querySubs() handles
                    // subscription ids.
                    notInPlay.removeAll { it !in Store.SUBS }
                    notInPlay.addAll(unfetched)
                    // Play has no listing for these; console-only items are expected to be missing.
                    val missing = unfetched.filter { it !in Store.CONSOLE_ONLY }
                    // Success needs at least one product and no unexpected gaps. Anything else is
                    // reported and retried with backoff.
                    if (result.productDetailsList.isNotEmpty() && missing.isEmpty()) {
                        queryRetry = 3_000L
                    } else {
                        // The problem key uses the count of unlisted products, so each distinct
                        // count is reported once.
                        problem("missing", missing.size, missing.joinToString())
                        retryQuery()
                    }
                } else {
                    problem("details", code, r.debugMessage); retryQuery()
                }
            }
        }.onFailure {
            querying = false
            Log.w(TAG, "product details: $it"); retryQuery()
        }
    }

    /** Formatted price, price in micros and currency code. */
    private fun priceOf(d: ProductDetails): Triple<String, Long, String>? {
        // A one-time offer is used first. A subscription uses the last pricing phase of the offer
        // that subOffer() picks.
        return offer(d)?.let { o -> Triple(o.formattedPrice, o.priceAmountMicros, o.priceCurrencyCode) }
            ?: subOffer(d)?.pricingPhases?.pricingPhaseList?.lastOrNull()?.let { p ->
                Triple(p.formattedPrice, p.priceAmountMicros, p.priceCurrencyCode)
            }
    }

    /**
     * Live details come first. Otherwise a reconnect may be asked for (every 4 s at most, never
     * for ids Play left unfetched), and the cached string or null is returned.
     */
    fun price(id: String): String? {
        val known = synchronized(details) { details[id]?.let { priceOf(it) }?.first }
        if (known != null) return known
        if (id !in notInPlay && System.currentTimeMillis() - lastAsk > 4_000L) {
            lastAsk = System.currentTimeMillis()
            main.post { connect() }
        }
        return priceCache.getString(id, null)
    }

    /**
     * Unlike price(), this never reconnects. The cached "990000 USD" gives (990000, "USD"), and a
     * malformed entry gives null.
     */
    fun priceMicros(id: String): Pair<Long, String>? {
        val known = synchronized(details) { details[id]?.let { priceOf(it) } }
        if (known != null) return Pair(known.second, known.third)
        val cached = priceCache.getString(id + MICROS, null) ?: return null
        val parts = cached.split(" ")
        val micros = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val currency = parts.getOrNull(1) ?: return null
        return Pair(micros, currency)
    }

    private fun querySubs() {
        // If Store.subIds() throws or returns null, or there are no ids, nothing is queried.
        val subIds = runCatching { Store.subIds() }.getOrNull() ?: return
        if (subIds.isEmpty()) return
        val products = subIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
        }
        runCatching {
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { r, result ->
                val code = r.responseCode
                // A failed subscription query is only reported. The next queryDetails() call tries
                // again.
                if (code != 0) { problem("subs", code, r.debugMessage); return@queryProductDetailsAsync }
                val out = priceCache.edit()
                synchronized(details) {
                    for (d in result.productDetailsList) {
                        details[d.productId] = d
                        priceOf(d)?.let { (price, micros, currency) ->
                            out.putString(d.productId, price)
                            out.putString(d.productId + MICROS, "$micros $currency")
                        }
                    }
                }
                out.apply()
                // Replaces only the subscription entries of notInPlay.
                notInPlay.removeAll { it in Store.SUBS }
                notInPlay.addAll(result.unfetchedProductList.map { it.productId })
            }
        }.onFailure { Log.w(TAG, "subscription details: $it") }
    }

    private fun restoreSubs() {
        // Stamped before the async call so resumed() does not ask again while the query is
        // running.
        subsAskedAt = System.currentTimeMillis()
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { r, purchases ->
            val code = r.responseCode
            if (code != 0) {
                problem("subs_owned", code, r.debugMessage)
                return@queryPurchasesAsync
            }
            // handle() skips pending purchases and tokens already delivered.
            purchases.forEach { handle(it) }
            // Product ids of every non-pending subscription purchase. The set is handed to the
            // game even when empty.
            val owned = purchases
                .filter { it.purchaseState != Purchase.PurchaseState.PENDING }
                .flatMap { it.products }
                .toSet()
            subsWhenReady(owned, 0)
        }
    }

    /**
     * Redelivers one-time purchases that were never consumed. The handled set keeps each token to
     * one delivery per process.
     */
    private fun restore() {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { r, purchases ->
            if (r.responseCode == 0) purchases.forEach { handle(it) }
        }
        restoreSubs()
    }

    /**
     * Waits for details and a connection by retrying every 300 ms. Calls run with waited 0, 300,
     * up to 8100, and 8100 fails with "no_store" or "no_product".
     */
    fun purchase(id: String, onDone: (Boolean) -> Unit, waited: Long = 0L) {
        val n = synchronized(details) { details[id] }
        if (n == null || !client.isReady) {
            if (waited >= DETAILS_WAIT) {
                iapResult(id, if (client.isReady) "no_product" else "no_store")
                onDone(false); return
            }
            if (!client.isReady) connect() else queryDetails()
            main.postDelayed({ purchase(id, onDone, waited + 300) }, 300)
            return
        }
        // Stored before the flow starts so onPurchasesUpdated can find the callback.
        waiting = onDone
        waitingId = id
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(n)
        // A subscription needs an offer token. A one-time product gets one only when it has no
        // plain offer and the first listed offer is used.
        if (n.productType == BillingClient.ProductType.SUBS) {
            subOffer(n)?.offerToken?.let { token ->
                params.setOfferToken(token)
            }
        } else if (n.oneTimePurchaseOfferDetails == null) {
            offer(n)?.offerToken?.let { token ->
                params.setOfferToken(token)
            }
        }
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params.build()))
        // Tags the purchase with a hash of the signed-in uid, or with nothing if there is none.
        accountId()?.let { flow.setObfuscatedAccountId(it) }
        val flowParams = flow.build()
        act.runOnUiThread {
            val response = client.launchBillingFlow(act, flowParams)
            val code = response.responseCode
            // A flow that fails to launch ends here with false. A launched flow reports later
            // through onPurchasesUpdated.
            if (code != 0) {
                waiting = null
                iapResult(id, "launch_error", code)
                onDone(false)
            }
        }
    }

    /**
     * SHA-256 of a fixed prefix plus the uid, as lowercase hex cut to 32 characters. Null when
     * Cloud.uid is null.
     */
    private fun accountId(): String? {
        val uid = Cloud.uid ?: return null
        val bytes = MessageDigest.getInstance("SHA-256").digest("barnbury:$uid".toByteArray())
        return bytes.joinToString("") { b -> "%02x".format(b) }.take(32)
    }

    /**
     * The waiting callback is taken once and called only with false, including for pending
     * purchases. Paid items reach the game through handle() and Host.deliver.
     */
    override fun onPurchasesUpdated(r: BillingResult, list: List<Purchase>?) {
        val onDone = waiting
        waiting = null
        // Uses the first product of the first purchase, or else the id purchase() stored.
        val wantedId = list?.firstOrNull()?.products?.firstOrNull() ?: waitingId
        val purchased: Boolean
        when (r.responseCode) {
            0 -> {
                list?.forEach { handle(it) }
                // Only a purchase that is no longer pending counts as paid.
                purchased = list?.any {
                    it.purchaseState != Purchase.PurchaseState.PENDING
                } == true
                iapResult(wantedId, if (purchased) "paid" else "pending")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchased = false; iapResult(wantedId, "cancelled")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchased = false
                iapResult(wantedId, "owned")
                // An already owned item is restored, so an unconsumed purchase is delivered and
                // consumed.
                restore()
            }
            else -> {
                purchased = false
                iapResult(wantedId, "error", r.responseCode)
            }
        }
        if (!purchased) onDone?.invoke(false)
    }

    private fun handle(purchase: Purchase) {
        // Pending purchases wait. They are handled once a later update or restore reports them as
        // no longer pending.
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) return
        // The token is claimed before delivery, so two callers that report the same purchase
        // deliver it once.
        if (!synchronized(handled) { handled.add(purchase.purchaseToken) }) return
        paid(purchase)
        deliverWhenReady(purchase, 0)
    }

    /** Hands a purchase to the game once it listens, then acknowledges
     *  a subscription or consumes a one-time item. */
    private fun deliverWhenReady(purchase: Purchase, attempt: Int) {
        // Waits for the game to register Host.onDeliver, checking once a second for up to 120
        // attempts, then stops.
        if (Host.onDeliver == null) {
            if (attempt < 120) main.postDelayed({ deliverWhenReady(purchase, attempt + 1) }, 1000L)
            return
        }
        // Delivery runs on the libGDX render thread through postRunnable.
        Gdx.app.postRunnable {
            for (id in purchase.products) Host.deliver(id, purchase.purchaseToken)
            // Subscriptions are acknowledged, not consumed. Owned subscriptions are re-read 1.5 s
            // later so the game receives the updated set.
            if (purchase.products.any { it in Store.SUBS }) {
                if (!purchase.isAcknowledged) {
                    client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    ) { r ->
                        if (r.responseCode != 0) Log.w(TAG, "acknowledge: ${r.debugMessage}")
                    }
                }
                main.postDelayed({ restoreSubs() }, 1500L)
                return@postRunnable
            }
            // One-time items are consumed after delivery, so they can be bought again and are not
            // redelivered by restore().
            client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { r, _ ->
                if (r.responseCode != 0) Log.w(TAG, "consume: ${r.debugMessage}")
            }
        }
    }

    private fun subsWhenReady(ids: Set<String>, attempt: Int) {
        // Same wait as deliverWhenReady(), for the game's subscription listener.
        if (Host.onSubs == null) {
            if (attempt < 120) main.postDelayed({ subsWhenReady(ids, attempt + 1) }, 1000L)
            return
        }
        Gdx.app.postRunnable { Host.subscriptions(ids) }
    }

    private fun paid(purchase: Purchase) {
        // Each product is tracked separately. Without cached details the value is 0 and the
        // currency is "".
        for (id in purchase.products) runCatching {
            val d = synchronized(details) { details[id] }
            val price = d?.let { priceOf(it) }
            Track.ev("iap_paid",
                "item_id" to id,
                "value" to (price?.second ?: 0L) / 1_000_000.0,
                "currency" to (price?.third ?: ""),
                "transaction_id" to (purchase.orderId ?: ""))
        }
    }

    /**
     * Tracks the outcome of a purchase attempt; code is non-zero only for launch or billing
     * errors.
     */
    private fun iapResult(itemId: String, result: String, code: Int = 0) {
        runCatching { Track.ev("iap_result", "item_id" to itemId, "result" to result,
            "code" to code) }
    }

    private fun problem(where: String, code: Int, message: String?) {
        // Every problem is logged, even those already reported.
        Log.w(TAG, "billing $where: $code $message")
        // Report each place and code once, not on every retry.
        if (!synchronized(problemsSent) { problemsSent.add("$where:$code") }) return
        runCatching { Track.ev("billing_problem", "where" to where, "code" to code) }
    }

    private fun retryConnect() {
        // Delays run 2, 4, 8, 16 and 32 s, then stay at 60 s until setup succeeds.
        main.postDelayed({ connect() }, retry)
        retry = (retry * 2).coerceAtMost(60_000L)
    }

    private fun retryQuery() {
        // Cancels any pending retry first, so at most one query retry is queued.
        main.removeCallbacks(retryRun)
        main.postDelayed(retryRun, queryRetry)
        queryRetry = (queryRetry * 2).coerceAtMost(60_000L)
    }

    companion object {
        /**
         * Freshness windows: 3,300,000 ms is 55 minutes for rewarded and interstitial ads, and
         * 10,800,000 ms is three hours for app-open ads.
         */
        const val AD_FRESH_MS = 3_300_000L
        const val APP_OPEN_FRESH_MS = 10_800_000L
        /**
         * AD_WAIT bounds the rewarded poll; APP_OPEN_WAIT is the launch ad's late timer, and
         * afterConsent() adds 4 s for its fallback.
         */
        const val AD_WAIT = 8_000L
        const val APP_OPEN_WAIT = 8_000L
        const val RETURN_LOAD_DELAY = 20_000L
        /**
         * DETAILS_WAIT bounds purchase()'s wait; SUBS_EVERY is ten minutes; QUERY_TIMEOUT frees a
         * stuck detail query.
         */
        private const val DETAILS_WAIT = 8_000L
        private const val SUBS_EVERY = 600_000L
        private const val QUERY_TIMEOUT = 15_000L
        private const val INIT_GRACE = 4_000L
        /**
         * Suffix for the cached "micros currency" price key.
         */
        private const val MICROS = "#micros"
        private const val TAG = "store"
    }
}
