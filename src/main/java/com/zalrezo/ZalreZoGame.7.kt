/*
 * Holds the game's active farm, the home farm, the world view, the HUD and the town's ambient
 * life, and switches between the home town and towns being visited. The visiting flag and whether
 * home and farm are the same object decide whether the view is read-only, whether the player must
 * be sent home first, and whether save writes anything. restoreTown swaps in a new home farm,
 * stores it at once and rebuilds the ambient life around it. resume wakes assets and refreshes
 * social and tracking state once booted. Helpers such as the rating, director, save store and
 * endgame are created lazily with this game passed in.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Timer
import diag.ErrorLog

/**
 * App root. Owns the active farm, the view, the HUD and the ambient life of the town.
 */
class ZalreZoGame(private val args: List<String> = emptyList()) : ApplicationAdapter() {

    lateinit var a: Assets
    lateinit var ambient: Ambient
    lateinit var ctl: Controller
    lateinit var farm: Farm
    /**
     * When true, save writes nothing.
     */
    private var forgotten = false
    private var freshTown = false
    var halloweenPopped = false
    lateinit var home: Farm
        private set
    private lateinit var homeAmbient: Ambient
    lateinit var hud: Hud
    var lowPower = false
    private var photoFrames = 0
    lateinit var tutorial: Tutorial
    lateinit var view: WorldView
    /**
     * Set only when the contest town load in visitEntry calls back.
     */
    private var visitEntry: ContestEntry? = null
    var visiting = false

    private val rating by lazy { Rating(this) }
    /**
     * Caches argument lookups, with NO_ARG standing for a name that was looked up and not found.
     */
    private val argMemo = HashMap<String, String>()

    // Marker for "argument looked up and not present".
    private val NO_ARG = "\u0000"

    val prefs: Preferences by lazy { Gdx.app.getPreferences("com.zalrezo.save") }
    private var fadeOut = -1f

    // Steps run one by one while the boot screen is up.
    private val bootSteps = listOf<() -> Unit>(
        { Fonts.ensureReady() },
        { a.loadOne() },
        { a.reloadFonts() },
        { rebuildUi() },
    )
    private var barActors: List<Actor> = emptyList()
    private val thanks = ArrayList<Thanks>()
    private var paceEvery = 1
    private val paceFrames = FloatArray(240)
    private val director by lazy { Director(this) }
    val store: SaveStore by lazy { SaveStore(this) }
    private val endgame by lazy { Endgame(this) }

    override fun resize(width: Int, height: Int) {
        // A zero size is ignored. Before boot, view and hud may not be initialised yet.
        if (width != 0 && height != 0 && booted) {
            view.resize(width, height)
            view.clamp()
            hud.resize(width, height)
        }
    }

    fun restoreTown(f: Farm) {
        // Any visited town is left first, so the restored farm does not replace a town that is
        // only being viewed.
        if (visiting) {
            goHome()
        }
        hud.panels.close(true)
        Clock.adopt(f)
        home = f
        farm = f
        // flush = true writes the restored town out immediately rather than waiting for a later
        // save.
        store.store(f, flush = true)
        val ambient = Ambient(f)
        ambient.populate()
        homeAmbient = ambient
        this.ambient = ambient
        view.farm = f
        view.ambient = this.ambient
        view.readOnly = false
        view.focus(36f, 34f)
        Social.attach(f)
        freshTown = false
        hud.refreshHud()
        hud.toast(I18n.f("cloud.restored", f.level))
    }

    override fun resume() {
        if (this::a.isInitialized) {
            a.wake()
        }
        memDump("resume")
        try {
            Host.platform.cancelReminders()
        } catch (e: Throwable) {
            ErrorLog.record(e)
        }
        Remote.apply()
        if (this::farm.isInitialized) {
            farm.rebaseXp()
        }
        if (booted) {
            Social.loadRequests(true)
        }
        if (booted) {
            Track.sessionStart(home)
        }
        // Copies the booted state into a local before it is handed to Ads.onReturn.
        val booted = booted
        val ads = Ads
        if (ads.onReturn(System.currentTimeMillis(), booted)) {
            val leaves = ads.leaves
            // The leaves value is read now but shown 0.6 seconds later on the Timer thread.
            Timer.schedule(object : Timer.Task() {
                override fun run() {
                    Ads.showLeaves(leaves)
                }
            }, 0.6f)
        }
    }

    fun save(flush: Boolean) {
        // Only the home farm is written. The save is skipped if any of shot, record, load,
        // showcase or fresh is given, or while visiting with home being the same object as farm.
        if (booted && !forgotten && arg("shot") == null && arg("record") == null && arg("load") == null
            && arg("showcase") == null && arg("fresh") == null && (!visiting || home !== farm)
        ) {
            store.store(home, flush = flush)
        }
    }

    fun switchLanguage(code: String) {
        // Choosing the current language returns early, so the UI is not rebuilt.
        if (code == I18n.lang) {
            return
        }
        I18n.load(code)
        prefs.putString("lang", code)
        prefs.flush()
        Track.prop("lang", code)
        Track.ev("language_set", "lang" to code)
        if (prefs.getBoolean("notify", true)) {
            if (Host.platform.notificationsAllowed) {
                Host.platform.followNews(true, code)
            }
        }
        // The old stage is disposed before the fonts are reloaded and the UI is rebuilt. The
        // resize after that gives the new HUD the current screen size.
        hud.stage.dispose()
        a.reloadFonts()
        rebuildUi()
        resize(Gdx.graphics.width, Gdx.graphics.height)
        hud.panels.openSettings()
    }

    fun takePhoto() {
        // A two-frame counter, reset on each call.
        photoFrames = 2
        Sfx.click()
    }

    fun today(): Long = Market.localDay(Clock.now())

    fun visit(t: TownRef) {
        // A town with a uid is loaded through Social and shown in the callback. Any other town is
        // generated from its level, seed and style.
        if (t.uid != null) {
            Social.loadTown(t.uid) { town -> showTown(t, town) }
            return
        }
        showTown(t, NpcTown.generate(t.level, t.seed, t.style))
    }

    fun visitEntry(e: ContestEntry, round: Int) {
        Contest.loadTown(round, e.uid) { visitEntry = e }
    }

    companion object {
        /**
         * Names 13 preference keys covering language, audio, power mode, notifications, clock and
         * rating prompts.
         */
        val PHONE_PREFS: Set<String> = setOf(
            "lang", "sound", "music", "lowPower",
            "notify", "askedNotify", "notifyAsks", "notifyAskedAt", "clockMoved", "clockWall", "clockBoot", "rateAsks",
            "rateLast"
        )
    }
}
