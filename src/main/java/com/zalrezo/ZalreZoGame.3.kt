/*
 * Main application adapter that tracks boot progress, frame pacing, store deliveries, friend and
 * sign-in prompts, and wiping a player's data. Most paths read and write the shared prefs store
 * and the home town state. Anything that touches hud first checks that it has been initialised, or
 * runs only from states where it already exists. Popup helpers stay quiet while visiting, during
 * the splash, or while a modal is open, so prompts never stack. pace runs each frame: it sets the
 * frame interval and samples frame times once to decide whether to drop to 30 fps.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.KTXTextureData
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Array
import java.util.Date

class ZalreZoGame : ApplicationAdapter() {
    lateinit var a: Assets

    private lateinit var batch: SpriteBatch

    /**
     * Counts finished entries of bootSteps; booted turns true once it reaches the list size.
     */
    private var bootStep: Int = 0

    private var forgotten: Boolean = false

    private var freshTown: Boolean = false

    lateinit var hud: Hud

    private var lastFrame: Long = 0L

    private var lowPower: Boolean = false

    private var paceDecided: Boolean = false

    private var paceN: Int = 0

    private var paceSkip: Float = 0f

    private var playTime: Float = 0f

    private var splash: Splash? = null

    lateinit var view: WorldView

    private var visiting: Boolean = false

    /**
     * Optional batch for world drawing; world falls back to the plain sprite batch when it is
     * null.
     */
    private var worldBatch: WorldBatch? = null

    private val bootSteps: List<() -> Unit>

    private var barActors: List<Actor> = emptyList()

    private val thanks = ArrayList<Thanks>()

    /**
     * Frame interval last requested from the platform; a negative value means the platform refused
     * it and pace sleeps by hand instead.
     */
    private var paceEvery: Int = 0

    private val paceFrames: FloatArray

    /**
     * Built only when a record argument is given; a missing script argument throws on first
     * access, and ffmpeg defaults to the plain command name.
     */
    private val director: Director? by lazy {
        val record = arg("record")
        if (record != null) {
            return@lazy Director(this, record, arg("script") ?: error("--record needs --script"), arg("ffmpeg") ?: "ffmpeg")
        }
        return@lazy null
    }

    /**
     * Without the dev argument this is always false, whatever is stored. With dev but no endgame
     * value it reads the stored flag. "off" stores false, and any other value stores true,
     * flushing so the choice lasts across launches.
     */
    private val endgame: Boolean by lazy {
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

    private val booted: Boolean
        get() = bootStep >= bootSteps.size

    private val world: Batch
        get() = worldBatch ?: batch

    /**
     * Store.grant returns null when nothing is granted, and then nothing else happens. Saving and
     * the cloud flush come before any UI work, so the grant is persisted even when no HUD exists
     * yet.
     */
    private fun deliver(id: String, receipt: String) {
        val granted = Store.grant(home, id, Clock.now(), receipt)
        if (granted != null) {
            Purchases.report(id, receipt, granted)
            save(true)
            Cloud.flush()
            if (this::hud.isInitialized) {
                rating.moment("purchase", home)
            }
            if (this::hud.isInitialized) {
                val tools = granted.third
                // The third part of the grant is a tool count given to every barn tool: 2 gives
                // each tool 2, and 0 gives an empty map.
                hud.rewardFromCenter(if (tools > 0) Content.barnTools.associateWith { tools } else emptyMap(), granted.first, 0, granted.second)
                hud.toast(I18n.get(if (id == "hire_builder") "builders.hired" else "purchased"))
                Sfx.cash()
                hud.panels.rebuild()
            }
        }
    }

    private fun forgetPlayer() {
        forgotten = true
        // A failure to cancel reminders must not stop the wipe that follows.
        runCatching {
            Host.platform.cancelReminders()
        }
        // Device-level settings survive; everything tied to the player is wiped.
        val keep = prefs.get().filterKeys { it in PHONE_PREFS }
        prefs.clear()
        prefs.put(keep)
        prefs.flush()
        // These two preference files are cleared whole, including the flag that endgame reads.
        for (name in listOf("happy_hay_valley_device", "happy_hay_valley_endgame")) {
            val device = Gdx.app.getPreferences(name)
            device.clear()
            device.flush()
        }
        Profile.forget()
    }

    /**
     * Returns null for a town with no uid, the player's own town, or when social is offline.
     * Otherwise it picks one button in this order: already friends, an incoming request to accept,
     * a request already sent, then add friend. again only acts while still visiting, so callbacks
     * that arrive after leaving change nothing.
     */
    private fun friendButton(ref: TownRef): Actor? {
        // Rebuilds the visit bar so the button reflects the new friendship state.
        fun again() {
            if (!visiting) {
                return
            }
            barActors.firstOrNull()?.remove()
            // Relies on the visit bar being the first entry of barActors; the other actors are
            // kept as they are.
            barActors = listOf(visitBar(ref)) + barActors.drop(1)
        }

        val uid = ref.uid
        if (uid == null || uid == Cloud.uid || !Social.online) {
            return null
        }
        val ui = hud.ui
        val people = ui.icon("ui_friends", 28f)
        val asking = Social.requests.firstOrNull { it.uid == uid }
        if (Social.isFriend(uid)) {
            return ui.button("btn_grey", people, I18n.get("fr.is_friend"), a.font) {
                hud.toast(I18n.get("fr.req.friend"))
            }
        }
        if (asking != null) {
            return ui.button("btn_green", people, I18n.get("fr.req_accept"), a.font) {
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
            Social.sendRequest(home, uid) { r ->
                hud.toast(I18n.get(when (r) {
                    "sent" -> "fr.req.sent"
                    "accepted" -> "fr.req.accepted"
                    "friend" -> "fr.req.friend"
                    "self" -> "fr.add.self"
                    "full" -> "fr.add.full"
                    else -> "fr.add.error"
                }))
                if (r == "sent" || r == "accepted") {
                    Sfx.done()
                }
                Track.ev("friend_request", "result" to r)
                again()
            }
        }
    }

    private fun friendNews() {
        // Friend tasks are brought up to date on every call, even when no popup is allowed.
        home.friends.tasks.ensure(Clock.now(), Social.friends.size)
        if (!this::hud.isInitialized || visiting || hud.modal || hud.panels.open || view.ghostType != null) {
            return
        }
        if (home.tutorial < 99) {
            return
        }
        // The welcome takes precedence, and any queued thanks wait for a later call.
        if (home.friends.invite.welcome) {
            openWelcome(hud.panels)
            return
        }
        if (thanks.isEmpty()) {
            return
        }
        // Copying then clearing the queue shows each thanks package only once.
        val packages = thanks.toList()
        thanks.clear()
        openThanks(hud.panels, packages)
    }

    private fun googleAsks() {
        if (visiting || splash != null || hud.modal || home.pendingLevelUps > 0 || arg("shot") != null) {
            return
        }
        if (!CloudNudge.linkable()) {
            return
        }
        // A fresh town can see the door only once, within its first 90 seconds at level 1 or
        // below, guarded by the stored googleDoor flag. Fresh towns return here either way, so
        // they never get the regular nudge in that session.
        if (freshTown) {
            if (playTime < 90f && home.level <= 1 && !prefs.getBoolean("googleDoor", false)) {
                prefs.putBoolean("googleDoor", true)
                prefs.flush()
                Track.ev("google_door", "choice" to "shown")
                openGoogleDoor(hud.panels)
            }
            return
        }
        if (home.tutorial < 99) {
            return
        }
        if (playTime < 60f) {
            return
        }
        val now = System.currentTimeMillis()
        // A null reason means no nudge is due. The stored level, buy flag and time are written
        // back below, so the next call to due sees this ask.
        val why = CloudNudge.due(
            home.level,
            home.stats["purchases"] ?: 0,
            prefs.getInteger("googleAskedLevel", 0),
            prefs.getBoolean("googleAskedBuy", false),
            prefs.getLong("googleAskedAt", 0L),
            now
        )
        if (why == null) {
            return
        }
        prefs.putLong("googleAskedAt", now)
        // Stores the milestone for the current level rather than the raw level.
        prefs.putInteger("googleAskedLevel", CloudNudge.milestone(home.level))
        if (why == "buy") {
            prefs.putBoolean("googleAskedBuy", true)
        }
        prefs.flush()
        Track.ev("google_nudge", "why" to why, "level" to home.level)
        openGoogleNudge(hud.panels, why)
    }

    private fun inviteToast(result: String) {
        hud.toast(I18n.get(when (result) {
            "self" -> "fr.add.self"
            "full" -> "fr.add.full"
            "unknown" -> "fr.add.unknown"
            "offline" -> "fr.ask.offline"
            "friend" -> "fr.add.ok"
            else -> "fr.add.error"
        }))
    }

    /**
     * The keys written here are in PHONE_PREFS, so they survive forgetPlayer.
     */
    private fun markClock() {
        prefs.putLong("clockMoved", Clock.moved)
        prefs.putLong("clockWall", System.currentTimeMillis())
        prefs.putLong("clockBoot", Host.platform.sinceBoot)
        prefs.flush()
    }

    /**
     * Runs only with the memdump argument. It reads the private static managedTextures map through
     * reflection and looks up the list for this app. The size is width times height times bytes
     * per pixel: a fixed 0.59052 for KTX data, otherwise 4, times 1.33 with mipmaps. For example,
     * a 1024x1024 mipmapped RGBA texture gives 4 × 1.33 = 5.32 MB. Lines are grouped by
     * description, and the 40 largest groups are appended to local mem.txt.
     */
    private fun memDump(tag: String) {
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
                    val mb = texture.width.toDouble() * texture.height * (
                        if (compressed) 0.59052
                        else (if (data.useMipMaps()) 1.33 else 1.0) * 4.0
                    ) / 1048576.0
                    Triple(mb, "${texture.width}x${texture.height} ${data::class.java.simpleName} mip=${data.useMipMaps()}", texture)
                }?.sortedByDescending { it.first } ?: emptyList()
                val stamp = Date()
                val total = items.sumOf { it.first }
                val sb = StringBuilder("== $tag $stamp textures=${items.size} total=${"%.1f".format(total)} MB\n")
                val groups = items.groupBy { it.second }.entries
                    .sortedByDescending { entry -> entry.value.sumOf { it.first } }.take(40)
                for ((desc, list) in groups) {
                    sb.append("  ${list.size} × $desc = ${"%.1f".format(list.sumOf { it.first })} MB\n")
                }
                Gdx.files.local("mem.txt").writeString(sb.toString(), true)
            }.onFailure {
                // Failures are appended to the same file.
                Gdx.files.local("mem.txt").writeString("dump failed: $it\n", true)
            }
        }
    }

    /**
     * Restores full lives and zeroes both timers. If a game_booth is placed, it centres the view
     * on it: x + w/2, y + d/2.
     */
    private fun refillHarvest() {
        farm.harvest.lives = Harvest.LIVES
        farm.harvest.lifeAt = 0L
        farm.harvest.hallAt = 0L
        val placed = farm.find("game_booth")
        if (placed != null) {
            view.focus(placed.x + placed.def.w / 2f, placed.y + placed.def.d / 2f)
        }
    }

    private fun pace() {
        val fps = arg("fps")?.toIntOrNull()
        // An fps argument overrides the device choice: above 30 gives interval 1, and 30 or less
        // gives 2. Otherwise low power or a device already marked slow gives 2.
        val every = if (fps != null) {
            if (fps > 30) 1 else 2
        } else if (lowPower || Device.slow30) 2 else 1
        // The platform is asked only when the interval changes, not every frame.
        if (every != paceEvery) {
            paceEvery = every
            if (!Host.platform.frameEvery(every)) {
                paceEvery = -every
            }
        }
        // The platform could not set the frame interval, so hold ~30 fps by sleeping.
        if (paceEvery < -1) {
            // Only the refused 2-frame case reaches here. If 20 ms have passed since the last
            // frame, it sleeps 13 ms. A left value outside 1..33, from an overrun or a clock jump,
            // skips the sleep.
            val left = 33L - (System.currentTimeMillis() - lastFrame)
            if (left in 1L..33L) {
                Thread.sleep(left)
            }
            lastFrame = System.currentTimeMillis()
        }
        // Sampling runs once, and only while rendering every frame, fully booted, with no splash
        // or modal that could skew frame times.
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
        // Frames over 22 ms missed the 60 fps budget. More than a quarter of samples being slow
        // marks the device slow30, and the next pace call then picks interval 2. With 40 samples,
        // 11 slow frames would trip it.
        val slow = paceFrames.count { it > 22f }
        if (slow <= paceFrames.size / 4) {
            return
        }
        Device.slow30 = true
        Gdx.app.log("pace", "$slow of ${paceFrames.size} frames missed 60: a steady 30 from now on")
        Track.ev("pace_30", "slow" to slow)
    }

    companion object {
        /**
         * Device-level keys that forgetPlayer copies back after clearing prefs.
         */
        private val PHONE_PREFS = setOf(
            "lang", "sound", "music", "lowPower", "notify", "askedNotify",
            "notifyAsks", "notifyAskedAt", "clockMoved", "clockWall",
            "clockBoot", "rateAsks", "rateLast"
        )
    }
}
