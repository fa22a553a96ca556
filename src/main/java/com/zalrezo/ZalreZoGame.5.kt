package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.Actor

// The game's main application class.
class ZalreZoGame : ApplicationAdapter() {

    lateinit var a: Assets
    private lateinit var batch: SpriteBatch
    lateinit var home: Farm
        private set
    lateinit var farm: Farm

    val endgame: Boolean by lazy { Economy.isVariant("endgame") }
    lateinit var view: WorldView
    val store: SaveStore by lazy { SaveStore(this) }
    lateinit var hud: Hud
    val rating: Rating by lazy { Rating(this) }
    lateinit var tutorial: Tutorial

    // ambient is the state of the farm on screen: a visit swaps in the visited
    // town's, and homeAmbient keeps the home one for goHome() to restore.
    lateinit var ctl: Controller
    lateinit var ambient: Ambient
    private lateinit var homeAmbient: Ambient
    val prefs: Preferences by lazy { Gdx.app.getPreferences("zalrezo") }
    private var splash: Splash? = null

    /** The composited-world renderer; null if it could not be created. */
    private var worldBatch: WorldBatch? = null
    var lowPower = false
    var halloweenPopped = false
    var visiting = false
    private var visitEntry: ContestEntry? = null
    private var visitRef: TownRef? = null
    private var barActors: List<Actor> = emptyList()

    override fun create() {
        // Catch fatal crashes, handing the previous handler along so it can be chained.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            onUncaughtCrash(this, previous, thread, e)
        }

        // Report the crash left by the previous session, if any.
        reportLastCrash()

        // Resume the game clock from the anchors saved last session.
        Clock.resume(
            prefs.getLong("clockMoved", 0L),
            prefs.getLong("clockWall", 0L),
            prefs.getLong("clockBoot", 0L)
        )
        markClock()

        val atlasArg = arg("atlas")
        if (atlasArg != null) {
            // Only "astc" selects the compressed atlas; any other value forces the plain one.
            Assets.atlasDir = if (atlasArg == "astc") "atlas#tcf_astc" else "atlas"
        } else if (Gdx.files.internal("atlas#tcf_astc/game.atlas").exists() &&
            Gdx.graphics.supportsExtension("GL_KHR_texture_compression_astc_ldr")) {
            // The ASTC atlas is picked only when it is packaged and the GPU supports the
            // extension; otherwise atlasDir keeps its default.
            Assets.atlasDir = "atlas#tcf_astc"
        }

        // Tier override: high, mid or low; anything else, or no override,
        // falls back to the auto-detected tier.
        when (arg("tier")) {
            "high" -> Device.decide(false, 512)
            "mid" -> Device.decide(false, 200)
            "low" -> Device.decide(true, 0)
            else -> Device.decide(Host.platform.lowRamDevice,
                Host.platform.memoryClassMb, Host.platform.totalRamMb)
        }
        // A "lang" argument wins over the saved preference; with neither, null is passed.
        I18n.start(arg("lang") ?: prefs.getString("lang", null))
        arg("invite")?.let { Invites.incoming(it, "install") }
        arg("price")?.let { Store.setDevPrice(it) }
        Sfx.on = prefs.getBoolean("sound", true)
        // Every launch counts as a session.
        prefs.putInteger("sessions", prefs.getInteger("sessions", 0) + 1)
        // Flushed right away so the session count persists even if the app dies before a later
        // save.
        prefs.flush()
        lowPower = prefs.getBoolean("lowPower", false)
        // A new session cancels pending reminders; a failure here is ignored.
        runCatching { Host.platform.cancelReminders() }
        Music.on = prefs.getBoolean("music", true)
        Sky.forget()

        batch = SpriteBatch()
        // Country from the "country" argument unless blank; otherwise the
        // platform's, or empty if that read fails.
        val country = arg("country")?.uppercase()?.takeIf { !it.isBlank() }
            ?: runCatching { Host.platform.country }.getOrDefault("")
        Events.setCountry(country)
        // "1.0" is used when the platform version can't be read.
        val version = runCatching { Host.platform.version }.getOrDefault("1.0")
        val platformSplash = !Host.platform.coversSplash
        splash = Splash(version, platformSplash, Splash.art(System.currentTimeMillis(), arg("festival")))

        // worldBatch stays null when the world batch can't be created
        worldBatch = try {
            WorldBatch()
        } catch (e: Exception) {
            Gdx.app.error("render", "world batch unavailable", e)
            null
        }

        Host.platform.startup(true) { score ->
            rating.fromPlatform(score)
        }
    }

    /** Delete the player's cloud account and pass the outcome to [onDone]. */
    fun deleteAccount(onDone: (Boolean) -> Unit) {
        Cloud.deleteAccount { ok -> onDone(ok) }
    }

    override fun dispose() {
        splash?.dispose(); worldBatch?.dispose()
        Sky.dispose()
        // Not booted yet: free the sprite batch and stop there.
        if (!booted) { batch.dispose(); return }
        // Save runs before the HUD stage, batch and assets below are disposed.
        save()
        hud.stage.dispose()
        batch.dispose()
        a.dispose()
        Sfx.dispose()
        Music.dispose()
    }

    /** Leave a visited town and show the home farm again. */
    fun goHome() {
        hud.panels.close(true)
        Social.flushAssists(home)
        // A visit entered from a contest entry reopens the contest once home.
        val contestBack = visitEntry != null
        // Visit state is cleared before the farm swap, so the view no longer shows the help icon
        // or handler afterwards.
        visitEntry = null; visitRef = null; view.helpIcon = null; view.onHelp = null; visiting = false
        barActors.forEach { it.remove() }
        // The home farm and the saved homeAmbient come back, and the view becomes editable again.
        farm = home; ambient = homeAmbient; view.farm = farm; view.ambient = ambient; view.readOnly = false; view.focus(36f, 34f); hud.refreshHud()
        if (contestBack) hud.panels.openContest()
    }

    /** Is [t] a friend's town? A town with a uid is checked against Social's
     *  friends; one without is matched by its key against the home farm's
     *  friends list. */
    fun isFriendTown(t: TownRef): Boolean = t.uid?.let { Social.isFriend(it) }
        ?: home.friends.list().any { it.key == t.key }

    /** A friend's town or a club mate's. */
    fun isMateTown(t: TownRef): Boolean = isFriendTown(t) || t.uid?.let { Social.isClubMate(it) } == true

    /**
     * Lend a hand with [p] in the town being visited, through the home farm's
     * hands ledger.
     */
    fun lendHand(p: Placed) {
        val t = visitRef ?: return
        // Hands are lent only while a visit is open.
        if (!visiting) return
        val now = Clock.now()
        val hands = home.friends.hands
        // The offer is checked before the mate check, so the friends-only toast appears only for a
        // placement that has something to lend.
        val job = hands.offer(p, now) ?: return // nothing to lend here
        if (!isMateTown(t)) { hud.toast(I18n.get("fr.hands_friends_only")); return }
        if (hands.helped(t.key, p, now)) return    // already helped with this one
        // A town with no hands left gets an error sound and toast; an earlier duplicate help
        // returns silently.
        if (hands.left(t.key, now) <= 0) { Sfx.error(); hud.toast(I18n.f("fr.hands_none", t.name)); return }

        // A null result means nothing was lent, so no reward or sound follows.
        val (coins, xp) = hands.lend(t, farm, p, now) ?: return
        // Centre of the footprint, e.g. x=10, y=4, w=2, d=3 gives (11, 5.5).
        val d = p.def; val sc = view.screen(p.x + d.w / 2f, p.y + d.d / 2f, 60f)
        hud.rewardFx(sc.x, sc.y, emptyMap(), coins, xp)
        // The hand still counts when lent for no coins; the toast tells the player it went unpaid.
        if (coins == 0) hud.toast(I18n.get("fr.hands_unpaid"))
        when (job) {
            "pick", "harvest", "collect" -> Sfx.pop()
            else -> Sfx.select()
        }
        Track.ev("assist_given", "kind" to job, "real" to (t.uid != null))
        // The last hand for this town is used up.
        if (hands.left(t.key, now) == 0) {
            hud.toast(I18n.f("fr.hands_done", t.name))
            Sfx.quest()
            Social.flushAssists(home)
        }
        refreshVisitBar()
    }
}
