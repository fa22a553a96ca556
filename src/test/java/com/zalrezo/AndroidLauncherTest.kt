/*
 * Starts AndroidLauncher under Robolectric and checks, through Host.platform, each service it
 * hands the game: billing, ads, consent, reminders, push, intents, invites, remote config, reports
 * and memory warnings. Each test first calls launch, and idle then moves the paused main looper
 * forward so the launcher's posted work and callbacks run. Work posted to libGDX's runnables queue
 * is run by hand with gameThread, since no render loop runs here. Callbacks are caught in local
 * variables and checked after idling, and reset undoes the shared static settings that tests
 * change.
 */
package com.zalrezo

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import com.android.billingclient.api.storePays
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.utils.GdxNativesLoader
import com.badlogic.gdx.utils.SharedLibraryLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Permission
import javax.imageio.ImageIO
import java.time.Duration

/** The device's EGL answer: OpenGL ES 2.0 is there (the GL surface never draws under Robolectric). */
@Implements(AndroidGraphics::class)
class ShadowAndroidGraphics {
    /**
     * Answering true lets AndroidGraphics go on as it would on a device with OpenGL ES 2.0.
     */
    @Implementation protected fun checkGL20() = true
}

/** The device's photo gallery, which numbers the images inserted. */
class Gallery : ContentProvider() {
    private var count = 0
    override fun onCreate() = true
    /**
     * Numbers each insert from 1, so the first image saved comes back as the collection URI with
     * /1 appended: the URI whose output stream the photo test registers beforehand.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++count}")
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** AndroidLauncher started under Robolectric, as the device starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAndroidGraphics::class], instrumentedPackages = ["com.badlogic.gdx.backends.android"])
class AndroidLauncherTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Read on each use rather than stored, so after a second launch it is whatever Host.platform
     * holds at that moment.
     */
    private val p get() = Host.platform

    /**
     * The dev flag marks the application debuggable before the activity is built. setClassName
     * points any given intent, such as a VIEW link, at AndroidLauncher, and setup takes the
     * activity through create, start and resume.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN), dev: Boolean = false): ActivityController<AndroidLauncher> {
        if (dev) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Android's native loading is switched off, and the gdx library for the host JVM is loaded
        // through SharedLibraryLoader instead.
        GdxNativesLoader.disableNativesLoading = true
        SharedLibraryLoader().load("gdx")
        return Robolectric.buildActivity(AndroidLauncher::class.java, intent.setClassName(app, AndroidLauncher::class.java.name)).setup()
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; with 0, only
     * what is already due runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs what was posted to the game thread (libGDX's render loop does not run here). */
    private fun gameThread() {
        val queue = (Gdx.app as AndroidApplication).runnables
        // The queue is copied and emptied under its lock, then run outside it. Work that posts
        // more runnables therefore does not change the list being iterated; that new work waits
        // for the next call.
        val now = synchronized(queue) { queue.toList().also { queue.clear() } }
        now.forEach { it.run() }
    }

    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }

    /**
     * Takes the next started intent off the shadow's list, so each call consumes one, and calls
     * must follow the order in which the intents were started.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    /**
     * Tests set these statics; clearing them after each one leaves the store unpaid, no delivery
     * hook, and no config template or referrer.
     */
    @After fun reset() {
        storePays(false)
        Host.onDeliver = null
        System.clearProperty("remoteconfig.template")
        System.clearProperty("install.referrer")
    }

    @Test fun theActivityStartsHandsItsPlatformAndGivesTheGameToLibgdx() {
        val a = launch().get()
        assertSame(a, Gdx.app)
        assertTrue(Gdx.app.applicationListener is ZalreZoGame)
        assertTrue(p.coversSplash)
        assertTrue(Gdx.files.internal("data/content.json").exists())
        assertTrue(p.hasStore)
        assertNotNull(p.cloud)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(listOf("farm", "friends", "gifts", "orders"), nm.notificationChannels.map { it.id }.sorted())
    }

    @Test fun aPurchaseRunsTheBillingFlowAndEndsUnpaidWhileAPaidOneReachesTheGame() {
        launch()
        idle(1_000)
        var paid: Boolean? = null
        p.purchase(Store.BUILDER) { paid = it }
        idle(1_000)
        // While the store is not paying, the flow ends and the callback gets false.
        assertEquals(false, paid)
        assertTrue("billing flow for ${Store.BUILDER}" in log("BillingClient"))
        storePays(true)
        val got = ArrayList<String>()
        Host.onDeliver = { id, _ -> got += id }
        p.purchase(Store.BUILDER) {}
        idle(1_000)
        // The delivered ids are checked only after gameThread has run the work the launcher posted
        // for the game.
        gameThread()
        assertEquals(listOf(Store.BUILDER), got)
    }

    @Test fun theAppOpenAdCoversTheStartAndARewardedAdEarnsItsReward() {
        launch()
        var started = false
        p.startup(true) { started = true }
        idle(1_000)
        assertTrue(started)
        assertTrue("AppOpenAd" in log("Ads"))
        var earned: Boolean? = null
        p.rewarded { earned = it }
        idle(1_000)
        assertEquals(true, earned)
        assertTrue(p.lastRewardedShown)
    }

    @Test fun theConsentFormAndThePrivacyOptionsSetTheConsentMode() {
        // Launched debuggable with consentGeo eu, the start shows the consent form as an
        // AlertDialog. idle lets it show before its button is clicked, and the idle after the
        // click runs the start callback.
        launch(Intent().putExtra("consentGeo", "eu"), dev = true)
        var started = false
        p.startup(false) { started = true }
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(started)
        // The negative button denied consent, logged as ANALYTICS_STORAGE=DENIED; the positive
        // button in the privacy options later grants it.
        assertTrue("ANALYTICS_STORAGE=DENIED" in log("firebase"))
        assertTrue(p.privacyOptionsRequired)
        var changed = false
        p.showPrivacyOptions { changed = true }
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(changed)
        assertTrue("ANALYTICS_STORAGE=GRANTED" in log("firebase"))
    }

    @Test fun aReminderIsScheduledFiresAndItsTapOpensTheGameWithItsNote() {
        val c = launch()
        p.schedule(listOf(Note(100, System.currentTimeMillis() + 3_600_000L, "Crops", "Ripe", "farm")))
        // One note an hour ahead; its alarm's PendingIntent is sent at once instead of waiting for
        // the hour.
        shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single().operation!!.send()
        idle()
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        // After the reminder fires, ignored counts 1. Delivering its tap through newIntent brings
        // the count back to 0 and leaves no note extra on the activity's intent.
        assertEquals(1, ReminderReceiver.ignored(app))
        c.newIntent(tap)
        assertEquals(0, ReminderReceiver.ignored(app))
        assertEquals(null, c.get().intent.getStringExtra("note"))
    }

    @Test fun pushMessagesAreShownOrHandedToTheGameAndPushSettingsReachTheirTopics() {
        val c = launch()
        fun push(vararg kv: Pair<String, String>) {
            val i = Intent("com.google.firebase.MESSAGING_EVENT")
            kv.forEach { (k, v) -> i.putExtra(k, v) }
            Robolectric.buildService(PushService::class.java, i).create().startCommand(0, 1)
        }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        push("type" to "note", "id" to "7", "t" to "Orders", "b" to "The boat is back", "k" to "orders", "at" to "5")
        // A note push is shown on the channel named by k, under the notification id given by id
        // (7).
        assertEquals("orders", nm.getNotification(7).channelId)
        gameThread()
        push("type" to "social", "kind" to "gave", "name" to "Ann", "n" to "2", "at" to "9")
        // The queue was emptied just before, so while resumed this social push went to the game as
        // exactly one posted runnable.
        assertEquals(1, (Gdx.app as AndroidApplication).runnables.size)
        c.pause()
        push("type" to "social", "kind" to "gave", "name" to "Ann", "n" to "2", "at" to "10")
        // After pause, the same push is shown instead. Only one friends notification exists, so
        // the push received while resumed posted none.
        assertEquals(listOf("friends"), nm.allNotifications.filter { it.channelId != "orders" }.map { it.channelId })
        var allowed: Boolean? = null
        p.askNotifications { allowed = it }
        val asked = shadowOf(c.get()).lastRequestedPermission
        // The permission answer is fed back by hand, with the request code the launcher used.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, allowed)
        p.followNews(true, "vi")
        // Following news in vi subscribes to the topic news_vi and stores the language in the push
        // preferences.
        assertTrue("subscribed to news_vi" in log("FirebaseMessaging"))
        assertEquals("vi", app.getSharedPreferences("push", 0).getString("lang", null))
    }

    @Test fun shareMailPhotosRateReviewSettingsAndRestartStartTheirIntents() {
        val c = launch()
        val a = c.get()
        p.share("Come and farm") {}
        assertEquals(Intent.ACTION_SEND, started(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        p.email("help@farm.test", "Help", "Text") {}
        assertEquals("mailto:help%40farm.test", started(a).dataString)
        var photo: ByteArray? = null
        p.pickPhoto { photo = it }
        val pick = started(a)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
        val uri = Uri.parse("content://photos/1")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        val until = System.currentTimeMillis() + 5_000
        // The photo callback may come later, so this polls every 20 ms for at most 5 s before
        // checking.
        while (photo == null && System.currentTimeMillis() < until) Thread.sleep(20)
        assertNotNull(photo)
        // Gallery is registered for MediaStore's authority so the insert returns .../1, whose
        // output stream is captured. savePhoto calls back before returning and must write the PNG
        // bytes unchanged.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val image = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image)
        var saved: Boolean? = null
        p.savePhoto(png) { saved = it }
        assertEquals(true, saved)
        assertTrue(png.contentEquals(image.toByteArray()))
        p.rate()
        assertEquals("market://details?id=com.zalrezo", started(a).dataString)
        var reviewed = false
        p.requestReview { reviewed = true }
        assertTrue(reviewed)
        p.openAppSettings()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(a).action)
        // The restart ends the process: here the exit is refused, after the relaunch has started.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try { p.restart() } catch (_: SecurityException) {} finally { System.setSecurityManager(null) }
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started(a).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test fun anInviteLinkAndAnInstallReferrerReachInvites() {
        // The property is set before launch, so the launcher reads it at start; its utm_campaign
        // comes back as the code, with source install.
        System.setProperty("install.referrer", "utm_source=invite&utm_campaign=WXYZ23")
        launch()
        assertEquals("WXYZ23" to "install", Invites.take())
        // A second launch with a VIEW link: the last path segment is the code, with source link.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/i/ABCD23")))
        assertEquals("ABCD23" to "link", Invites.take())
    }

    @Test fun remoteConfigReachesRemoteAndReportsAndMemoryWarningsGoOut() {
        // A remote config template with one key; its path reaches the launcher through the
        // remoteconfig.template property, read at launch.
        val template = File.createTempFile("remote", ".json").apply { writeText("""{"app_open_resume_minutes": 30}"""); deleteOnExit() }
        System.setProperty("remoteconfig.template", template.path)
        val c = launch()
        idle()
        gameThread()
        // 30 minutes is 1_800_000 ms, applied once idle and the game queue have run.
        assertEquals(30 * 60_000L, Ads.RESUME_AWAY_MS)
        p.track("level_up", mapOf("level" to 3))
        p.startup(false) {}
        idle()
        assertTrue("event level_up {level=3}" in log("FA"))
        p.report("save", IllegalStateException("disk full"))
        assertEquals("disk full", ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable.message)
        c.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(Device.underPressure)
    }
}
