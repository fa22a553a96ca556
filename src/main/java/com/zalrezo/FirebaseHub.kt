/*
 * Wraps Firebase Analytics, Crashlytics, Remote Config and App Check for one activity, and reads
 * install attribution once per install. Analytics calls from track, userId and userProperty go
 * through whenOn, which queues them until collect turns collection on. collect is reached either
 * from applyConsent or from a timer that start sets up. Crashlytics calls are made right away and
 * do not wait for collect. start should run first, because it installs App Check, sets the Remote
 * Config defaults and arms the consent timer.
 */
package com.zalrezo

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.badlogic.gdx.Gdx
import com.google.android.ump.ConsentInformation
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.regex.Pattern

/** Firebase: Analytics, Crashlytics, Remote Config. Analytics calls wait for
 *    collection turning on (after consent, or after a wait). */
class FirebaseHub(private val act: Activity, private val debug: Boolean) {

    companion object {
        private const val TAG = "firebase"
        /**
         * Cap on queued analytics calls; once reached, further calls made before collection turns
         * on are dropped.
         */
        private const val MAX_PENDING = 300
        /**
         * 180 000 ms, that is three minutes, before start forces collection on without consent.
         */
        private const val CONSENT_WAIT = 180_000L
    }

    private val analytics = FirebaseAnalytics.getInstance(act)
    private val crash = FirebaseCrashlytics.getInstance()
    private val remote = FirebaseRemoteConfig.getInstance()
    private val prefs = act.getSharedPreferences("hhv_firebase", Context.MODE_PRIVATE)

    /**
     * Written only under the pending lock, but read without it in the timer, so it must stay
     * volatile.
     */
    @Volatile private var ready = false
    private val pending = ArrayList<() -> Unit>()

    private fun appCheck() = runCatching {
        // Packages ending in ".dev" use the debug provider.
        val dev = act.packageName.endsWith(".dev")
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(
            if (dev) DebugAppCheckProviderFactory.getInstance()
            else PlayIntegrityAppCheckProviderFactory.getInstance()
        )
    }.onFailure { Log.w(TAG, "app check: ${it.message}") }

    /**
     * Before collect has run, the call is queued or silently dropped past MAX_PENDING. After that,
     * it runs at once on the caller's thread. Checking ready under the same lock collect uses
     * means a call can't slip in between collect's snapshot and its clear and be lost.
     */
    private fun whenOn(call: () -> Unit) {
        synchronized(pending) {
            if (!ready) {
                if (pending.size < MAX_PENDING) pending.add(call)
                return
            }
        }
        call.invoke()
    }

    /**
     * Characters outside A-Za-z0-9_ become underscores, and "e_" is prefixed unless the result
     * starts with a letter. An empty name becomes "e_". For example, "2x-y" becomes "2x_y" and
     * then "e_2x_y". The prefix is added before the cut to 40 characters.
     */
    private fun clean(name: String): String {
        var s = Pattern.compile("[^A-Za-z0-9_]").matcher(name).replaceAll("_")
        if (s.firstOrNull()?.isLetter() != true) s = "e_$s"
        return s.take(40)
    }

    /** Turns analytics collection on, runs the held-back calls. Once. */
    private fun collect(): Boolean {
        // Only the first call returns true. Collection is enabled, ready is set and the queue is
        // snapshotted under one lock. The held calls then run outside the lock, in order, on this
        // caller's thread, and a failure in one does not stop the rest.
        val held: List<() -> Unit>
        synchronized(pending) {
            if (ready) return false
            analytics.setAnalyticsCollectionEnabled(true)
            ready = true
            held = pending.toList()
            pending.clear()
        }
        Log.i(TAG, "analytics on, ${held.size} calls waited")
        held.forEach { call ->
            runCatching { call() }.onFailure { Log.w(TAG, "analytics: ${it.message}") }
        }
        return true
    }

    fun start() {
        // App Check is installed before any other Firebase call in this method.
        appCheck()
        // Tag analytics and crash reports with the build variant.
        val variant = if (debug) "debug" else "release"
        // Queued like any analytics call, while the Crashlytics key below is set immediately.
        whenOn { analytics.setUserProperty("build", variant) }
        crash.setCustomKey("build", variant)
        val cfg = FirebaseRemoteConfigSettings.Builder()
            // Debug builds may fetch every minute, release builds hourly.
            .setMinimumFetchIntervalInSeconds(if (debug) 60L else 3600L)
            .build()
        remote.setConfigSettingsAsync(cfg)
        // In-code defaults, used until a fetched config is active.
        remote.setDefaultsAsync(
            mapOf(
                "video_cash" to 2L,
                "video_coin_share_pct" to 25L,
                "order_ad_bonus_pct" to 50L,
                "coin_pack_level_step" to 5L,
                "app_open_resume" to "on",
                "app_open_resume_minutes" to 4L,
                "app_open_resume_gap_minutes" to 20L,
                "festival_dates" to "",
                "support_email" to "",
            )
        )
        remote.fetchAndActivate()
            .addOnCompleteListener { t ->
                if (!t.isSuccessful) {
                    Log.i(TAG, "remote config: ${t.exception?.message}")
                }
                // Apply the config on the game thread, fetched or not.
                Gdx.app?.postRunnable { Remote.apply() }
            }
        // Install attribution is read once per install.
        if (!prefs.getBoolean("referrer_read", false)) {
            // The flag is set inside the referrer callback, so a failed lookup can run again on a
            // later start.
            readInstallReferrer()
        }
        // If consent never lands, turn collection on anyway.
        Handler(act.mainLooper).postDelayed({
            if (!ready) {
                Log.w(TAG, "no consent after $CONSENT_WAIT ms")
                collect()
            }
        }, CONSENT_WAIT)
    }

    /**
     * Failure response codes other than SERVICE_UNAVAILABLE still set referrer_read, so only an
     * unavailable service gets a retry on a later start. The connection is ended after each setup
     * result.
     */
    private fun readInstallReferrer() {
        val client = InstallReferrerClient.newBuilder(act).build()
        runCatching {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(code: Int) {
                    if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                        runCatching {
                            val response = client.installReferrer
                            val raw = response.installReferrer
                                ?: ""
                            // The click timestamp is 0 when the install had no referrer click.
                            val clickTs = response.referrerClickTimestampSeconds
                            val installTs = response.installBeginTimestampSeconds
                            attribute(raw, clickTs, installTs)
                        }
                            .onFailure { Log.w(TAG, "install referrer: ${it.message}") }
                    }
                    // Mark read unless the service was unavailable.
                    if (code != InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                        prefs.edit().putBoolean("referrer_read", true).apply()
                    }
                    runCatching { client.endConnection() }
                }

                override fun onInstallReferrerServiceDisconnected() {}
            })
        }.onFailure { Log.w(TAG, "install referrer: ${it.message}") }
    }

    private fun attribute(raw: String, clickTs: Long, installTs: Long) {
        // The raw referrer is placed after a dummy URL's "?" so Uri can parse it as a query
        // string.
        val uri = Uri.parse("https://x/?${raw}")
        // Share invite links carry utm_source=invite. gclid without
        // utm_source marks a Google Ads install.
        val source = uri.getQueryParameter("utm_source")
            ?: when {
                // For example, raw "gclid=abc" has no utm_source and gives "google", while an
                // empty raw gives "(direct)".
                raw.contains("gclid") -> "google"
                else -> "(direct)"
            }
        val medium = uri.getQueryParameter("utm_medium") ?: "(none)"
        // Installs without a campaign param report "(none)".
        val campaign = if (source == "invite") "invite"
            else (uri.getQueryParameter("utm_campaign") ?: "(none)")
        // For raw "utm_source=invite&utm_campaign=abc", the campaign reported is "invite" and
        // Invites receives "abc".
        if (source == "invite") {
            Invites.incoming(uri.getQueryParameter("utm_campaign"), "install")
        }
        userProperty("install_source", source)
        userProperty("install_medium", medium)
        userProperty("install_campaign", campaign)
        val params = mutableMapOf<String, Any>(
            "source" to source,
            "medium" to medium,
            "campaign" to campaign,
            // Empty-string defaults keep the keys present in every event.
            "content" to (uri.getQueryParameter("utm_content") ?: ""),
            "term" to (uri.getQueryParameter("utm_term") ?: ""),
        )
        // Duration from click to install, e.g. click 1000 and install 1060 gives 60. It is omitted
        // when there was no click or the install time precedes it.
        if (clickTs > 0 && installTs >= clickTs) {
            params["click_to_install_s"] = installTs - clickTs
        }
        track("install_attribution", params)
    }

    /**
     * The Bundle is built now, so later changes to params don't reach a queued event. Int and
     * Boolean are stored as longs (true is 1), Float as a double, and any other value as text cut
     * to 100 characters. Crashlytics logs the raw event name, not the cleaned one.
     */
    fun track(event: String, params: Map<String, Any>) {
        val bundle = Bundle()
        params.forEach { (name, value) ->
            val key = clean(name)
            when (value) {
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putDouble(key, value.toDouble())
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
                else -> bundle.putString(key, value.toString().take(100))
            }
        }
        val eventName = clean(event)
        whenOn { analytics.logEvent(eventName, bundle) }
        crash.log(event)
    }

    fun userId(id: String) {
        whenOn { analytics.setUserId(id) }
        crash.setUserId(id)
    }

    fun userProperty(name: String, value: String) {
        // Name and value are cut to 24 and 36 characters for Analytics, while Crashlytics gets
        // them uncut.
        whenOn { analytics.setUserProperty(clean(name).take(24), value.take(36)) }
        crash.setCustomKey(name, value)
    }

    fun applyConsent(info: ConsentInformation) {
        val granted = ConsentStatus.GRANTED
        val denied = ConsentStatus.DENIED
        // The TCF purpose string is read from this preferences file.
        val p = act.getSharedPreferences(act.packageName + "_preferences", Context.MODE_PRIVATE)
        val values: Map<ConsentType, ConsentStatus> =
            if (info.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED && Consent.gdprApplies(p)) {
                // A missing string gives "", and every ok() check then fails, so all four types
                // are denied.
                val purposes = p.getString("IABTCF_PurposeConsents", "") ?: ""
                // TCF purpose n is consented when the n-th character is '1'.
                fun ok(purpose: Int) = purposes.length >= purpose && purposes[purpose - 1] == '1'
                // For example, "1100001" grants both storage types and ad user data (purposes 1
                // and 7), but denies personalization because purpose 3 is '0'.
                mapOf(
                    ConsentType.ANALYTICS_STORAGE to (if (ok(1)) granted else denied),
                    ConsentType.AD_STORAGE to (if (ok(1)) granted else denied),
                    ConsentType.AD_USER_DATA to (if (ok(1) && ok(7)) granted else denied),
                    ConsentType.AD_PERSONALIZATION to (if (!ok(3) || !ok(4)) denied else granted),
                )
            } else {
                // Outside that branch every type is granted, except personalization when
                // Consent.usOptedOut reports true.
                ConsentType.entries.associateWith { k ->
                    if (k == ConsentType.AD_PERSONALIZATION && Consent.usOptedOut(p)) denied else granted
                }
            }
        Log.i(
            TAG, "consent mode: " +
                values.entries.joinToString { "${it.key}=${it.value}" }
        )
        analytics.setConsent(values)
        // When this call is the one that turned collection on, consent is set again after
        // collection is enabled. It then runs the queued calls.
        if (collect()) analytics.setConsent(values)
    }

    // Null when the key has neither a fetched nor a default value.
    fun config(key: String): String? {
        val value = remote.getValue(key)
        // A key among start's defaults, even one set to "", comes back as a string rather than
        // null.
        return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) null else value.asString()
    }

    /**
     * Records a handled exception in Crashlytics, preceded by a log line naming where it was
     * caught.
     */
    fun report(where: String, e: Throwable) {
        crash.log("caught in $where")
        crash.recordException(e)
    }
}
