/*
 * Hosts the game in an Android activity and gives it a Platform object that reaches the device's
 * services: Play services, the Firebase hub, notifications, the photo picker, sharing and storage.
 * onCreate reads debug-only launch args, starts the backends, installs Host.platform before
 * initialize starts the game, and then lays a natively drawn cover over the window. The cover
 * stays until the game calls splashShown or a timeout runs out. Platform calls that await a system
 * answer park their callback in permissionAnswer or photoAnswer. onRequestPermissionsResult and
 * onActivityResult invoke that callback once and clear it.
 */
package com.zalrezo

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.backup.BackupManager
import android.content.ComponentCallbacks2
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.opengl.EGL14
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONException

class AndroidLauncher : AndroidApplication() {

    /** Listeners waiting on the notification permission prompt and the photo picker. */
    var permissionAnswer: ((Boolean) -> Unit)? = null
    var photoAnswer: ((ByteArray?) -> Unit)? = null

    /** The launch cover while it shows, and a festival forced by the dev args. */
    var cover: View? = null
    /**
     * Runs on the UI thread, so the game may call it from any thread. Clearing cover before the
     * fade makes a second call do nothing, and coversSplash turns false at once rather than after
     * the 180 ms fade.
     */
    fun coverDone() {
        runOnUiThread {
            val view = cover ?: return@runOnUiThread
            cover = null
            view.animate().alpha(0f).setDuration(180).withEndAction {
                (view.parent as? ViewGroup)?.removeView(view)
            }.start()
        }
    }
    /**
     * Set in onCreate from a --festival= arg before coverStart reads it; null outside debuggable
     * builds.
     */
    private var devFestival: String? = null

    /**
     * Nullable only until onCreate assigns it; onPause and onResume reach it through a safe call.
     */
    private var play: PlayServices? = null

    /** The launch cover — art drawn natively over the window until the game's
     *  splash is up; [coverDone] fades it out again. */
    private fun coverStart() {
        // Splash picks the art; the callback tells it whether an asset exists.
        val art = Splash.art(System.currentTimeMillis(), devFestival) { path ->
            runCatching { assets.open(path).close(); true }.getOrDefault(false)
        }
        // Any asset failure leaves a null bitmap; a missing art picture means no cover at all,
        // while a missing logo only skips the logo.
        val picture = runCatching {
            assets.open(art).use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
        val logo = runCatching {
            assets.open("gfx/logo.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
        if (picture == null) return
        val view = object : View(this) {
            private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            override fun onDraw(c: Canvas) {
                val w = width.toFloat(); val h = height.toFloat()
                // Background fill behind the art.
                c.drawColor(0xFF79C8DF.toInt())
                picture.let {
                    // Cover scaling: the larger ratio makes the art fill both sides. Example: a
                    // 1080×2400 screen with 1000×1000 art gives s = max(1.08, 2.4) = 2.4, so the
                    // art is 2400×2400, its left edge at -660, and it overflows sideways.
                    val s = maxOf(w / it.width, h / it.height)
                    val bw = it.width * s; val bh = it.height * s
                    // Scaled to cover the screen, centred and anchored at the foot.
                    c.drawBitmap(it, null, RectF((w - bw) / 2f, h - bh, (w + bw) / 2f, h), p)
                }
                logo?.let {
                    // Logo centred at the top, its width bounded by both screen sides.
                    val logoW = minOf(0.50f * w, 1.05f * h)
                    val logoH = logoW * it.height / it.width
                    val top = h * 0.015f
                    // logoW is the drawn width here and logoH the height derived from the logo's aspect
                    // ratio.
                    c.drawBitmap(it, null, RectF(w / 2f - logoW / 2f, top, w / 2f + logoW / 2f, top + logoH), p)
                }
            }
        }
        // Added after initialize has set the game's view, so it draws on top of it.
        addContentView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        cover = view
        // Backstop: past this, the cover is lifted even if the game never reports its splash.
        view.postDelayed({ coverDone() }, 20_000)
    }

    /** A stable tag for the device — a salted SHA-256 of its android_id, the first
     *  12 bytes in hex. Empty if it can't be read. */
    fun deviceTag(): String = runCatching {
        // A null id gives an empty tag. The 12 digest bytes become 24 lowercase hex characters,
        // negative bytes included.
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        if (id == null) "" else MessageDigest.getInstance("SHA-256")
            .digest("barnbury:$id".toByteArray()).take(12).joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    /** The player's country code, upper-cased: SIM first, network second, then the
     *  device locale. */
    fun phoneCountry(): String =
        ((getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let {
            // Each source is kept only if it is exactly two letters, so an empty or odd SIM value
            // falls through to the network and then to the locale. The locale country can itself
            // be empty, giving "".
            runCatching { it.simCountryIso }.getOrNull()
                ?.takeIf { c -> c.length == 2 }
                ?: runCatching { it.networkCountryIso }.getOrNull()
                    ?.takeIf { c -> c.length == 2 }
        } ?: Locale.getDefault().country).uppercase()

    /** Downscale the picked image into a 256² square PNG, centre-cropped. */
    @Throws(IOException::class)
    private fun squarePng(uri: Uri): ByteArray {
        with(BitmapFactory.Options()) {
            // The first pass reads only the dimensions into outWidth and outHeight; no pixels are
            // decoded.
            inJustDecodeBounds = true
            contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, this)
            }
            var s = 1
            // Picks the largest power-of-two sample that keeps the short side at 256 or more.
            // Example: 3000×4000 gives s = 8 (3000/16 = 187 is below 256), so the decode is about
            // 375×500 before the crop and scale.
            while (minOf(outWidth, outHeight) / (s * 2) >= 256) s *= 2
            val raw = contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s })
            } ?: throw IllegalStateException("no picture")
            val edge = minOf(raw.width, raw.height)
            // Centre crop to the short edge; the 375×500 example is cropped at y = 62 to 375×375.
            val square = Bitmap.createBitmap(raw, (raw.width - edge) / 2, (raw.height - edge) / 2, edge, edge)
            val scaled = Bitmap.createScaledBitmap(square, 256, 256, true)
            return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
    }

    /** Hand the code of an invite link that opened us to Invites, then clear the
     *  link so it is handled once. */
    private fun inviteLink(intent: Intent?) {
        val data = intent?.data ?: return
        // Only ACTION_VIEW intents count; the invite code is the link's last path segment.
        if (intent.action != Intent.ACTION_VIEW) return
        val code = data.pathSegments.lastOrNull() ?: return
        Log.i("invite", "opened by an invite link: $code")
        // Failures inside Invites are swallowed, and the data is still cleared afterwards.
        runCatching { Invites.incoming(code, "link") }
        intent.data = null
    }

    /** A tap on a reminder carries its kind in the "note" extra: record the open,
     *  then clear the extra. */
    private fun noteOpened(intent: Intent?) {
        val kind = intent?.getStringExtra("note") ?: return
        // Recorded before the event is tracked; removing the extra keeps a later pass over the
        // same intent from counting it twice.
        ReminderReceiver.opened(this)
        runCatching { Track.ev("notification_open", "kind" to kind) }
        intent.removeExtra("note")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_PHOTO) photoAnswer?.let {
            // Cleared before the answer is given, so each pick request is answered once. The
            // success path answers on a new thread, while cancellation answers on the calling
            // thread.
            photoAnswer = null
            val uri = data?.data
            if (resultCode == RESULT_OK && uri != null) {
                // Downscale + crop off the UI thread, then hand back the bytes; any
                // fault becomes a quiet null.
                Thread { it(runCatching { squarePng(uri) }.getOrNull()) }.start()
            } else it(null)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Immersive, no sensors, no MSAA.
        val config = AndroidApplicationConfiguration().apply {
            useImmersiveMode = true; useAccelerometer = false; useCompass = false
            numSamples = 0
        }
        // A debuggable build always gets "--dev" appended to its args. Example: an args extra of
        // "--country=vn --festival=x" yields ["--country=vn", "--festival=x", "--dev"].
        val dev = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Launch args from the intent are read only in a debuggable build.
        val args = if (dev) intent?.getStringExtra("args")?.split(" ")?.filter { it.isNotBlank() }.orEmpty() + "--dev" else emptyList()
        val hub = FirebaseHub(this, dev).apply { start() }
        // Emulator switches are applied before any FirebaseCloud instance is created below.
        args.firstOrNull { it.startsWith("--firestore=") }?.substringAfter("=")
            ?.let { FirebaseCloud.useEmulator(it) }
        args.firstOrNull { it.startsWith("--functions=") }?.substringAfter("=")
            ?.let { FirebaseCloud.useFunctionsEmulator(it) }
        devFestival = args.firstOrNull { it.startsWith("--festival=") }?.substringAfter("=")
        // An explicit --country= arg wins; otherwise the country comes from the SIM, network or
        // locale chain.
        Events.setCountry(args.firstOrNull { it.startsWith("--country=") }?.substringAfter("=")?.uppercase() ?: phoneCountry())
        val cloud = FirebaseCloud(this)
        val play = PlayServices(this)
        this.play = play
        // Consent decisions from Play services are forwarded into the Firebase hub.
        play.onConsent = { hub.applyConsent(it) }
        // Play services start shortly after launch.
        Handler(mainLooper).postDelayed({ play.start() }, 300)
        Host.platform = object : Platform {
            // Read through a getter, so each access fetches the service again.
            private val am: ActivityManager
                get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            override val version: String
                get() = packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
            override val canPickPhoto = true
            // The result is reported through done on the calling thread. RELATIVE_PATH is set only
            // on API 29 and up. Success needs both a new MediaStore row and an output stream that
            // opened.
            override fun savePhoto(png: ByteArray, done: (Boolean) -> Unit) {
                val ok = try {
                    val v = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, "Barnbury_${System.currentTimeMillis()}.png")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Barnbury")
                    }
                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                    uri != null && contentResolver.openOutputStream(uri)?.use { it.write(png) } != null
                } catch (e: Exception) { false }
                done(ok)
            }
            override fun config(key: String) = hub.config(key)
            override fun track(name: String, kv: Map<String, Any>) = hub.track(name, kv)
            override fun userId(id: String) = hub.userId(id)
            override fun userProperty(key: String, value: String) = hub.userProperty(key, value)
            override val interstitialReady get() = play.interstitialReady
            override val adReady get() = play.adReady
            override val privacyOptionsRequired get() = play.privacyOptionsRequired
            override val rewardedBusy get() = play.rewardedBusy
            override fun rewarded(done: (Boolean) -> Unit) = play.rewarded(done)
            /** Only API 33+ needs the runtime POST_NOTIFICATIONS grant; older systems
             *  answer yes straight away. */
            override fun askNotifications(done: (Boolean) -> Unit) {
                // permissionAnswer is answered later by onRequestPermissionsResult. Ads.leaving
                // runs ahead of this and every other hand-off to a system screen or another app
                // below.
                if (Build.VERSION.SDK_INT < 33 ||
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    done(true); return
                }
                permissionAnswer = done
                Ads.leaving()
                runOnUiThread {
                    requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), ASK_NOTIFY)
                }
            }
            // True when the manufacturer, lower-cased, is one of the listed names.
            override val strictBattery get() = Build.MANUFACTURER.lowercase() in
                setOf("oppo", "realme", "oneplus", "xiaomi", "redmi", "poco", "vivo", "iqoo", "huawei", "honor", "meizu", "asus", "tecno", "infinix")
            // Needs both the app-wide notification switch and, on API 33 and up, the runtime
            // grant.
            override val notificationsAllowed get() =
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled() &&
                    (Build.VERSION.SDK_INT < 33 ||
                        checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            override fun openAppSettings() {
                Ads.leaving()
                runCatching {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)))
                }
            }
            // Outside debuggable builds gdpr is always null and reset always false, so only the
            // game's consentGeo reaches Play services.
            override fun startup(consentGeo: Boolean, done: () -> Unit) {
                // Only a debuggable build reads the consent overrides from the launch intent.
                val gdpr = if (dev) intent?.getStringExtra("consentGeo") else null
                val reset = dev && intent?.getBooleanExtra("consentReset", false) == true
                play.startup(done, gdpr, consentGeo, reset)
            }
            override fun showPrivacyOptions(done: () -> Unit) { Ads.leaving(); play.showPrivacyOptions(done) }
            override fun price(productId: String) = play.price(productId)
            override fun purchase(productId: String, done: (Boolean) -> Unit) {
                Ads.leaving()
                play.purchase(productId, done)
            }
            override val lastRewardedShown get() = play.lastShown
            override fun interstitial(done: () -> Unit) = play.interstitial(done)
            override fun loadInterstitial() = play.loadInterstitial()
            override val cloud: CloudBackend get() = cloud
            override fun showAppOpen() { play.showReturnAd() }
            override val country get() = phoneCountry()
            override val coversSplash get() = cover != null
            // A package whose name ends in ".dev" reports no store.
            override val hasStore get() = !packageName.endsWith(".dev")
            override fun priceMicros(productId: String) = play.priceMicros(productId)
            override val sinceBoot get() = android.os.SystemClock.elapsedRealtime()
            override val lowRamDevice get() = am.isLowRamDevice
            override val memoryClassMb get() = am.memoryClass
            override fun remindersIgnored() = ReminderReceiver.ignored(this@AndroidLauncher)
            // Computed on first read and then kept for the life of this Platform object.
            override val deviceTag: String by lazy { this@AndroidLauncher.deviceTag() }
            override val totalRamMb get() =
                (ActivityManager.MemoryInfo().also(am::getMemoryInfo).totalMem / (1024 * 1024)).toInt()
            override val phoneName get() =
                "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
            /** Sets the EGL swap interval on the current display; false when there is
             *  no display or the call fails. */
            override fun frameEvery(frames: Int): Boolean =
                runCatching {
                    // The current display belongs to the calling thread. A thread with no EGL
                    // context gets EGL_NO_DISPLAY and false.
                    val display = EGL14.eglGetCurrentDisplay()
                    display != EGL14.EGL_NO_DISPLAY &&
                        EGL14.eglSwapInterval(display, frames)
                }.getOrDefault(false)
            override fun report(where: String, error: Throwable) {
                hub.report(where, error)
            }
            override fun exit() { runOnUiThread { finish() } }
            // The process exits even when no launch component is found; in that case nothing is
            // relaunched.
            override fun restart() {
                // Ask for a backup of the current state, then relaunch in a fresh process.
                runCatching { BackupManager(this@AndroidLauncher).dataChanged() }
                runOnUiThread {
                    val component = packageManager.getLaunchIntentForPackage(packageName)?.component
                    if (component != null) {
                        // makeRestartActivityTask clears the old task. A debuggable build carries
                        // its args extra over into the new launch.
                        val relaunch = Intent.makeRestartActivityTask(component)
                        if (dev) intent?.getStringExtra("args")?.let { relaunch.putExtra("args", it) }
                        startActivity(relaunch)
                    }
                    Runtime.getRuntime().exit(0)
                }
            }
            override fun rate() {
                Ads.leaving()
                runCatching {
                    // Failure is swallowed when no app handles the market: scheme.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                }
            }
            override fun requestReview(done: () -> Unit) {
                Ads.leaving()
                val manager = ReviewManagerFactory.create(this@AndroidLauncher)
                // done is called in both branches: after the review flow completes, or at once
                // when the request fails.
                manager.requestReviewFlow().addOnCompleteListener { req ->
                    if (req.isSuccessful) {
                        manager.launchReviewFlow(this@AndroidLauncher, req.result).addOnCompleteListener { done() }
                    } else done()
                }
            }
            override fun cancelReminders() {
                ReminderReceiver.cancel(this@AndroidLauncher)
                // An empty plan is handed over alongside cancelling the local reminders.
                PushSync.plan(this@AndroidLauncher, emptyList())
            }
            override fun registerPush(lang: String, subscribed: Boolean) = PushSync.register(this@AndroidLauncher, lang, subscribed)
            @Throws(JSONException::class)
            override fun schedule(notes: List<Note>) {
                ReminderReceiver.schedule(this@AndroidLauncher, notes)
                PushSync.plan(this@AndroidLauncher, notes)
            }
            override fun followNews(subscribed: Boolean, lang: String) {
                PushSync.register(this@AndroidLauncher, lang, subscribed)
                val fcm = FirebaseMessaging.getInstance()
                val langs = listOf("en", "vi")
                // Only the topic for the chosen language is subscribed. With lang "vi" and
                // subscribed, news_vi is joined and news_en left; any other lang, or unsubscribed,
                // leaves both.
                for (l in langs) {
                    if (subscribed && l == lang) fcm.subscribeToTopic("news_$l")
                    else fcm.unsubscribeFromTopic("news_$l")
                }
            }
            override fun share(text: String, done: (Boolean) -> Unit) {
                Ads.leaving()
                runOnUiThread {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text)
                    // done reports whether the chooser could be started, not whether anything was
                    // sent.
                    done(runCatching { startActivity(Intent.createChooser(send, null)) }.isSuccess)
                }
            }
            override fun splashShown() { coverDone() }

            override fun email(to: String, subject: String, body: String, done: (Boolean) -> Unit) {
                Ads.leaving()
                runOnUiThread {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(to)}"))
                        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
                    // With no address, or no app to take the mailto:, fall back to the share sheet.
                    if (to.isNotBlank() && runCatching { startActivity(intent) }.isSuccess) {
                        done(true); return@runOnUiThread
                    }
                    // The fallback text is the subject, a blank line, then the body.
                    share("$subject\n\n$body", done)
                }
            }
            override fun pickPhoto(done: (ByteArray?) -> Unit) {
                // API 33 and up use the system photo picker; older systems use a generic image
                // chooser.
                val pick = if (Build.VERSION.SDK_INT >= 33) Intent(MediaStore.ACTION_PICK_IMAGES)
                    else Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                photoAnswer = done
                Ads.leaving()
                runOnUiThread {
                    // If the picker can't start, the parked answer is cleared and done gets null
                    // at once.
                    runCatching { startActivityForResult(pick, PICK_PHOTO) }.onFailure {
                        photoAnswer = null
                        done(null)
                    }
                }
            }
        }
        // Create the notification channels up front.
        ReminderReceiver.channels(this)
        // The launch intent may come from a reminder tap or an invite link.
        noteOpened(intent)
        inviteLink(intent)
        // Host.platform is set above before this, so the game can use it from its first frame.
        initialize(ZalreZoGame(args), config)
        // Runs after initialize so the cover is added over the game's view.
        coverStart()
    }

    /** A new intent for the running activity: fold its reminder note and invite link in. */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Replaces the activity's intent, so later reads of intent, such as the debug consent
        // extras or restart args, see the newest one.
        setIntent(newIntent)
        noteOpened(newIntent)
        inviteLink(newIntent)
    }

    /**
     * Foreground is switched off before super.onPause and back on only after super.onResume.
     */
    override fun onPause() { PushSync.foreground = false; play?.paused(); super.onPause() }
    override fun onResume() { super.onResume(); PushSync.foreground = true; play?.resumed() }

    /** On low or critical memory warnings, report it unless already under pressure,
     *  and mark the device under pressure for the next minute. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the RUNNING_LOW and RUNNING_CRITICAL levels are handled; every other level returns
        // here.
        if (level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
            level != ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) return
        if (!Device.underPressure)
            runCatching { Track.ev("memory_low", "level" to level, "tier" to Device.name) }
        // Each qualifying warning moves the window to 60 s from now, so repeated warnings keep
        // extending it.
        Device.pressureUntil = System.currentTimeMillis() + 60_000
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        if (code == ASK_NOTIFY) {
            // An empty result array, as with an interrupted request, counts as denied.
            permissionAnswer?.invoke(results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED)
            permissionAnswer = null
        }
    }

    companion object {
        /**
         * Distinct request codes route each result to its own parked callback.
         */
        private const val ASK_NOTIFY = 7
        private const val PICK_PHOTO = 8
    }
}
