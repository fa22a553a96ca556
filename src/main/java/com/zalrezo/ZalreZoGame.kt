package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.Actor
import errors.ErrorLogger
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min

class ZalreZoGame(private val args: List<String> = emptyList()) : ApplicationAdapter() {
    lateinit var a: Assets
    private lateinit var batch: SpriteBatch
    lateinit var hud: Hud
    lateinit var farm: Farm
    private var home: Farm? = null
    lateinit var view: WorldView
    private var visiting = false
    private var visitRef: TownRef? = null
    private var visitEntry: ContestEntry? = null
    lateinit var ctl: Controller
    lateinit var tutorial: Tutorial
    private val director: Tutorial by lazy { Tutorial(a, this) }
    private val rating: Rating by lazy { Rating(a) }
    private val prefs: Preferences by lazy { Gdx.app.getPreferences(DEVICE_PREFS) }
    private val store: SaveStore by lazy { SaveStore(this) }
    val endgame: Boolean by lazy { arg("endgame") != null }
    private var photoFrames = 0

    private var worldBatch: WorldBatch? = null
    lateinit var ambient: Ambient
    private var homeAmbient: Ambient? = null

    private var splash: Splash? = null
    private var splashFrames = 0
    private var splashTime = 0f
    private var bootStep = 0
    private var barActors: List<Actor> = emptyList()
    private val thanks = ArrayList<Thanks>()
    private val argMemo = HashMap<String, String>()
    private val NO_ARG = "\u0000"
    private var freshTown = false
    private var forgotten = false
    private var lowPower = false
    private var wasRaining = false
    private var tickTimer = 0f
    private var saveTimer = 0f
    private var playTime = 0f
    private var fadeOut = 0f
    private var driftT = 0f
    private var frames = 0
    private var lastBack = 0L
    private var lastFrame = 0L
    private var startupAt = 0L

    /**
     * Steps run in list order. The lateinit a is assigned only in the second step, so later steps
     * run after it exists.
     */
    private val bootSteps: List<() -> Unit> = listOf(
        {
            Content.load(Gdx.files.internal("data/content.json").readString("UTF-8"))
            WorldMap.load(Gdx.files.internal("data/map.json").readString("UTF-8"))
        },
        {
            // Scale is the smaller of the width/1280 and height/720 ratios, never below 1:
            // 2560x1440 gives 2, and 1024x600 gives 0.8, which is raised to 1.
            a = Assets(max(1f, min(Gdx.graphics.backBufferWidth / 1280f, Gdx.graphics.backBufferHeight / 720f)))
        },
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

    private var paceFrames = FloatArray(60)
    private var paceEvery = 1
    private var paceN = 0
    private var paceDecided = false
    private var paceSkip = 0f
    private var drawnFrames = 0
    private var coverGone = false

    private var halloweenPopped = false

    /** Draws the splash and runs at most one boot step per frame. */
    private fun bootFrame(dt: Float) {
        splashTime += dt
        val splash = splash!!
        // The step index is read before the step runs, so with four steps the bar shows 0.5 while
        // the third step runs.
        val bootStep = bootStep
        val label = I18n.get(if (bootStep < bootSteps.size) "loading.$bootStep" else "loading.done")
        splash.draw(batch, dt, bootStep.toFloat() / bootSteps.size, label)
        drawnFrames++
        if (!coverGone && drawnFrames >= 10 && splashTime >= COVER_HOLD) {
            coverGone = true
            try {
                Host.platform.splashShown()
            } catch (e: Throwable) {
                ErrorLogger.report(e)
            }
        }
        if (arg("ui") == "splash") {
            splashFrames++
            val delay = arg("delay")?.toIntOrNull() ?: 150
            // Equality fires the shot exactly once, at frame 150 by default.
            if (splashFrames == delay) {
                arg("shot")?.let { shot(it) }
            }
        }
        // splashTime is never reset here, so after the first wait each later frame runs the next
        // step. The first wait is 0.05s only while the platform doesn't cover the splash and the
        // cover hasn't cleared; otherwise it is 0.6s.
        if (bootStep < bootSteps.size
            && splashTime > (if (!Host.platform.coversSplash && !coverGone) 0.05f else 0.6f)
        ) {
            bootSteps[bootStep]()
            this.bootStep++
            if (booted) {
                resize(Gdx.graphics.width, Gdx.graphics.height)
            }
        }
    }

    companion object {
        const val AFTER_AD_MS = 500L
        const val BACK_REPEAT_MS = 300L
        const val COVER_HOLD = 0.35f
        const val DEVICE_PREFS = "happy_hay_valley_device"
        const val ENDGAME_PREFS = "happy_hay_valley_endgame"
        const val MIN_SPLASH = 2.2f

        val PHONE_PREFS: Set<String> = setOf(
            "lang", "sound", "music", "lowPower",
            "notify", "askedNotify", "notifyAsks", "notifyAskedAt", "clockMoved", "clockWall", "clockBoot", "rateAsks",
            "rateLast"
        )
    }
}
