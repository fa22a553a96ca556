/*
 * Runs the game's whole lifecycle on libGDX's ApplicationAdapter. create() sets up the clock,
 * device tier, language, splash and world batch. render() then shows the splash and runs the boot
 * steps one per frame until the town, assets and UI exist; after that each frame updates, draws
 * and paces the game. The player's own farm lives in home and is the only one ever saved, while
 * farm, ambient and the view switch to a read-only visited town in showTown and back in goHome.
 * Launch arguments read through arg() drive developer and capture modes, several of which turn off
 * saving and cloud sync, and online features reach back into the HUD through callbacks set on
 * Cloud, Social and Host.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.KTXTextureData
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.BufferUtils
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.Timer
import diag.ErrorLog
import errors.ErrorLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.zip.Deflater
import kotlin.math.max
import kotlin.math.min

/**
 * App root. Owns the active farm, the view, the HUD and the ambient life of the town.
 */
class ZalreZoGame(private val args: List<String> = emptyList()) : ApplicationAdapter() {
    /**
     * Assigned in the second boot step, so nothing may use it before that step has run; resume()
     * and dispose() guard on this.
     */
    lateinit var a: Assets
    /**
     * Created in create() and freed in dispose(); it also draws the world whenever worldBatch
     * could not be created.
     */
    private lateinit var batch: SpriteBatch
    /**
     * Replaced by each rebuildUi(), including after a language switch; code that can run before
     * the last boot step checks isInitialized first.
     */
    lateinit var hud: Hud
    /**
     * The farm on screen. It is the same object as home except while a visit is open, when it is
     * the visited town.
     */
    lateinit var farm: Farm
    /**
     * The player's own farm and the only one save() writes; it is assigned only in bootTown and
     * restoreTown.
     */
    lateinit var home: Farm
        private set
    lateinit var view: WorldView
    /**
     * True from showTown until goHome. It decides what save(), back() and tick() do, and blocks
     * the friend prompts.
     */
    var visiting = false
    /**
     * The town being visited; lendHand and refreshVisitBar return early while it is null.
     */
    private var visitRef: TownRef? = null
    /**
     * Set only for visits opened from a contest entry; it adds the vote button to the visit bar
     * and makes goHome reopen the contest.
     */
    private var visitEntry: ContestEntry? = null
    lateinit var ctl: Controller
    lateinit var tutorial: Tutorial
    /**
     * Built on first use from the same preferences as prefs, so the rating state is stored with
     * the player's data.
     */
    val rating: Rating by lazy { Rating(prefs) }
    /**
     * Opened lazily on first access, which already happens in create() through the crash handler
     * and the clock anchors.
     */
    val prefs: Preferences by lazy { Gdx.app.getPreferences("zalrezo") }
    /**
     * Countdown set by takePhoto and decremented once per rendered frame; the photo is taken when
     * it reaches zero.
     */
    private var photoFrames = 0

    /**
     * Null when WorldBatch construction threw in create(); world then falls back to batch.
     */
    private var worldBatch: WorldBatch? = null
    // ambient is the state of the farm on screen: a visit swaps in the visited
    // town's, and homeAmbient keeps the home one for goHome() to restore.
    lateinit var ambient: Ambient
    private lateinit var homeAmbient: Ambient

    /**
     * Set in create(); render() disposes and clears it on the first frame after boot, which is
     * also when the start-of-session sales are offered.
     */
    private var splash: Splash? = null
    /**
     * Counts splash frames only in --ui=splash mode, to time its screenshot.
     */
    private var splashFrames = 0
    /**
     * Accumulates every bootFrame dt and is never reset, so the cover hold, the boot step delay
     * and MIN_SPLASH are all measured from the first splash frame.
     */
    private var splashTime = 0f
    /**
     * Index of the next entry of bootSteps to run; booted is true once it equals the number of
     * steps.
     */
    private var bootStep = 0
    /**
     * Actors of the visit bar; refreshVisitBar and friendButton replace only the first one, and
     * goHome removes them all.
     */
    private var barActors: List<Actor> = emptyList()
    /**
     * Thank-you packages queued by Social.onThanks between ticks; friendNews hands them to a panel
     * as one batch and empties the list.
     */
    private val thanks = ArrayList<Thanks>()
    /**
     * Caches each arg() lookup, including misses, so the argument list is scanned at most once per
     * name.
     */
    private val argMemo = HashMap<String, String>()
    /**
     * Stored in argMemo for a name with no matching argument, so a miss is cached as well; arg()
     * turns it back into null.
     */
    private val NO_ARG = "\u0000"
    /**
     * Set when bootTown starts a new game and cleared by restoreTown; googleAsks shows its
     * one-time door only while it is set.
     */
    private var freshTown = false
    /**
     * Set by forgetPlayer; from then on save() writes nothing for the rest of the run.
     */
    private var forgotten = false
    /**
     * Loaded from prefs in create(); when set, pace() asks for every second frame.
     */
    var lowPower = false
    private var wasRaining = false
    /**
     * Adds frame time until it reaches one second, then tick() runs and it restarts at zero.
     */
    private var tickTimer = 0f
    /**
     * Adds frame time until SAVE_EVERY seconds, then render() autosaves and restarts it.
     */
    private var saveTimer = 0f
    /**
     * Seconds of play after boot; googleAsks waits on it before any prompt.
     */
    private var playTime = 0f
    private var fadeOut = 0f
    private var driftT = 0f
    private var frames = 0
    /**
     * Time of the last handled Back or Esc, to throttle repeats in keys.
     */
    private var lastBack = 0L
    /**
     * Wall time of the previous paced frame, used only when pace() sleeps to hold about 30 fps.
     */
    private var lastFrame = 0L
    private var startupAt = 0L

    /**
     * Run in this order, one entry per frame, by bootFrame. Each step relies on the one before it:
     * content and the map are parsed first, then the assets are scaled and loaded, bootTown needs
     * both (its vehicle art check reads the assets), and bootUi needs the farm and the view that
     * bootTown created.
     */
    private val bootSteps: List<() -> Unit> = listOf(
        {
            Content.load(Gdx.files.internal("data/content.json").readString("UTF-8"))
            WorldMap.load(Gdx.files.internal("data/map.json").readString("UTF-8"))
        },
        {
            // The UI scale is the smaller of the two ratios to 1280×720, never below 1. At
            // 1920×1080 it is min(1.5, 1.5) = 1.5; at 1024×600 it is min(0.8, 0.83) = 0.8, raised
            // to 1.
            a = Assets(max(1f, min(Gdx.graphics.backBufferWidth / 1280f, Gdx.graphics.backBufferHeight / 720f)))
        },
        { a.loadOne() },
        {
            bootTown()
        },
        {
            bootUi()
            // Cloud sync stays off for scripted, fresh and endgame runs.
            if (arg("shot") == null && arg("load") == null && arg("showcase") == null
                && arg("fresh") == null && !endgame
            ) {
                startCloud()
            }
        },
    )

    /**
     * The last 60 frame times in milliseconds, filled once by pace() to decide whether the device
     * should drop to 30 fps.
     */
    private var paceFrames = FloatArray(60)
    /**
     * 1 for every frame, 2 for every second frame; a negative value means the platform refused
     * that interval.
     */
    private var paceEvery = 1
    private var paceN = 0
    /**
     * Once set, sampling never happens again in this run, whatever the result was.
     */
    private var paceDecided = false
    /**
     * Seconds of eligible frames counted before sampling starts; frames spent in the splash,
     * before boot or under a modal are not counted.
     */
    private var paceSkip = 0f
    /**
     * Splash frames drawn so far; the cover is released only after at least 10 of them.
     */
    private var drawnFrames = 0
    /**
     * Ensures Host.platform.splashShown is called at most once.
     */
    private var coverGone = false

    var halloweenPopped = false

    /** Draws the splash and runs at most one boot step per frame. */
    private fun bootFrame(dt: Float) {
        // dt is already capped at 0.1 s by render(), so one long frame adds at most that much to
        // the splash clock.
        splashTime += dt
        val splash = splash!!
        val bootStep = bootStep
        // The label key follows the step about to run, "loading.0" to "loading.4", and
        // "loading.done" once all five have run.
        val label = I18n.get(if (bootStep < bootSteps.size) "loading.$bootStep" else "loading.done")
        // Progress is the share of steps already run: after two of the five steps the bar stands
        // at 0.4.
        splash.draw(batch, dt, bootStep.toFloat() / bootSteps.size, label)
        drawnFrames++
        if (!coverGone && drawnFrames >= 10 && splashTime >= COVER_HOLD) {
            coverGone = true
            // A failure here is reported and swallowed, so booting goes on.
            try {
                Host.platform.splashShown()
            } catch (e: Throwable) {
                ErrorLogger.report(e)
            }
        }
        // Screenshot mode for the splash itself: it shoots on the splash frame given by --delay,
        // 150 by default.
        if (arg("ui") == "splash") {
            splashFrames++
            val delay = arg("delay")?.toIntOrNull() ?: 150
            if (splashFrames == delay) {
                arg("shot")?.let { shot(it) }
            }
        }
        // The first step waits 0.05 s when the game draws its own splash and the cover is still
        // up, otherwise 0.6 s. As splashTime is never reset, every later step then runs on the
        // very next frame.
        if (bootStep < bootSteps.size
            && splashTime > (if (!Host.platform.coversSplash && !coverGone) 0.05f else 0.6f)
        ) {
            // Only one step runs per frame, so the splash is redrawn with updated progress between
            // slow steps.
            bootSteps[bootStep]()
            this.bootStep++
            if (booted) {
                resize(Gdx.graphics.width, Gdx.graphics.height)
            }
        }
    }

    private fun bootTown() {
        // One timestamp taken up front is used for building, placing and ticking the farm below.
        val realNow = Clock.now()
        // --fresh ignores any save, --load reads a save file from an absolute path (a read or
        // parse failure gives null), and otherwise the save store is read.
        val loaded = when {
            arg("fresh") != null -> null
            arg("load") != null -> runCatching { Save.read(Gdx.files.absolute(arg("load")!!).readString("UTF-8")) }.getOrNull()
            else -> store.load()
        }
        // An endgame run with no save, or with --endgame=new, builds the test town and stores it
        // at once, replacing what was there; no save otherwise starts a new game and the tutorial.
        farm = when {
            // The town level is clamped to 10..100 and defaults to EndgameTown.LEVEL. The forced store
            // overwrites whatever save was there.
            endgame && (loaded == null || arg("endgame") == "new") ->
                EndgameTown.build(realNow, level = arg("townlevel")?.toIntOrNull()?.coerceIn(10, 100) ?: EndgameTown.LEVEL)
                    .also { store.store(it, sync = true) }
            // Marks the run as a fresh town, which googleAsks uses to offer its door early.
            loaded == null -> {
                Farm(realNow).apply { newGame(realNow); freshTown = true; Track.ev("tutorial_begin") }
            }
            else -> loaded
        }
        // Only a loaded save passes its clock state to Clock; new and endgame towns keep the
        // current clock.
        if (loaded != null) Clock.adopt(loaded)
        // Endgame towns are larger, so the view may zoom out further.
        if (endgame) WorldView.maxZoom = 6f
        if (store.recovered) Track.ev("save_backup_used")
        Remote.apply()
        // Recomputes the farm's XP against the current content after Remote.apply has run.
        farm.rebaseXp()
        Track.prop("level", farm.level); Track.prop("lang", I18n.lang)
        // Both properties read the "purchases" stat, counting a missing stat as 0: any purchase
        // marks a payer, and the count is reported as a band.
        Track.prop("payer", if ((farm.stats["purchases"] ?: 0) > 0) "yes" else "no")
        Track.prop("purchases", Track.band((farm.stats["purchases"] ?: 0), Track.PURCHASE_BANDS))
        // videos backfill: sum whatever ad_* counters the town already has
        if ("videos" !in farm.stats) farm.stats["videos"] = farm.stats.entries.sumOf { if (it.key.startsWith("ad_")) it.value else 0 }
        Track.videos(farm)
        Track.prop("club", if (farm.friends.club.isNotBlank()) "yes" else "no")
        // --level=N adds exactly the XP between the farm's XP and the XP for level N, clears the
        // level-up queue, adds coins and cash, skips the tutorial, marks the shop as seen up to N
        // and sets the harvest introduction by whether N has reached Harvest.UNLOCK.
        arg("level")?.toIntOrNull()?.let { lvl -> farm.addXp(Content.xpAt(lvl) - farm.xp); farm.pendingLevelUps = 0; farm.coins += 50000; farm.cash += 500; farm.tutorial = 99; farm.shopSeenLevel = lvl; farm.harvest.introduced = lvl >= Harvest.UNLOCK }
        // dev: skips the tutorial
        if (arg("notut") != null) farm.tutorial = 99
        // dev: buy isles by id without the coin grind: --isles=<id>,<id>
        arg("isles")?.split(",")?.forEach { id -> farm.isles.find { it.id == id }?.takeIf { !it.owned && it.reached() }?.let { farm.coins += it.def.price; it.buy(realNow) } }
        // These flags switch on features that stay off without them; --dev or --rank_board pins
        // the rank board, and a blank --rank_board value counts as "on".
        if (arg("club_server") != null) Club.serverScoring = true
        if (arg("market_players") != null) PlayerMarket.on = true
        if (arg("town_contest") != null) Contest.on = true
        if (arg("dev") != null || arg("rank_board") != null) { Rank.mode = arg("rank_board")?.ifBlank { "on" } ?: "on"; Rank.pinned = true }
        // --showcase=N grows the farm through Showcase before the town is shown.
        arg("showcase")?.toIntOrNull()?.let { Showcase.grow(farm, it, realNow) }
        arg("hour")?.toFloatOrNull()?.let { Sky.hourOverride = it }
        arg("boost")?.let { n -> Boost.entries.firstOrNull { it.name.equals(n, true) }?.let { farm.events.boostOverride = it } }
        arg("festival")?.let { farm.events.festivalOverride = it }
        // --events reads an events file from an absolute path; a read or parse failure leaves the
        // remote events as they were.
        arg("events")?.let { p -> runCatching { Events.remote = Events.parse(Gdx.files.absolute(p).readString("UTF-8")) } }
        // dev: give the farm named pets without the adoption grind: --pets=<type>,<type>
        arg("pets")?.split(",")?.forEach { type -> if (type.isNotBlank()) farm.pets.pets.add(Pet(type, type).apply { giftAt = realNow - 1 }) }
        if (arg("rain") != null) Sky.rainOverride = true
        if (arg("dry") != null) Sky.dryOverride = true
        arg("season")?.toIntOrNull()?.let { Sky.seasonOverride = it }
        // --rich adds 10 of each barn and land tool, 30 of everything the farm can produce once
        // updated, and 10 of each metal bar.
        if (arg("rich") != null) {
            for (id in Content.barnTools + Content.landTools) farm.add(id, 10)
            farm.update(realNow)
            for (id in farm.producible(realNow)) farm.add(id, 30)
            Content.items.values.filter { it.cat == "metal" && it.id.endsWith("_bar") }.forEach { farm.add(it.id, 10) }
            // Raises the barn level one step at a time until everything added fits, so the barn is
            // never left over capacity.
            while (farm.freeSpace() < 0) farm.barnLevel++
        }
        // --place takes entries separated by ";", each written as type@x,y, for example
        // cottage@10,12;bakery@20,5.
        arg("place")?.let { spec ->
            for (part in spec.split(";")) {
                val type = part.substringBefore("@")
                val xy = part.substringAfter("@").split(",").mapNotNull { it.trim().toIntOrNull() }
                // An entry without exactly two whole numbers, or with an unknown building type, is
                // skipped without an error.
                if (xy.size != 2 || type !in Content.buildings) continue
                // The search tries radius 0 first, the requested cell itself, then growing squares
                // up to radius 10; for r = 1 that is the nine cells from (x−1, y−1) to (x+1, y+1).
                // An entry with no fitting cell within radius 10 is skipped.
                val def = Content.building(type)
                // nearest fitting cell, searching squares of growing radius around the requested one
                val (px, py) = (0..10).asSequence()
                    .flatMap { r -> (-r..r).asSequence().flatMap { dx -> (-r..r).asSequence().map { dy -> Pair(xy[0] + dx, xy[1] + dy) } } }
                    .firstOrNull { (fx, fy) -> farm.fits(def, fx, fy) } ?: continue
                val p = farm.place(type, px, py)
                // Orchards placed on an odd x start their fruit one day earlier than those on an
                // even x.
                if (def.orchard != null) farm.startFruit(p, realNow - (px % 2) * 86400_000L)
                Gdx.app.log("place", "$type at $px,$py")
            }
        }
        // --ready marks every animal as fed and ready one millisecond before now.
        if (arg("ready") != null) for (p in farm.placed) for (a in p.animals) { a.fedAt = realNow - 1; a.readyAt = realNow - 1 }
        // home is set before the first tick, before the callbacks below and before Ambient, all of
        // which read it.
        home = farm
        // One tick at once, so the town on screen reflects the time since it was last saved.
        farm.tick(realNow)
        Track.sessionStart(farm)
        // Purchase deliveries and subscription changes from the platform run through deliver and
        // subscriptionsNow from now on.
        Host.onDeliver = { id, payload -> deliver(id, payload) }
        Host.onSubs = { subscriptionsNow(it) }
        // A vehicle has art when its first frame `vb_<id>_0` exists and it has both a rig and a traffic path.
        Ambient.hasArt = { id -> a.has("vb_${id}_0") && VehicleRigs.of(id) != null && TrafficPaths.of(id) != null }
        // The first Ambient is both the on-screen and the home one; a visit swaps only the
        // on-screen one.
        ambient = Ambient(farm).apply { populate() }
        homeAmbient = ambient
        view = WorldView(a, farm, ambient)
        if (arg("nopuppet") != null) ambient.life.puppetOf = { null }
        // The view is sized straight away because the boot steps run before any resize reaches it.
        view.resize(Gdx.graphics.width, Gdx.graphics.height)
        // (36, 34) is the focus point used whenever a town is shown; --at, --zoom and --find can
        // move it afterwards.
        view.focus(36f, 34f)
        view.onBubble = { ctl.bubble(it) }
        // --at=x,y is used only when both parts parse as numbers.
        arg("at")?.let { at -> val xy = at.split(",").mapNotNull { it.toFloatOrNull() }; if (xy.size == 2) view.focus(xy[0], xy[1]) }
        // --zoom scales the view's base zoom, then clamp keeps the camera inside its limits.
        arg("zoom")?.toFloatOrNull()?.let { view.cam.zoom = view.baseZoom * it; view.clamp() }
        // dev: focus the first building of a type, optionally forcing its tier: --find=<type>:<tier>
        arg("find")?.let { spec ->
            val type = spec.substringBefore(":")
            // A spec with no ":" gives no tier, and the building keeps its own.
            val tier = spec.substringAfter(":", "").toIntOrNull()
            farm.placed.firstOrNull { it.type == type }?.let { p ->
                tier?.let { p.tier = it }
                view.focus(p.x + p.def.w / 2f, p.y + p.def.d / 2f)
            }
        }
        // --pupdetail forces one puppet detail level.
        arg("pupdetail")?.toIntOrNull()?.let { Puppet.forced = it }
    }

    private fun bootUi() {
        // The HUD and the input must exist before any dev panel can open.
        rebuildUi()
        // Called with no argument, so the --ui launch argument picks the panel, and --visit may
        // open a visit.
        openDevPanel()
        if (endgame && arg("record") == null && arg("shot") == null)
            hud.toast("Endgame test town (dev) · --endgame=off for your own town")
    }

    /** Saves the current frame as a PNG through the platform. Reads the back buffer, so the HUD is in it. */
    private fun capturePhoto() {
        // The back buffer's size is used rather than the window's, so the photo has full device
        // resolution.
        val w = Gdx.graphics.backBufferWidth
        val h = Gdx.graphics.backBufferHeight
        val px = Pixmap.createFromFrameBuffer(0, 0, w, h)
        // The frame buffer is upside-down to Pixmap's origin; copy the rows in reverse.
        val flipped = Pixmap(w, h, Pixmap.Format.RGBA8888)
        // Row y of the frame buffer goes to row h−1−y: in a 720-row frame row 0 becomes row 719.
        for (y in 0 until h) flipped.drawPixmap(px, 0, y, w, 1, 0, h - 1 - y, w, 1)
        val bytes = ByteArrayOutputStream()
        // The PNG encoder's starting buffer is sized at 1.5 bytes per pixel.
        val png = PixmapIO.PNG((w * h * 1.5f).toInt())
        // The rows are already flipped above, so the encoder must not flip them again.
        png.setFlipY(false)
        png.write(bytes, flipped)
        // All three native buffers are freed before the platform call; only the encoded bytes are
        // passed on.
        png.dispose(); px.dispose(); flipped.dispose()
        // The toast is posted back to the render thread.
        Host.platform.savePhoto(bytes.toByteArray()) { ok -> Gdx.app.postRunnable { hud.toast(I18n.get(if (ok) "photo_saved" else "photo_failed")) } }
    }

    /**
     * Exists only with --record; --script is then required, and a missing one throws on first use
     * of director, while --ffmpeg defaults to "ffmpeg".
     */
    private val director: Director? by lazy {
        val record = arg("record")
        if (record != null) {
            return@lazy Director(this, record, arg("script") ?: error("--record needs --script"), arg("ffmpeg") ?: "ffmpeg")
        }
        return@lazy null
    }

    /**
     * Only a --dev run can be an endgame run. Without --endgame the stored flag decides,
     * --endgame=off clears it and any other value sets it, so the choice lasts across dev
     * launches.
     */
    val endgame: Boolean by lazy {
        if (arg("dev") == null) {
            return@lazy false
        }
        val value = arg("endgame")
        if (value == null) {
            return@lazy prefs.getBoolean("happy_hay_valley_endgame", false)
        }
        if (value == "off") {
            prefs.putBoolean("happy_hay_valley_endgame", false)
            prefs.flush()
            return@lazy false
        }
        prefs.putBoolean("happy_hay_valley_endgame", true)
        prefs.flush()
        return@lazy true
    }

    /**
     * True once every boot step has run; most lifecycle methods do nothing until then.
     */
    private val booted: Boolean
        get() = bootStep >= bootSteps.size

    /**
     * The world goes to WorldBatch when one was created, otherwise to the sprite batch.
     */
    private val world: Batch
        get() = worldBatch ?: batch

    private fun deliver(id: String, receipt: String?) {
        // A purchase is always granted to home, even during a visit; a null result means nothing
        // was granted, and then nothing below runs.
        val granted = Store.grant(home, id, Clock.now(), receipt)
        if (granted != null) {
            // The grant is reported, saved with a flush and pushed to the cloud before any UI
            // work, so it persists even if the HUD is not built yet.
            Purchases.report(id, receipt, granted)
            save(true)
            Cloud.flush()
            if (this::hud.isInitialized) {
                rating.moment("purchase", home)
            }
            if (this::hud.isInitialized) {
                // The third part of the grant is a tool count: 2 gives two of every barn tool, and
                // 0 gives no items.
                val tools = granted.third
                // The first and second parts of the grant are passed as the reward fly's coin and
                // last arguments; XP is 0.
                hud.rewardFromCenter(if (tools > 0) Content.barnTools.associateWith { tools } else emptyMap(), granted.first, 0, granted.second)
                // Buying "hire_builder" gets its own message; every other product says
                // "purchased".
                hud.toast(I18n.get(if (id == "hire_builder") "builders.hired" else "purchased"))
                Sfx.cash()
                hud.panels.rebuild()
            }
        }
    }

    private fun forgetPlayer() {
        // Set first, so no save can write player data back during or after the wipe.
        forgotten = true
        runCatching {
            Host.platform.cancelReminders()
        }
        // Device-level settings survive; everything tied to the player is wiped.
        val keep = prefs.get().filterKeys { it in PHONE_PREFS }
        prefs.clear()
        prefs.put(keep)
        prefs.flush()
        // The device and endgame preferences files are emptied as a whole.
        for (name in listOf("happy_hay_valley_device", "happy_hay_valley_endgame")) {
            val device = Gdx.app.getPreferences(name)
            device.clear()
            device.flush()
        }
        Profile.forget()
    }

    private fun friendButton(ref: TownRef): Actor? {
        // Rebuilds the visit bar so the button reflects the new friendship state.
        fun again() {
            if (!visiting) {
                return
            }
            barActors.firstOrNull()?.remove()
            barActors = listOf(visitBar(ref)) + barActors.drop(1)
        }

        val uid = ref.uid
        // No button for towns without a uid, for the player's own town, or while Social is
        // offline.
        if (uid == null || uid == Cloud.uid || !Social.online) {
            return null
        }
        val ui = hud.ui
        val people = ui.icon("ui_friends", 28f)
        val asking = Social.requests.firstOrNull { it.uid == uid }
        // The checks run in order: already friends, an incoming request from this town, a request
        // already sent, and otherwise the add button.
        if (Social.isFriend(uid)) {
            return ui.button("btn_grey", people, I18n.get("fr.is_friend"), a.font) {
                hud.toast(I18n.get("fr.req.friend"))
            }
        }
        if (asking != null) {
            return ui.button("btn_green", people, I18n.get("fr.req_accept"), a.font) {
                // On success it plays a sound and shows the accepted message, otherwise an error;
                // either way the bar is rebuilt to show the new state.
                Social.accept(home, asking) { went ->
                    hud.toast(I18n.get(if (went) {
                        run {
                            Sfx.done()
                            "fr.req.accepted"
                        }
                    } else "fr.add.error"))
                    again()
                }
            }
        }
        if (uid in home.friends.requested) {
            return ui.button("btn_grey", people, I18n.get("fr.req_sent"), a.font) {
                hud.toast(I18n.get("fr.req.sent"))
            }
        }
        return ui.button("btn_blue", people, I18n.get("fr.add"), a.font) {
            // The request's result goes to requestToast, then the bar is rebuilt.
            Social.sendRequest(home, uid) { r ->
                requestToast(hud.panels, r)
                again()
            }
        }
    }

    private fun friendNews() {
        // The friend tasks are updated on every tick, even when nothing below is shown.
        home.friends.tasks.ensure(Clock.now(), Social.friends.size)
        // Waits for a quiet moment: HUD built, not visiting, no modal, no open panel and no
        // building being placed.
        if (!this::hud.isInitialized || visiting || hud.modal || hud.panels.open || view.ghostType != null) {
            return
        }
        // Nothing is shown until the tutorial is finished, which sets it to 99.
        if (home.tutorial < 99) {
            return
        }
        // The welcome panel comes first and ends this tick; queued thanks wait for a later tick.
        if (home.friends.invite.welcome) {
            hud.panels.openWelcome()
            return
        }
        if (thanks.isEmpty()) {
            return
        }
        // The queue is copied and cleared before the panel opens, so thanks arriving meanwhile
        // form the next batch.
        val packages = thanks.toList()
        thanks.clear()
        hud.panels.openThanks(packages)
    }

    private fun googleAsks() {
        // Skipped while visiting, on the splash, under a modal, with level-ups waiting, or in
        // screenshot runs.
        if (visiting || splash != null || hud.modal || home.pendingLevelUps > 0 || arg("shot") != null) {
            return
        }
        if (!CloudNudge.linkable()) {
            return
        }
        // A fresh town may see the door once ever, in its first 90 seconds at level 1 or below; a
        // fresh town returns here either way, so it never gets the later nudge in the same run.
        if (freshTown) {
            if (playTime < 90f && home.level <= 1 && !prefs.getBoolean("googleDoor", false)) {
                // Recorded before opening, so the door is not offered again even if the panel is
                // closed at once.
                prefs.putBoolean("googleDoor", true)
                prefs.flush()
                Track.ev("google_door", "choice" to "shown")
                hud.panels.openGoogleDoor()
            }
            return
        }
        if (home.tutorial < 99) {
            return
        }
        if (playTime < 60f) {
            return
        }
        // Wall time is used here, not the game clock, because the last-asked time is stored as
        // wall time.
        val now = System.currentTimeMillis()
        val why = CloudNudge.due(
            home.level,
            home.stats["purchases"] ?: 0,
            prefs.getInteger("googleAskedLevel", 0),
            prefs.getBoolean("googleAskedBuy", false),
            prefs.getLong("googleAskedAt", 0L),
            now
        )
        // CloudNudge.due decides from level, purchases and the stored history; null means no
        // prompt this tick.
        if (why == null) {
            return
        }
        // Time, milestone level and the purchase flag are stored before the panel opens, so the
        // same reason is not asked about again.
        prefs.putLong("googleAskedAt", now)
        prefs.putInteger("googleAskedLevel", CloudNudge.milestone(home.level))
        if (why == "buy") {
            prefs.putBoolean("googleAskedBuy", true)
        }
        prefs.flush()
        Track.ev("google_nudge", "why" to why, "level" to home.level)
        hud.panels.openGoogleNudge(why)
    }

    private fun inviteToast(result: String) {
        // Each known result gets its own message and any other value falls back to the generic
        // error.
        hud.toast(I18n.get(when (result) {
            "self" -> "fr.add.self"
            "full" -> "fr.add.full"
            "unknown" -> "fr.add.unknown"
            "offline" -> "fr.ask.offline"
            "friend" -> "fr.add.ok"
            else -> "fr.add.error"
        }))
    }

    private fun markClock() {
        // These three anchors are what create() hands to Clock.resume on the next launch.
        prefs.putLong("clockMoved", Clock.getMoved())
        prefs.putLong("clockWall", System.currentTimeMillis())
        prefs.putLong("clockBoot", Host.platform.sinceBoot)
        prefs.flush()
    }

    private fun memDump(tag: String) {
        // Runs only with --memdump; any failure is written to the file instead of being thrown.
        if (arg("memdump") != null) {
            runCatching {
                @Suppress("UNCHECKED_CAST")
                val managed = (Texture::class.java.getDeclaredField("managedTextures").apply {
                    isAccessible = true
                }.get(null) as Map<Any, Array<Texture>>)[Gdx.app]
                // Rough GPU size in MB per texture, largest first.
                val items = managed?.map { texture ->
                    val data = texture.textureData
                    val compressed = data is KTXTextureData
                    // Uncompressed textures count 4 bytes a pixel, times 1.33 with mipmaps;
                    // compressed data uses one fixed factor. A 2048×2048 mipmapped texture gives
                    // 16 MB × 1.33 ≈ 21.3 MB.
                    val mb = texture.width.toDouble() * texture.height * (
                        if (compressed) 0.59052
                        else (if (data.useMipMaps()) 1.33 else 1.0) * 4.0
                    ) / 1048576.0
                    Triple(mb, "${texture.width}x${texture.height} ${data::class.java.simpleName} mip=${data.useMipMaps()}", texture)
                }?.sortedByDescending { it.first } ?: emptyList()
                val stamp = Date()
                val total = items.sumOf { it.first }
                val sb = StringBuilder("== $tag $stamp textures=${items.size} total=${"%.1f".format(total)} MB\n")
                // Textures with the same size, data class and mipmap flag are grouped, and the 40
                // groups with the largest total are written.
                val groups = items.groupBy { it.second }.entries
                    .sortedByDescending { entry -> entry.value.sumOf { it.first } }.take(40)
                for ((desc, list) in groups) {
                    sb.append("  ${list.size} × $desc = ${"%.1f".format(list.sumOf { it.first })} MB\n")
                }
                // Each dump is appended to the local file, so successive dumps stay in order.
                Gdx.files.local("mem.txt").writeString(sb.toString(), true)
            }.onFailure {
                Gdx.files.local("mem.txt").writeString("dump failed: $it\n", true)
            }
        }
    }

    private fun refillHarvest() {
        // Restores all lives and clears both timers.
        farm.harvest.lives = Harvest.LIVES
        farm.harvest.lifeAt = 0L
        farm.harvest.hallAt = 0L
        val placed = farm.find("game_booth")
        // Focuses the booth only when the farm has one.
        if (placed != null) {
            view.focus(placed.x + placed.def.w / 2f, placed.y + placed.def.d / 2f)
        }
    }

    private fun pace() {
        val fps = arg("fps")?.toIntOrNull()
        // --fps above 30 asks for every frame and any other number for every second frame; without
        // it, low power or Device.slow30 picks every second frame.
        val every = if (fps != null) {
            if (fps > 30) 1 else 2
        } else if (lowPower || Device.slow30) 2 else 1
        if (every != paceEvery) {
            paceEvery = every
            // A refused interval is stored as negative so the next frame does not ask again; −1
            // needs no sleep, −2 makes the sleep below keep about 30 fps.
            if (!Host.platform.frameEvery(every)) {
                paceEvery = -every
            }
        }
        // The platform could not set the frame interval, so hold ~30 fps by sleeping.
        if (paceEvery < -1) {
            // With 33 ms per frame, a frame that took 20 ms sleeps 13 ms; a frame already over 33
            // ms does not sleep.
            val left = 33L - (System.currentTimeMillis() - lastFrame)
            if (left in 1L..33L) {
                Thread.sleep(left)
            }
            lastFrame = System.currentTimeMillis()
        }
        // Sampling happens only once, at the full rate, after boot and the splash, and never under
        // a modal.
        if (paceDecided || paceEvery != 1 || splash != null || !booted || (this::hud.isInitialized && hud.modal)) {
            return
        }
        // Skip the first seconds, then sample frame times once to decide on a steady 30.
        paceSkip += Gdx.graphics.deltaTime
        if (paceSkip < 6f) {
            return
        }
        paceFrames[paceN++] = Gdx.graphics.deltaTime * 1000f
        if (paceN < paceFrames.size) {
            return
        }
        paceDecided = true
        // A frame over 22 ms counts as missing 60 fps; 16 or more slow frames out of 60 switch to
        // 30, while 15 (a quarter) do not.
        val slow = paceFrames.count { it > 22f }
        if (slow <= paceFrames.size / 4) {
            return
        }
        // Setting this makes the next pace() call ask for every second frame, and the choice holds
        // for the rest of the run.
        Device.slow30 = true
        Gdx.app.log("pace", "$slow of ${paceFrames.size} frames missed 60: a steady 30 from now on")
        Track.ev("pace_30", "slow" to slow)
    }

    // Cloud save found: ask whether to restore it or keep the local farm.
    private fun askCloudRestore(cloudLevel: Int, restore: () -> Unit, keep: () -> Unit) {
        // The trailing action restores, the other runs the keep path.
        hud.panels.ask(I18n.get("cloud.title"), I18n.f("cloud.found", cloudLevel, home.level),
            I18n.get("cloud.restore"), I18n.get("cloud.keep"), {
                // Keeping is immediate when the cloud town is not above the local level; a cloud
                // town at 23 against a local one at 12 asks once more before keeping.
                if (cloudLevel <= home.level) {
                    keep()
                } else {
                    // Keeping the local farm would overwrite a higher-level cloud save: confirm first.
                    hud.panels.ask(I18n.get("cloud.sure"), I18n.f("cloud.replace", cloudLevel, home.level),
                        I18n.get("cloud.restore"), I18n.get("cloud.replace_yes"), keep) { restore() }
                }
            }) { restore() }
    }

    private fun hookSocial() {
        // Each hook assumes the HUD exists, which holds because startCloud runs only from the last
        // boot step.
        Social.onHelped = { who, coins, xp ->
            hud.toast(I18n.f("fr.got_help", who))
            hud.rewardFromCenter(emptyMap(), coins, xp)
            Sfx.quest()
        }
        // Only queued here; friendNews shows the batch on a later tick.
        Social.onThanks = { list -> thanks += list }
        Social.onGot = { who, item, count ->
            hud.toast(I18n.f("fr.got_item", who))
            hud.rewardFromCenter(itemReward(item, count), 0, 0)
            Sfx.quest()
        }
        Social.onNote = { n ->
            hud.toast(I18n.f("jr.note", n.name, I18n.get("say." + Asks.PHRASES[n.say])))
            Sfx.pop()
        }
        PlayerMarket.onSold = { who, _, _, coins ->
            hud.toast(I18n.f("jr.sold", who, coins))
            Sfx.sell()
        }
        // Kinds in the list raise their own messages elsewhere; every other push shows the generic
        // "new" toast.
        Social.onPush = { kind ->
            if (kind !in listOf("hands", "helped", "gave", "note")) hud.toast(I18n.get("jr.new"))
        }
        // A "welcome" result is left to friendNews, which opens the welcome panel.
        Social.onInvite = { r ->
            if (r != "welcome") inviteToast(r)
        }
        Social.start(home)
        // After clawBack runs, the town is saved and the panels are rebuilt when the HUD exists.
        Purchases.clawBack(home) {
            save()
            if (::hud.isInitialized) hud.panels.rebuild()
        }
        // Push is registered in the current language and enabled only when the player allows
        // notifications and the system permits them.
        Host.platform.registerPush(I18n.lang, prefs.getBoolean("notify", true) && Host.platform.notificationsAllowed)
    }

    private fun subscriptionsNow(set: Set<String>) {
        // Membership is compared before and after, so only a real change saves, publishes and
        // refreshes.
        val wasMember = home.member(Clock.now())
        Store.subscriptions(home, set, Clock.now())
        if (home.member(Clock.now()) != wasMember) {
            save(true)
            Social.publish(home, true)
            if (::hud.isInitialized) {
                hud.refreshHud(); hud.panels.rebuild()
            }
        }
    }

    private fun onTownLoaded(ref: TownRef, farm: Farm?) {
        // A town that failed to load only shows a toast; the player stays where they were.
        if (farm == null) {
            hud.toast(I18n.get("fr.town_unavailable"))
        } else {
            showTown(ref, farm)
        }
    }

    private fun visitBar(r: TownRef): Table {
        val ui = hud.ui
        val bar = Table()
        bar.background = ui.np("pill_dark")
        // The avatar carries the town's level on a star badge in its lower right corner.
        bar.add(ui.stack(
            ui.avatar(r.face, 80f, Social.hasPass(r.uid), Social.bandOf(r.uid)),
            Table().apply { add(ui.stack(ui.icon("ui_star", 40f), ui.label("${r.level}", a.fontSmall))).size(40f).expand().bottom().right() })).size(84f)
        val info = Table()
        val nowMs = Clock.now()
        info.add(Table().apply {
            add(ui.label(r.name, a.fontBig)).left()
            // Friend and club-mate towns also show a heart with the bond level (friends) or a mate
            // label (club mates), and the hands left out of 5 for today.
            if (isMateTown(r)) {
                val lv = home.friends.bonds.level(r.key)
                if (isFriendTown(r)) {
                    add(ui.stack(ui.icon("icon_heart", 40f), ui.label("$lv", a.fontSmall))).size(40f).padLeft(10f)
                } else {
                    add(ui.label(I18n.get("club.mate"), a.font, Color.valueOf("ffd76a"))).padLeft(10f)
                }
                add(ui.icon("ui_hand", 34f)).size(34f).padLeft(10f)
                add(ui.label("${home.friends.hands.left(r.key, nowMs)}/5", a.font)).padLeft(4f)
            }
        }).left().row()
        info.add(Table().apply {
            // The like button turns grey once the town was liked today.
            val liked = home.friends.likedToday(r.key, nowMs)
            add(ui.button(if (liked) "btn_grey" else "btn_green", ui.icon("ui_new", 26f),
                I18n.get(if (liked) "liked" else "like"), a.font) {
                val now = Clock.now()
                // Another like today only shows a toast; a like that earns a reward pays coins and
                // 5 XP; otherwise the like is still sent but unpaid.
                if (home.friends.likedToday(r.key, now)) {
                    hud.toast(I18n.get("liked"))
                } else if (home.friends.like(r.key, now)) {
                    r.uid?.let { Social.like(it) }
                    hud.rewardFromCenter(emptyMap(), home.friends.likeCoins(), 5)
                    Sfx.pop()
                } else {
                    r.uid?.let { Social.like(it) }
                    Sfx.pop()
                    hud.toast(I18n.get("liked_free"))
                }
                refreshVisitBar()
            }).height(50f).left()
            // A negative vendor value means the town has no stall, so no stall button.
            if (r.vendor >= 0) add(ui.button("btn_orange", ui.icon("ui_market", 30f), I18n.get("fr.stall"), a.font) { hud.panels.openFriendStall(r) }).height(50f).padLeft(8f)
            friendButton(r)?.let { add(it).height(50f).padLeft(8f) }
            r.uid?.let { u ->             // small gift, mates only
                if (Social.isMate(u)) {
                    // Whether a gift can go is checked when the bar is built and again on the
                    // click, which may come later.
                    val can = home.friends.canGift(u, nowMs)
                    add(ui.button(if (can) "btn_orange" else "btn_grey", ui.icon("ui_gift_box", 28f),
                        I18n.get(if (can) "fr.gift_send" else "fr.gift_sent"), a.font) {
                        if (!home.friends.canGift(u, Clock.now())) {
                            hud.toast(I18n.get("fr.gift.sent"))
                        } else {
                            Social.sendGift(home, u) { resp ->
                                hud.toast(I18n.get(when (resp) { "ok" -> "fr.gift.ok"; "sent" -> "fr.gift.sent"; else -> "fr.add.error" }))
                                refreshVisitBar()
                            }
                            // The sound and rebuild happen at once; the reply triggers a second
                            // rebuild when it arrives.
                            Sfx.reward()
                            refreshVisitBar()
                        }
                    }).height(50f).padLeft(8f)
                }
            }
            val entry = visitEntry            // contest vote while visiting a contest entry
            // The vote button appears only for contest visits whose entry has a vote count of 0.
            if (entry != null && entry.votes == 0) {
                val voted = home.contest.votedFor(entry.uid, nowMs)
                add(ui.button(if (voted) "btn_grey" else "btn_orange", ui.icon("ui_trophy", 28f),
                    I18n.get(if (voted) "contest.voted_btn" else "contest.vote_btn"), a.font) {
                    hud.panels.castVote(entry) { refreshVisitBar() }
                }).height(50f).padLeft(8f)
            }
        }).left()
        // The hint is shown only in mate towns with no hand lent there today and hands still left.
        if (isMateTown(r) && home.friends.hands.lentToday(r.key, nowMs) == 0 && home.friends.hands.left(r.key, nowMs) > 0) {
            info.row()
            info.add(ui.text(I18n.get("fr.hands_hint"), a.fontBodySmall, Color.WHITE, 520f)).width(520f).left().padTop(2f)
        }
        bar.add(info).padLeft(8f).padRight(14f)
        bar.pack()
        // The bar sits 16 units from the top left corner of the HUD.
        bar.setPosition(16f, hud.h - bar.height - 16f)
        hud.stage.addActor(bar)
        return bar
    }

    private fun onContestTownLoaded(entry: ContestEntry, farm: Farm?) {
        if (farm == null) {
            hud.toast(I18n.get("fr.town_unavailable"))
            return
        }
        // The entry is marked visited before the town is shown.
        Contest.visited.add(entry.uid)
        visitEntry = entry
        // The contest entry is wrapped in a TownRef whose key is "contest:" plus the entry's uid,
        // so bonds, hands and visits are tracked apart from the same player's normal key.
        showTown(TownRef("contest:" + entry.uid, entry.name, entry.face, entry.level, 0L, "", uid = entry.uid), farm)
    }


    // Value of a `--name=value` launch argument, or null when it is absent.
    fun arg(name: String): String? {
        // The first argument that starts with "--name" wins. "--fps=30" gives "30", a bare "--dev"
        // gives an empty string, which still counts as present, and no match caches NO_ARG.
        val hit = argMemo.getOrPut(name) { args.firstOrNull { it.startsWith("--$name") }?.substringAfter("=", "") ?: NO_ARG }
        return if (hit != NO_ARG) hit else null
    }

    // Back / Esc steps back one level: open panel, town visit, placement ghost,
    // transient popup, and finally the exit prompt.
    fun back() {
        // Only the first matching case runs, so each press closes one thing.
        when {
            hud.panels.open -> hud.panels.back()
            visiting -> goHome()
            view.ghostType != null -> ctl.cancelPlacement()
            hud.transientOpen -> hud.closeTransient()
            else -> hud.panels.openExit()
        }
    }

    // The endgame run saves to its own preferences file.
    val store: SaveStore by lazy {
        // An endgame run saves to its own preferences file and leaves the player's own save
        // untouched.
        val preferences = if (endgame) Gdx.app.getPreferences("happy_hay_valley_endgame") else prefs
        // Each stored save is also passed to Cloud.saved.
        SaveStore(preferences!!).apply { onStored = { f, text -> Cloud.saved(f, text) } }
    }

    override fun create() {
        // Catch fatal crashes, handing the previous handler along so it can be chained.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installed first, so even a crash during the rest of create() is recorded.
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
        // Writes fresh anchors right after resuming, so a crash later in this session still leaves
        // current ones.
        markClock()

        val atlasArg = arg("atlas")
        if (atlasArg != null) {
            // --atlas=astc forces the ASTC atlas and any other value the plain one; without it the
            // ASTC atlas is used only when it is packaged and the GPU reports the ASTC LDR
            // extension.
            Assets.atlasDir = if (atlasArg == "astc") "atlas#tcf_astc" else "atlas"
        } else if (Gdx.files.internal("atlas#tcf_astc/game.atlas").exists() &&
            Gdx.graphics.supportsExtension("GL_KHR_texture_compression_astc_ldr")) {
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
        // A --lang argument wins over the saved language; with neither, a null is passed.
        I18n.start(arg("lang") ?: prefs.getString("lang", null))
        arg("invite")?.let { Invites.incoming(it, "install") }
        arg("price")?.let { Store.devPrice = it }
        Sfx.on = prefs.getBoolean("sound", true)
        // Every launch counts as a session.
        prefs.putInteger("sessions", prefs.getInteger("sessions", 0) + 1)
        prefs.flush()
        lowPower = prefs.getBoolean("lowPower", false)
        // A new session cancels pending reminders; a failure here is ignored.
        runCatching { Host.platform.cancelReminders() }
        Music.on = prefs.getBoolean("music", true)
        Sky.forget()
        arg("perf")?.let { Perf.begin(it) }

        // Created here, before any boot step, because bootFrame draws the splash with it.
        batch = SpriteBatch()
        // Country from the "country" argument unless blank; otherwise the
        // platform's, or empty if that read fails.
        val country = arg("country")?.uppercase()?.takeIf { !it.isBlank() }
            ?: runCatching { Host.platform.country }.getOrDefault("")
        Events.setCountry(country)
        // A failing version read falls back to "1.0".
        val version = runCatching { Host.platform.version }.getOrDefault("1.0")
        // The splash draws itself only when the platform does not cover it.
        val platformSplash = !Host.platform.coversSplash
        splash = Splash(version, platformSplash, Splash.art(System.currentTimeMillis(), arg("festival")))

        // worldBatch stays null when the world batch can't be created
        worldBatch = try {
            WorldBatch()
        } catch (e: Exception) {
            Gdx.app.error("render", "world batch unavailable", e)
            null
        }

        // Called last, after the splash and batches exist.
        Host.platform.startup(true) {}
    }

    /** Delete the player's cloud account and pass the outcome to [onDone]. */
    fun deleteAccount(onDone: (String) -> Unit) {
        // The callback's result is passed on to onDone as it comes.
        Cloud.deleteAccount { ok -> onDone(ok) }
    }

    override fun dispose() {
        // These were created before boot, so they are freed in every case.
        splash?.dispose(); worldBatch?.dispose()
        Sky.dispose()
        // Not booted yet: free the sprite batch and stop there.
        if (!booted) { batch.dispose(); return }
        // Saved first, while the farm and the store are still intact.
        save()
        hud.stage.dispose()
        batch.dispose()
        a.dispose()
        Sfx.dispose()
        Music.dispose()
    }

    /** Leave a visited town and show the home farm again. */
    fun goHome() {
        // Panels close before the farm swap so none stays bound to the visited town.
        hud.panels.close(true)
        // Flushed while home is still the saved farm, so the hands lent during the visit are sent.
        Social.flushAssists(home)
        // A visit entered from a contest entry reopens the contest once home.
        val contestBack = visitEntry != null
        visitEntry = null; visitRef = null; view.helpIcon = null; view.onHelp = null; visiting = false
        barActors.forEach { it.remove() }
        // The visited town's Ambient is dropped and the home one restored as it was, then the view
        // is made editable again.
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
        // Both a visit reference and an open visit are needed.
        val t = visitRef ?: return
        // Hands are lent only while a visit is open.
        if (!visiting) return
        val now = Clock.now()
        val hands = home.friends.hands
        // offer returns the kind of job the building has, or null when there is none.
        val job = hands.offer(p, now) ?: return // nothing to lend here
        // Outside friend or club-mate towns the job is refused with a toast.
        if (!isMateTown(t)) { hud.toast(I18n.get("fr.hands_friends_only")); return }
        if (hands.helped(t.key, p, now)) return    // already helped with this one
        // With no hands left for this town today, it plays an error sound and shows a toast.
        if (hands.left(t.key, now) <= 0) { Sfx.error(); hud.toast(I18n.f("fr.hands_none", t.name)); return }

        // lend returns the coins and XP earned, or null when nothing was done.
        val (coins, xp) = hands.lend(t, farm, p, now) ?: return
        // The reward fly starts at the building's centre, turned into screen coordinates.
        val d = p.def; val sc = view.screen(p.x + d.w / 2f, p.y + d.d / 2f, 60f)
        hud.rewardFx(sc.x, sc.y, emptyMap(), coins, xp)
        // A hand that pays no coins is still lent, and the player is told.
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

    // Shortcuts for developers: open a panel by name, seeding demo data where needed
    internal fun openDevPanel(name: String? = arg("ui")) {
        // Each name sets up just enough demo state for its panel; unknown names do nothing.
        if (name != null) {
            val now = Clock.now()
            val p = hud.panels
            when (name) {
                // ── core systems ──────────────────────────────────────────────
                "orders" -> p.openOrders()
                "orders_wait" -> { farm.orders.first().readyAt = now + 150_000; p.openOrders() }
                "short" -> Store.packFor(farm, 25)?.let { p.openShort(it, farm.cash + 25) }
                "workshop" -> p.openWorkshop()
                "petshouse" -> p.openPetHouse()
                "beauty" -> p.openBeauty()
                "bakery" -> farm.find("bakery")?.let { p.openFactory(it) }
                "barn" -> p.openBarn()
                "barn_up" -> p.openBarnUpgrade()
                "cow" -> farm.find("cow_barn")?.let {
                    // The first three animals of the first cow barn show three states: producing,
                    // ready to collect, and not fed; barns with fewer animals skip the missing
                    // ones.
                    it.animals.getOrNull(0)?.let { a ->
                        a.fedAt = now - 60_000              // fed, still producing
                        a.readyAt = now + 60 * 60_000
                    }
                    it.animals.getOrNull(1)?.let { a ->
                        a.fedAt = now - 2 * 60 * 60_000
                        a.readyAt = now - 1                 // ready to collect
                    }
                    it.animals.getOrNull(2)?.let { a ->
                        a.fedAt = 0L                        // not fed
                        a.readyAt = 0L
                    }
                    p.openFarm(it)
                }
                "bakery_short" -> farm.find("bakery")?.let { b ->
                    // an unlocked recipe the player lacks ingredients for
                    val r = b.def.recipes.firstOrNull {
                        // Picks the first recipe already unlocked whose ingredients the farm
                        // lacks; with none, the bakery opens without a shortage.
                        farm.missing(it).isNotEmpty() && it.level <= farm.level
                    }
                    r?.let { p.shortage = b.id to it }
                    p.openFactory(b)
                }
                "place" -> ctl.startPlacement("cottage")
                "island" -> p.openIsland(farm.isles.firstOrNull { !it.owned } ?: farm.isles.first())
                "boat" -> p.openBoat()
                "boat_double" -> { farm.boatDoubleCoins = 540; p.openBoatDouble() }
                "ask" -> p.openAsk()
                "gifts" -> p.openGifts()
                "builders" -> p.openBuilders()
                "builders_busy" -> {
                    // put a house under construction so a builder is busy
                    farm.placed.firstOrNull { it.type == "cottage" || it.def.cat == Cat.HOUSE }
                        ?.buildEnd = now + 8 * 3_600_000
                    // The first cottage or house gets a build end eight hours ahead.
                    p.openBuilders()
                }
                "expand" -> WorldMap.plots.firstOrNull { farm.plotAvailable(it) }?.let { p.openExpand(it) }
                "quests" -> p.openQuests()
                "story", "achievements" -> { p.questTab = name; p.openQuests() }
                "isles" -> { p.questTab = "isle"; p.openQuests() }
                "plan" -> {
                    // 30 harvests are added to the stat so the plan shows progress.
                    farm.plan.ensure(now)
                    farm.stats["harvest"] = (farm.stats["harvest"] ?: 0) + 30
                    p.openPlan()
                }
                "wheel_ad" -> { farm.wheelLastFree = today(); p.openWheel() }
                // ── twists / store / events ───────────────────────────────────
                "starter" -> { farm.starterShown(now); p.openStarter() }
                "support" -> p.openSupport()
                "halloween" -> { p.openHalloweenPack("dev") }
                "halloween_got", "halloween_decor" -> {
                    // --placed also builds as many cauldrons as the offer's decor table lists,
                    // each on a free spot near the first placed building; where no spot is found
                    // it builds nothing.
                    Offers.grant(farm, "halloween_699", now)
                    // ?placed: put the cauldrons of the set around the farm
                    if (arg("placed") != null) {
                        val def = Content.building("witch_cauldron")
                        val n = Offers.HALLOWEEN_DECOR.getValue("witch_cauldron")
                        repeat(n) {
                            farm.freeSpotNear(def, farm.placed.first().x, farm.placed.first().y)
                                ?.let { (x, y) -> farm.build(def.id, x, y, now) }
                        }
                    }
                    // halloween_got reopens the pack, halloween_decor opens the decor category.
                    if (arg("ui") == "halloween_got") p.openHalloweenPack("dev") else p.openCategory(Cat.DECOR)
                }
                "vp_starter" -> p.openValuePack("starter")
                "vp_level" -> { farm.levelPackLevel = max(10, farm.level / 10 * 10); farm.levelPackShown(now); p.openValuePack("level") }
                "vp_weekly" -> p.openValuePack("weekly${Offers.weeklyMix(now)}")
                "festival_pack" -> p.openValuePack("event")
                "festival_mega" -> p.openValuePack("mega")
                "coins" -> p.openCoinShop()
                "cash" -> p.openCashShop()
                "deals" -> { farm.levelPackLevel = max(10, farm.level / 10 * 10); p.openDeals() }
                "pass_member" -> {
                    // Grants a monthly pass, marks the player as a pass holder and sets 740 event
                    // points.
                    Store.grant(farm, "farm_pass_monthly", now)
                    Social.markPass(Cloud.uid, true)
                    farm.events.points = 740
                    hud.refreshHud()
                    if (arg("hud") == null) p.openPass()
                }
                "cash_more" -> { p.openCashShop(); p.cashMore = true; p.rebuild() }
                "settings" -> p.openSettings()
                "languages" -> p.openLanguages()
                "cloud_replace" -> p.ask(
                    I18n.get("cloud.sure"),
                    I18n.f("cloud.replace", 23, home.level),
                    I18n.get("cloud.restore"), I18n.get("cloud.replace_yes"),
                ) { }
                "rank" -> p.openRank()
                "wheelspin" -> { farm.wheelLastFree = -1L; p.openWheel() }
                "second" -> { farm.secondUntil = now + 72L * 3_600_000; p.openOffer("second_offer") }
                // ── the stall: sell / order / list / stop ─────────────────────
                "market", "market_board", "market_edit", "market_find" -> {
                    // Lists up to five of each of the first three goods in stock, each at its fair
                    // price for that quantity; only the second listing gets true as its flag.
                    val market = farm.market
                    // goods that can go on the stall; tools are left out
                    val sellable = market.sellable().filter { !Content.isItemCategory(it, "tool") }
                    sellable.take(3).forEachIndexed { i, id ->
                        // list up to five of each of the first three goods in stock
                        if (farm.count(id) > 0)
                            market.list(i, id, min(5, farm.count(id)),
                                market.fairPrice(id, min(5, farm.count(id))), i == 1, now)
                    }
                    // replace the first listing with one timed just before now
                    market.listings[0]?.let {
                        // The first listing is rebuilt with its time set one millisecond before
                        // now.
                        market.listings[0] = Listing(it.item, it.qty, it.price, now - 1, false, 2)
                    }
                    // The fifth sellable good gets an order for 3 when the list has one.
                    sellable.getOrNull(4)?.let { market.order(it, 3, now) }
                    when (name) {
                        "market_board" -> p.openMarket("board")
                        "market_edit" -> {
                            p.openMarket("stall")
                            // The edit screen opens on slot 3 with the sixth good picked at 4
                            // units and its fair price.
                            MarketUi.edit = 3
                            MarketUi.pick = sellable.getOrNull(5)
                            MarketUi.pick?.let { MarketUi.qty = 4; MarketUi.price = market.fairPrice(it, 4) }
                        }
                        "market_find" -> p.openMarket("find", sellable.getOrNull(6))
                        else -> p.openMarket("stall")
                    }
                }
                // ── helpers + club ────────────────────────────────────────────
                "friends" -> p.openFriends()
                "friends_tasks", "friends_gifts", "friends_invite", "friends_demo", "thanks", "welcome" -> {
                    // Code and name are filled only when blank, so a real profile is never
                    // overwritten.
                    if (home.friends.code.isBlank()) home.friends.code = "K7Q2MX"
                    if (home.friends.name.isBlank()) home.friends.name = I18n.f("profile.farm_n", 4821)
                    val friends = Social.friends
                    // The demo friends, visitors, gifts and invitees are added only when the first
                    // demo friend is missing, so opening these panels again adds no duplicates.
                    if (friends.isEmpty() || friends.none { it.uid == "dev1" }) {
                        Social.friends.add(OnlineTown("dev1", I18n.f("profile.farm_n", 2741), "face_c3", 14, 3, null, now - 60_000, 4))
                        Social.friends.add(OnlineTown("dev2", I18n.f("profile.farm_n", 8150), "face_c9", 27, 9, null, now - 300 * 60_000, 0))
                        Social.friends.add(OnlineTown("dev3", I18n.f("profile.farm_n", 1307), "face_c6", 8, 1, null, now - 3 * 86_400_000, 2))
                        // a family member and some bonds
                        home.friends.family.add("u:dev2")
                        home.friends.bonds.add("u:dev2", 300)
                        home.friends.bonds.add("u:dev1", 40)
                        home.friends.bonds.add("daisy", 75)
                        // a visitor
                        Social.visitors.add(Visitor("dev4", I18n.f("profile.farm_n", 5512), "face_c1", 19, now - 2 * 3_600_000, true, 3))
                        Social.gifts.add(OnlineGift("dev1", I18n.f("profile.farm_n", 2741), "face_c3", today()))
                        Social.gifts.add(OnlineGift("dev2", I18n.f("profile.farm_n", 8150), "face_c9", today()))
                        // invitees, one of them already claimed
                        Social.invitees.add(Invitee("dev3", I18n.f("profile.farm_n", 1307), "face_c6", 8, "p1", 1L))
                        Social.invitees.add(Invitee("dev5", I18n.f("profile.farm_n", 6620), "face_c4", 2, "p2", 2L))
                        home.friends.invite.claimed.add("dev3:1")
                    }
                    home.friends.tasks.ensure(now, Social.friends.size)
                    // The first friend task is filled to its goal and the second gets one step.
                    home.friends.tasks.tasks.firstOrNull()?.let { farm.bump(it.kind, it.need) }
                    home.friends.tasks.tasks.getOrNull(1)?.let { farm.bump(it.kind, 1) }
                    when (name) {
                        "welcome" -> { home.friends.invite.byName = I18n.f("profile.farm_n", 2741); home.friends.invite.welcome = true; p.openWelcome() }
                        "thanks" -> p.openThanks(listOf(
                            Thanks("dev1", I18n.f("profile.farm_n", 2741), "face_c3")
                                .also { it.counts["harvest"] = 3; it.counts["water"] = 1; it.items["wheat"] = 6 },
                            Thanks("dev2", I18n.f("profile.farm_n", 8150), "face_c9")
                                .also { it.counts["collect"] = 2; it.items["egg"] = 2; it.coins = 14 },
                        ))
                        else -> {
                            // Each name opens its own tab of the friends panel.
                            FriendsUi.tab = when (name) {
                                "friends_gifts" -> "help"
                                "friends_tasks" -> "tasks"
                                "friends_invite" -> "invite"
                                else -> "friends"
                            }
                            p.openFriends()
                        }
                    }
                }
                "friends_requests" -> {
                    Social.requests.add(OnlineTown("dev1", I18n.f("profile.farm_n", 2741), "face_c3", 14, 0, null))
                    Social.requests.add(OnlineTown("dev2", I18n.f("profile.farm_n", 8150), "face_c9", 27, 0, null))
                    FriendsUi.tab = "friends"
                    p.openFriends()
                }
                "journal" -> {
                    // ten demo entries, 47 minutes apart
                    val journal = farm.friends.journal
                    listOf(
                        "note" to Asks.pack(1, 0), "gave" to 5, "like" to 0, "visit" to 0, "request" to 0,
                        "gift" to 0, "hands" to 4, "friend" to 0, "helped" to 0, "note" to Asks.pack(3, 2),
                    ).forEachIndexed { i, (kind, n) ->
                        journal.add("dev:$i", JournalEntry(now - i * 47 * 60_000L, kind, "dev$i",
                            listOf("Mai", "Leo", "Hana", "Tom", "Ana", "Bo", "Kim", "Lan", "Sam", "Eva")[i],
                            "face_c${i % 7}", n))
                    }
                    journal.seenAt = now - 141 * 60_000
                    FriendsUi.tab = "journal"
                    p.openFriends()
                }
                "friends_help" -> { FriendsUi.tab = "help"; p.openFriends() }
                "friends_new" -> {
                    // make sure the player's own farm has a code and a name
                    if (home.friends.code.isBlank()) home.friends.code = "K7Q2MX"
                    if (home.friends.name.isBlank()) home.friends.name = I18n.f("profile.farm_n", 4821)
                    FriendsUi.tab = "friends"
                    p.openFriends()
                }
                "friends_explore" -> { FriendsUi.tab = "explore"; p.openFriends() }
                "contest" -> p.openContest()
                "calendar" -> p.openCalendar()
                "profile" -> p.openProfile()
                "pass" -> {
                    farm.events.points = 740
                    p.openPass()
                }
                "season" -> {
                    farm.season.tick(now)
                    farm.season.points = 4450
                    PassUi.tab = "season"
                    p.openPass()
                }
                "festival" -> {
                    farm.add("lantern", 90)
                    farm.events.earned[farm.events.festival(now)?.first ?: ""] = 95
                    p.openFestival()
                }

                "note" -> p.openNote("dev", "Mai's Farm", "face_c1")

                "google_nudge" -> p.openGoogleNudge("level")
                "google_buy" -> p.openGoogleNudge("buy")
                "google_door" -> p.openGoogleDoor()
                "stickers" -> {
                    // drop a dozen stickers, then clear the drop list
                    repeat(12) { farm.stickers.fromVideo() }
                    farm.stickers.dropped.clear()
                    p.questTab = "stickers"
                    p.openQuests()
                }
                "club" -> {
                    farm.club.tick(now)
                    farm.club.board.firstOrNull()?.let { farm.club.take(it) }
                    p.openClub()
                }
                "club_members", "club_chat", "club_mate", "club_race" -> {
                    // a demo club with members and a chat thread
                    val names = listOf("Mai", "Leo", "Hana", "Tom", "Ana", "Bo", "Kim", "Lan", "Sam", "Eva", "Ola", "Max")
                    // A demo club with 12 members; member i gets level 20 + 5i and 1400 − 110i
                    // points, from 1400 for the first to 190 for the last.
                    Social.club = OnlineClub(
                        "dev", "Sunny Acres", 0, names.size, farm.club.weekOf(now),
                        6400, "dev0", true, 15,
                    )
                    Social.members.clear()
                    names.forEachIndexed { i, n ->
                        Social.members.add(ClubMember("dev$i", n, "face_c${i % 12}", i * 5 + 20,
                            1400 - i * 110, 5 - i % 5))
                    }
                    Social.markPass("dev0", true)
                    Social.markPass("dev3", true)
                    Social.clubChat.clear()
                    // Six chat lines, each 23 minutes older than the one before it.
                    listOf(12 to 3, 0 to -1, 13 to 1, 4 to 5, 14 to 0, 7 to 1).forEachIndexed { i, (say, emo) ->
                        Social.clubChat.add(ClubLine("dev$i", "dev$i", names[i], "face_c$i", say, emo, now - i * 23 * 60_000L))
                    }
                    ClubUi.demo = true
                    // "club_chat" opens the "chat" tab; "club_mate" opens the second member's card
                    // instead of the club.
                    ClubUi.tab = name.removePrefix("club_")
                    farm.club.tick(now)
                    if (name == "club_mate") p.openMate(Social.members[1]) else p.openClub()
                }
                "club_prize" -> {
                    Social.clubPrizes.add(ClubPrize("dev", "Sunny Farmers", 0L, 1, 2, 2, 14, 2, 7, 1820, 10, 1, 910, null))
                    p.openClub()
                }
                // ── community ─────────────────────────────────────────────────
                "community" -> p.openCategory(Cat.COMMUNITY)
                "factories" -> p.openCategory(Cat.FACTORY)
                "houses" -> p.openCategory(Cat.HOUSE)
                "m3booth" -> Gdx.app.postRunnable {
                    // The extra sound and role parts load first; if either fails, a network error
                    // toast is shown instead of the booth.
                    if (a.loadSoundsPart() && a.loadRolesPart())
                        hud.panels.openHarvest(true) else hud.panels.toast(I18n.get("err.network"))
                }
                "m3intro" -> p.openHarvestIntro()
                "m3" -> p.openHarvest()
                "m3start" -> {
                    // start at a given harvest level (?m3level=N) and clear the saved board
                    arg("m3level")?.toIntOrNull()?.let {
                        // --m3level sets the level and clears the saved board so a new one is
                        // made.
                        farm.harvest.level = it
                        farm.harvest.board = null
                    }
                    p.openHarvest(true)
                }
                "wheel" -> p.openWheel()
                "isle_shop" -> {
                    farm.isles.lastOrNull { it.owned }?.let { p.openCategory(Cat.SPECIAL, it.index) }
                }
                "fishing" -> p.openFishing()
                "expand_tools" -> WorldMap.plots.firstOrNull { it.tools > 0 }?.let { p.openExpand(it) }
                "levelup" -> farm.pendingLevelUps = 1
                "build" -> p.openBuildMenu()
            }
        }
        // ?visit=N visits the N-th town in the player's friend list
        arg("visit")?.let { i ->
            val t = home.friends.list()
            // A non-number index counts as 0 and a large one is clamped to the last town:
            // --visit=9 with three friends visits the third.
            if (t.isNotEmpty()) visit(t[(i.toIntOrNull() ?: 0).coerceIn(0, t.size - 1)])
        }
    }

    override fun resize(width: Int, height: Int) {
        // A zero size comes while the window is minimised, and before boot the view and HUD may
        // not exist, so both cases are ignored.
        if (width != 0 && height != 0 && booted) {
            view.resize(width, height)
            view.clamp()
            hud.resize(width, height)
        }
    }

    fun restoreTown(f: Farm) {
        // An open visit is closed first so the visit state is cleared before the farm is replaced.
        if (visiting) {
            goHome()
        }
        hud.panels.close(true)
        // The clock adopts the restored town's time before it is stored and shown.
        Clock.adopt(f)
        home = f
        farm = f
        // Stored at once with sync, so the restored town replaces the local save.
        store.store(f, sync = true)
        // A new Ambient becomes both the home and the on-screen one.
        val ambient = Ambient(f)
        ambient.populate()
        homeAmbient = ambient
        this.ambient = ambient
        view.farm = f
        view.ambient = this.ambient
        view.readOnly = false
        view.focus(36f, 34f)
        Social.attach(f)
        // The restored town is no longer treated as fresh, so the early door is not offered.
        freshTown = false
        hud.refreshHud()
        hud.toast(I18n.f("cloud.restored", f.level))
    }

    override fun resume() {
        // Before boot there may be no assets to wake.
        if (this::a.isInitialized) {
            a.wake()
        }
        memDump("resume")
        try {
            // A failure is recorded and resuming goes on.
            Host.platform.cancelReminders()
        } catch (e: Throwable) {
            ErrorLog.record(e)
        }
        // Remote settings are applied again and the farm's XP recomputed against them.
        Remote.apply()
        if (this::farm.isInitialized) {
            farm.rebaseXp()
        }
        // Friend requests reload and a new session starts only after boot.
        if (booted) {
            Social.loadRequests(true)
        }
        if (booted) {
            Track.sessionStart(home)
        }
        val booted = booted
        val ads = Ads.INSTANCE
        // When the ads layer reports a return, a task is scheduled 0.6 seconds later with its
        // leaves value.
        if (ads.onReturn(System.currentTimeMillis(), booted)) {
            val leaves = ads.leaves
            Timer.schedule(ResumeTimerTask(leaves), 0.6f)
        }
    }

    fun save(flush: Boolean = false) {
        // Nothing is written before boot, after forgetPlayer, or in screenshot, recording,
        // loaded-file, showcase or fresh runs; only home is written, never a visited town.
        if (booted && !forgotten && arg("shot") == null && arg("record") == null && arg("load") == null
            && arg("showcase") == null && arg("fresh") == null && (!visiting || home !== farm)
        ) {
            store.store(home, sync = flush)
        }
    }

    fun switchLanguage(code: String) {
        // Choosing the current language does nothing.
        if (code == I18n.lang) {
            return
        }
        I18n.load(code)
        prefs.putString("lang", code)
        prefs.flush()
        Track.prop("lang", code)
        Track.ev("language_set", "lang" to code)
        // News topics follow the new language only when the player has notifications on and the
        // system allows them.
        if (prefs.getBoolean("notify", true)) {
            if (Host.platform.notificationsAllowed) {
                Host.platform.followNews(true, code)
            }
        }
        // The old stage is disposed before fonts are reloaded, and rebuildUi then builds a new HUD
        // with them.
        hud.stage.dispose()
        a.reloadFonts()
        rebuildUi()
        // Lays out the new HUD at the current size, then reopens settings where the player made
        // the change.
        resize(Gdx.graphics.width, Gdx.graphics.height)
        hud.panels.openSettings()
    }

    fun takePhoto() {
        // The photo is taken on the second rendered frame after this, once a full frame with the
        // HUD is drawn.
        photoFrames = 2
        Sfx.click()
    }

    /**
     * The local day of the game clock, as Market counts days.
     */
    fun today(): Long = Market.localDay(Clock.now())

    fun visit(t: TownRef) {
        // Online towns load asynchronously and appear through onTownLoaded; towns without a uid
        // are generated at once from their level, seed and style.
        if (t.uid != null) {
            Social.loadTown(t.uid) { town -> onTownLoaded(t, town) }
            return
        }
        showTown(t, NpcTown.generate(t.level, t.seed, t.style))
    }

    fun visitEntry(e: ContestEntry, round: Int) {
        // The entry's town is loaded for that round and shown through onContestTownLoaded.
        Contest.loadTown(round, e.uid) { onContestTownLoaded(e, it) }
    }

    /**
     * One frame: the splash and the boot steps until the town is in (and the splash has had its
     * [MIN_SPLASH] seconds), then the update, the world, its bubbles, the HUD, the once-a-second
     * ticks, the autosave, held purchases, a photo or shot, and the recording.
     */
    override fun render() {
        Perf.frameStart()
        // A recording steps a fixed clock, so the video runs at its own pace.
        val dt = director?.dt ?: min(Gdx.graphics.deltaTime, 0.1f)
        // Boot frames continue until all steps have run and the splash has shown for MIN_SPLASH
        // (2.2 s); --ui=splash keeps the splash for good.
        if (!booted || (splash != null && (splashTime < MIN_SPLASH || arg("ui") == "splash"))) {
            bootFrame(dt)
            pace()
            Perf.frameEnd(dt)
            return
        }
        // Runs once, on the first game frame: the splash is freed and start-of-session sales are
        // offered.
        splash?.let { it.dispose(); splash = null; hud.panels.offerSales("start") }
        val now = Clock.now()
        playTime += dt
        ctl.update(dt)
        view.update(dt, now)
        farm.pets.update(dt, now)
        tutorial.update(dt)
        // Rating prompts advance only when no modal, panel or placement is active.
        rating.update(dt, !hud.modal && !hud.panels.open && view.ghostType == null)
        Music.update(dt, Sky.night)
        Ambience.update(dt, Sky.night)
        tickTimer += dt
        // The timer restarts at zero, so any time over a second is dropped and tick runs at most
        // once per frame.
        if (tickTimer >= 1f) {
            tickTimer = 0f
            tick(now)
        }
        saveTimer += dt
        if (saveTimer >= SAVE_EVERY) {
            saveTimer = 0f
            save()
        }
        // Work queued through Host is flushed before drawing.
        Host.flush()
        Perf.part(0)
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        view.render(world, dt, now)
        Perf.part(1)
        // A recording can hide the bubble overlay and the HUD; without a director both are drawn.
        if (director?.bubbles != false) view.renderOverlay(batch, hud.stage.viewport, now)
        hud.stage.act(dt)
        if (director?.hud != false) hud.stage.draw()
        Perf.part(2)
        // Counted down here, after the HUD is drawn, so the captured frame contains it.
        if (photoFrames > 0 && --photoFrames == 0) capturePhoto()
        // The shot is taken on the 150th game frame by default, or the frame given by --delay,
        // then the run exits.
        if (arg("ui") != "splash" && ++frames == (arg("delay")?.toIntOrNull() ?: 150)) arg("shot")?.let { shot(it) }
        director?.frame()
        // Pacing runs last so any sleep falls after the frame's work.
        pace()
        Perf.frameEnd(dt)
    }

    /** Once a second: the clocks, the home town, the online parts, and the prompts that wait for a quiet moment. */
    private fun tick(now: Long) {
        // Clock state advances before the farms tick at the same now.
        Clock.tick()
        home.tick(now)
        // A visited town is brought up to date on screen too; home keeps ticking during the visit.
        if (visiting) farm.update(now)
        // An invite link received since the last tick is handed to Social.
        Invites.take()?.let { Social.incomingInvite(home, it.first, it.second) }
        Social.heartbeat()
        Social.pollRequests()
        Social.pollClub(home)
        Rank.tick(home)
        PlayerMarket.tick(home)
        friendNews()
        googleAsks()
        // The booth introduces itself once it opens, when no panel is up.
        if (home.harvest.open() && !home.harvest.introduced && !visiting && !hud.panels.open && home.pendingLevelUps == 0) {
            // Marked first so the next tick does not schedule it again; the task runs one second
            // later.
            home.harvest.introduced = true
            Timer.schedule(RenderTimerTask(this), 1f)
        }
    }

    /** Saves and plans the reminders while the game is in the background. */
    override fun pause() {
        // Before boot there is no town to save or plan for.
        if (!booted) return
        Ads.INSTANCE.paused(System.currentTimeMillis())
        Track.sessionEnd(home)
        // The save is flushed and pushed to the cloud before the game may be stopped in the
        // background.
        save(true)
        Cloud.flush()
        if (prefs.getBoolean("notify", true)) {
            // Reminders are planned from the home farm and the reminders the player ignored, only
            // with notifications on.
            Host.platform.schedule(Reminders.plan(home, System.currentTimeMillis(), Host.platform.remindersIgnored()))
        }
    }

    /** Back and Esc step back one level (see [back]); a held key repeats no faster than [BACK_REPEAT_MS]. */
    private val keys = object : InputAdapter() {
        override fun keyDown(keycode: Int): Boolean {
            // Only Back and Esc are handled; every other key goes on to the stage and the map.
            if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE) return false
            val now = System.currentTimeMillis()
            // Presses less than 300 ms after the last one, or before the HUD exists, are consumed
            // without acting.
            if (this@ZalreZoGame::hud.isInitialized && now - lastBack >= BACK_REPEAT_MS) {
                lastBack = now
                back()
            }
            return true
        }
    }

    /**
     * A new HUD with its panels and the tutorial guide, and the input: the keys, then the HUD's
     * stage, then the map's raw touches (roads, the ghost) and its gestures (Controller).
     */
    private fun rebuildUi() {
        // A new HUD and tutorial are built on every call, as in a language switch.
        hud = Hud(this)
        tutorial = Tutorial(this)
        // The controller is created once and kept, so its state survives HUD rebuilds.
        if (!this::ctl.isInitialized) ctl = Controller(this)
        // Order matters: the keys see input first, then the HUD stage, so touches on the UI never
        // reach the map.
        Gdx.input.inputProcessor = InputMultiplexer(keys, hud.stage, ctl.raw, GestureDetector(ctl))
        // Back is caught so the system does not close the app; back() handles it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true)
    }

    /** Shows a visited town read-only, with its visit bar; hands are lent through [lendHand]. */
    private fun showTown(ref: TownRef, f: Farm) {
        hud.panels.close(true)
        // Home is saved only when leaving it; moving from one visit to another saves nothing.
        if (!visiting) save(true)
        val now = Clock.now()
        visiting = true
        visitRef = ref
        barActors.forEach { it.remove() }
        // The visited town gets its own Ambient; the home one stays in homeAmbient for goHome.
        farm = f
        ambient = Ambient(f).apply { populate() }
        view.farm = f
        view.ambient = ambient
        view.readOnly = true
        view.townName = ref.name
        view.onHelp = { lendHand(it) }
        // The hand icon shows only on buildings with a job, and only in mate towns.
        view.helpIcon = { p -> if (isMateTown(ref) && home.friends.hands.offer(p, Clock.now()) != null) "ui_hand" else null }
        view.focus(36f, 34f)
        // The visit is recorded on the home farm, with whether it is a mate town.
        home.friends.visited(ref, isMateTown(ref), now)
        ref.uid?.let { Social.recordVisit(home, it) }
        barActors = listOf(visitBar(ref))
        hud.refreshHud()
    }

    /** Rebuilds the visit bar, e.g. after a like, a gift or a vote. */
    private fun refreshVisitBar() {
        // Does nothing without a current visit.
        val ref = visitRef ?: return
        if (!visiting) return
        barActors.firstOrNull()?.remove()
        barActors = listOf(visitBar(ref)) + barActors.drop(1)
    }

    /** A gift of [count] × [item] as the reward fly shows it. */
    private fun itemReward(item: String, count: Int): Map<String, Int> = mapOf(item to count)

    /**
     * The online part: the platform's backend behind Cloud, the restore offer and the swap to a
     * restored town, then the account check; Social starts once an account is online.
     */
    private fun startCloud() {
        // Without a platform cloud backend nothing online is started, not even Social.
        Cloud.backend = Host.platform.cloud ?: return
        Cloud.device = Host.platform.phoneName
        // The restore and swap callbacks are set before Cloud.start, which may call them.
        Cloud.offerRestore = { level, restore, keep -> askCloudRestore(level, restore, keep) }
        Cloud.onRestore = { restoreTown(it) }
        // Social is started again whenever the account comes online.
        Cloud.onOnline = { Social.start(home) }
        hookSocial()
        Cloud.start(home)
    }

    /** Writes this frame to the PNG file [path] and ends the run. */
    private fun shot(path: String) {
        val w = Gdx.graphics.backBufferWidth
        val h = Gdx.graphics.backBufferHeight
        // Read with a vertical flip, so the pixels are already in image order.
        val bytes = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true)
        // The back buffer's alpha is what blending left; a picture is opaque.
        for (i in 3 until bytes.size step 4) bytes[i] = -1
        val px = Pixmap(w, h, Pixmap.Format.RGBA8888)
        BufferUtils.copy(bytes, 0, px.pixels, bytes.size)
        // Written to the path made absolute, without extra flipping, and the run exits right
        // after.
        PixmapIO.writePNG(Gdx.files.absolute(File(path).absolutePath), px, Deflater.DEFAULT_COMPRESSION, false)
        px.dispose()
        Gdx.app.log("shot", "wrote $path")
        Gdx.app.exit()
    }

    /** Hands the crash that ended the last session, kept by [onUncaughtCrash], to the platform's report. */
    private fun reportLastCrash() {
        // Removed and flushed before the report, so a trace is reported only once.
        val trace = prefs.getString(LAST_CRASH, null) ?: return
        prefs.remove(LAST_CRASH)
        prefs.flush()
        Host.platform.report("last_crash", RuntimeException(trace))
    }

    companion object {
        const val AFTER_AD_MS = 500L
        const val BACK_REPEAT_MS = 300L
        /**
         * Seconds the splash must show before the platform cover is released.
         */
        const val COVER_HOLD = 0.35f
        const val DEVICE_PREFS = "happy_hay_valley_device"
        const val ENDGAME_PREFS = "happy_hay_valley_endgame"
        /**
         * Minimum seconds on the splash before the first game frame.
         */
        const val MIN_SPLASH = 2.2f
        /** Seconds between autosaves. */
        const val SAVE_EVERY = 30f
        /** The prefs key of the trace that the last crash left. */
        const val LAST_CRASH = "lastCrash"

        /**
         * The device-level keys that forgetPlayer keeps when it wipes the player's data.
         */
        val PHONE_PREFS: Set<String> = setOf(
            "lang", "sound", "music", "lowPower",
            "notify", "askedNotify", "notifyAsks", "notifyAskedAt", "clockMoved", "clockWall", "clockBoot", "rateAsks",
            "rateLast"
        )
    }
}

/** Keeps a fatal crash's trace for the next start's report, then hands the crash on to [previous]. */
private fun onUncaughtCrash(game: ZalreZoGame, previous: Thread.UncaughtExceptionHandler?, thread: Thread, e: Throwable) {
    // Any failure while storing the trace is ignored, so the previous handler is always called.
    runCatching {
        game.prefs.putString(ZalreZoGame.LAST_CRASH, "${thread.name}: ${e.stackTraceToString()}")
        game.prefs.flush()
    }
    // Passes the crash on to the handler that was installed before, when there was one.
    previous?.uncaughtException(thread, e)
}
