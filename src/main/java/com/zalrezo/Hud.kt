/*
 * Runs the heads-up display drawn over the town: one Stage holding five layer groups, plus an
 * actor whose act() drives a per-frame step. Layers are added in order (chrome, trays, popup,
 * talk, effects), so each draws over the ones before it. The frame step updates the panels and
 * polls key(). When the key's state changes, buildChrome lays the chrome out again, which also
 * re-captures the coin, cash and XP actors that reward effects fly to. Trays, dialogs, toasts and
 * tutorial pieces each keep a reference so a new one can replace or stack on the last, and the
 * modal flag follows the dialog list. Two top-level helpers at the end forward a fail key to
 * fail().
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.ExtendViewport
import kotlin.math.max
import kotlin.math.min

/**
 * The screen over the town: its stage, the top bar and the buttons with their live texts, toasts
 * and dialogs, reward effects, the trays and popups of a tapped thing, the placement and road
 * bars, and the tutorial's hint, pointer and speech. Coordinates handed in as x, y are screen
 * pixels, y down (gestures, WorldView.screen); the stage works in a 1280x720 view that extends.
 */
class Hud(val g: ZalreZoGame) {
    /**
     * A getter, so it reads g.a on every use instead of keeping its own copy of the reference.
     */
    val a: Assets get() = g.a
    /**
     * Built once, at construction, from the same assets object that the getter above returns.
     */
    val ui = Ui(g.a)
    /**
     * The ExtendViewport keeps at least 1280x720 world units and extends one axis to match the
     * window's aspect, so w and h can exceed those numbers.
     */
    val stage = Stage(ExtendViewport(1280f, 720f))
    /**
     * w and h are getters, so any layout code run after a viewport update sees the new extended
     * size.
     */
    val w: Float get() = stage.width
    val h: Float get() = stage.height
    /** The town on screen: the home town, or the one being visited. */
    val farm: Farm get() = g.farm
    /**
     * Every timed check in this class reads the time through here.
     */
    fun now(): Long = Clock.now()

    /** A white pixel for plain fills. */
    val white = TextureRegion(a.region("vehicle_px"), 1, 1, 2, 2)

    /**
     * layer() adds each group to the stage as it is created, so this declaration order is the draw
     * order, with chrome at the bottom.
     */
    private val chrome = layer()
    /**
     * Holds at most one tray, tracked by the tray field below.
     */
    private val trays = layer()
    /** Where the panels put their windows. */
    val popupLayer = layer()
    /**
     * Dialogs, speech, the tutorial hint and the folded guide pill live here, above the popups.
     */
    private val talk = layer()
    /** Above everything: flying rewards, toasts, dragged tools. */
    val fxLayer = layer()

    /** True while a dialog of the HUD (speech, message, question) or a modal panel holds the screen. */
    var modal = false
    /** What a panel opened through [panelToggle] should show first. */
    var openTarget: String? = null

    /**
     * Assigned in profile() on each full build of the chrome. While the chrome is hidden,
     * buildChrome returns before profile(), so these keep the actors of the last full build.
     */
    lateinit var xpTarget: Actor
        private set
    /**
     * Set only when the bottom-right build button is made, which happens when not hidden and not
     * visiting.
     */
    lateinit var shopButton: Actor
        private set
    /**
     * The coin and cash icons inside their top pills, set in pills(); flyTo aims at these and
     * pulseAndChime picks the sound by which one it hit.
     */
    private lateinit var coinTarget: Actor
    private lateinit var cashTarget: Actor

    /**
     * The one open tray. openTray replaces it and closeTransient removes it.
     */
    private var tray: Actor? = null
    val transientOpen: Boolean get() = tray != null
    /**
     * Kept so that a new toast can remove the previous one at once instead of overlapping it.
     */
    private var toastActor: Actor? = null
    /**
     * openTray reads this to move the hint out of a new tray's way.
     */
    private var hintActor: Actor? = null
    private var guide: Actor? = null
    /**
     * Open dialogs and speech boxes in opening order. modal is recomputed from this list whenever
     * one closes.
     */
    private val dialogs = ArrayList<Actor>()
    /**
     * Created once and added to fxLayer in init; frame() toggles its visibility and moves it each
     * frame.
     */
    private val arrow = ui.icon("ui_arrow", 64f).apply { touchable = Touchable.disabled; isVisible = false; setOrigin(Align.center) }
    private val ring = ui.icon("ui_fx_ring", 110f).apply { touchable = Touchable.disabled; isVisible = false }
    /**
     * Polled once per frame by frame(). Either a null function or a null result hides the arrow
     * and ring.
     */
    private var pointAt: (() -> Vector2?)? = null
    private var pointPulse = false
    /**
     * Set by the chrome's close button. It switches buildChrome to the two-button mode and is part
     * of key().
     */
    private var hidden = false
    /**
     * chromeKey is the key of the last build. keyWait counts down to the next comparison.
     */
    private var chromeKey = ""
    private var keyWait = 0f
    /**
     * Seconds of stage time, used only for the arrow's bob and the ring's pulse.
     */
    private var time = 0f

    /**
     * Property initializers run top to bottom, so Panels receives a Hud whose fields above already
     * exist; the init block then runs after this line.
     */
    val panels = Panels(this)

    init {
        // centerCamera is true, so the camera sits in the middle of the world and stage (0,0) is
        // the bottom-left corner.
        stage.viewport.update(Gdx.graphics.width, Gdx.graphics.height, true)
        // Runs after the viewport update so that w and h already give the new stage size.
        sizeLayers()
        // These are the first children of fxLayer, so toasts and flying rewards added later draw
        // over the arrow and ring.
        fxLayer.addActor(ring); fxLayer.addActor(arrow)
        // This actor is added to the root after the five layers, so its act runs after theirs
        // within each stage.act call and receives the same delta.
        stage.root.addActor(object : Actor() {
            override fun act(delta: Float) { super.act(delta); frame(delta) }
        })
        // Builds the first chrome and records chromeKey, so the first key check in frame() does
        // not rebuild again.
        buildChrome()
    }

    /**
     * childrenOnly lets touches on a layer's empty area pass through to the layers below and to
     * the world behind the stage.
     */
    private fun layer(): Group = Group().also { it.touchable = Touchable.childrenOnly; stage.addActor(it) }

    /** The layers span the stage, so the tables that fill them do. */
    private fun sizeLayers() {
        for (l in listOf(chrome, trays, popupLayer, talk, fxLayer)) l.setSize(w, h)
    }

    /**
     * The order matters: the viewport first, so w and h change; then the layers; then the tray is
     * closed, because its position was clamped to the old size; then the chrome is rebuilt for the
     * new size.
     */
    fun resize(width: Int, height: Int) {
        stage.viewport.update(width, height, true)
        sizeLayers()
        closeTransient()
        buildChrome()
    }

    /** Lays the chrome out again, e.g. after a visit, the tutorial's end or a new level. */
    fun refreshHud() {
        // Rebuilds at once instead of waiting up to half a second for the key check in frame().
        buildChrome()
    }

    // ---- per frame ----

    private fun frame(dt: Float) {
        time += dt
        // Panels get the same delta as the rest of the HUD, before the chrome check.
        panels.update(dt)
        // The key is compared at most every 0.5 s (about once every 30 frames at 60 fps). The
        // timer resets to 0.5 rather than carrying over any overshoot.
        keyWait -= dt
        if (keyWait <= 0f) {
            keyWait = 0.5f
            if (key() != chromeKey) buildChrome()
        }
        // Invoked fresh each frame, so a target that moves, such as a scrolled tile, is followed.
        val at = pointAt?.invoke()
        arrow.isVisible = at != null
        // The ring shows only when pulsing was requested and a point exists.
        ring.isVisible = at != null && pointPulse
        if (at != null) {
            // The arrow hangs over the point, tip down, and bobs.
            arrow.rotation = -90f
            // The absolute value of sin(6t) repeats every π/6 ≈ 0.52 s, so the arrow's base bobs
            // between 8 and 26 px above the point.
            arrow.setPosition(at.x - arrow.width / 2f, at.y + 8f + MathUtils.sin(time * 6f).let { if (it < 0) -it else it } * 18f)
            // The phase (time*1.5)%1 runs from 0 to 1 every 2/3 s. The ring grows from 1x to 1.4x
            // and fades from alpha 1 to 0; at phase 0.5 it is 132 px wide at alpha 0.5.
            val s = 1f + (time * 1.5f) % 1f * 0.4f
            ring.setSize(110f * s, 110f * s)
            // The ring is centred 30 px below the point, under the arrow's tip.
            ring.setPosition(at.x - ring.width / 2f, at.y - ring.height / 2f - 30f)
            ring.color.a = 1f - (time * 1.5f) % 1f
        }
    }

    /** What the chrome's layout depends on; a change lays it out again. */
    private fun key(): String {
        // Each part is state that changes which actors buildChrome adds. For example, a festival
        // starting adds its button, and a resize changes the size suffix.
        val now = now()
        return "${g.visiting}/${tutorialOn()}/${farm.level}/${farm.events.festival(now) != null}/" +
            "${farm.market.open()}/${farm.events.boost(now) != null}/$hidden/${w.toInt()}x${h.toInt()}"
    }

    /**
     * Any tutorial step below DONE counts as the tutorial running.
     */
    private fun tutorialOn() = farm.tutorial < Tutorial.DONE

    // ---- chrome ----

    private fun buildChrome() {
        // The key is recorded before building, so the next check in frame() matches unless the
        // state changes again.
        chromeKey = key()
        // Dropping the old children also drops their forever actions, so those stop polling.
        chrome.clearChildren()
        // In hidden mode only the photo button and the button that brings the chrome back are
        // shown, at the top right.
        if (hidden) {
            chrome.addActor(Table().apply {
                setFillParent(true); top().right().pad(12f)
                add(button("ui_camera") { g.takePhoto() }).size(72f).padRight(8f)
                add(button("ui_plus") { showChrome() }).size(72f)
            })
            return
        }
        // The reward targets exist even while visiting, hidden with the rest of the chrome.
        val top = Table().apply { setFillParent(true); top().pad(10f) }
        top.add(profile()).left().top()
        top.add().expandX()
        top.add(pills()).right().top()
        chrome.addActor(top)
        // While visiting, the profile and pills are built but hidden, so xpTarget, coinTarget and
        // cashTarget still point to fresh actors.
        top.isVisible = !g.visiting
        // A visited town gets no buttons at all.
        if (g.visiting) return

        // Read once here; a change in it alters the key, which triggers a rebuild.
        val tut = tutorialOn()
        chrome.addActor(Table().apply {
            setFillParent(true); bottom().right().pad(12f)
            // Collect-all is left out during the tutorial. Its forever action hides it whenever
            // collectAllText() is empty, meaning nothing is ready.
            if (!tut) add(button("ui_hand", ui.live(a.font) { collectAllText() }) { collectAllTap() }.also {
                it.addAction(Actions.forever(Actions.run { it.isVisible = collectAllText().isNotEmpty() }))
            }).size(120f, 80f).padRight(10f)
            // The badge shows while any building in the content counts as new for this town.
            val build = ui.badge(ui.button("btn_green", ui.icon("ui_toolbox", 52f), I18n.get("build_menu"), a.fontBig) {
                closeTransient(); panels.openBuildMenu()
            }) { hasNewBuildings() }
            // Captured so code outside can reach the build button, for example for tutorial
            // pointing.
            shopButton = build
            add(build).size(200f, 90f)
            // The placement and road bars take the bottom while they are up.
            addAction(Actions.forever(Actions.run { isVisible = g.view.ghostType == null && g.view.roadMode == 0 }))
        })
        // Both bars are always added. Each bar's own forever action decides when it shows, and the
        // bottom-right table hides itself while either is up.
        chrome.addActor(Table().apply { setFillParent(true); bottom().padBottom(12f); add(placementBar()) })
        chrome.addActor(Table().apply { setFillParent(true); bottom().padBottom(12f); add(roadBar()) })
        // During the tutorial only the settings button is added beyond the bars, and the side
        // columns are skipped.
        if (tut) {
            chrome.addActor(Table().apply {
                setFillParent(true); top().right().padTop(110f).padRight(12f)
                add(button("ui_gear", badge = { cloudNudge() }) { panels.openSettings() }).size(64f)
            })
            return
        }
        // A snapshot used to decide whether the festival button exists. The badges call now()
        // again on every check.
        val now = now()
        chrome.addActor(Table().apply {
            setFillParent(true); top().left().padTop(120f).padLeft(12f)
            // Stacks each button under the last, 64 px square with 6 px between them.
            fun item(b: Actor) { add(b).size(64f).padBottom(6f).row() }
            item(button("ui_mail", badge = { questsClaimable() }) { panels.openQuests() })
            item(button("ui_check", ui.live(a.fontSmall) { planProgressText() }, { planClaimable() }) { panels.openPlan() })
            item(button("ui_clock", badge = { canClaimCalendar() }) { panels.openCalendar() })
            item(button("ui_disc", badge = { wheelFree() }) { panels.openWheel() })
            item(button("ui_gift_box") { panels.openGifts() })
            item(button("ui_pass", badge = { eventsClaimable() }) { panels.openPass() })
            // The festival button exists only while a festival is running; festival presence is in
            // the key, so its start or end rebuilds this column.
            if (farm.events.festival(now) != null) item(button("ui_megaphone", badge = { festivalMilestoneReached() }) { panels.openFestival() })
            item(button("ui_gem") { panels.openDeals() })
        })
        chrome.addActor(Table().apply {
            setFillParent(true); top().right().padTop(110f).padRight(12f)
            fun item(b: Actor) { add(b).size(64f).padBottom(6f).row() }
            item(button("ui_friends", badge = { friendsAttention() }) { panels.openFriends() })
            item(button("ui_trophy", badge = { Rank.attention(farm) }) { panels.openRank() })
            item(button("ui_balloon", badge = { ordersReady() }) { panels.openOrders() })
            // The market button appears only while the market is open, which is also part of the
            // key.
            if (farm.market.open()) item(button("ui_market", badge = { farm.market.pending(now()) > 0 }) { panels.openMarket() })
            item(button("ui_gear", badge = { cloudNudge() }) { panels.openSettings() })
            item(button("ui_camera") { g.takePhoto() })
            item(button("ui_x") { hideChrome() })
        })
    }

    /** A square HUD button with an icon, an optional caption under it and an attention badge. */
    private fun button(icon: String, caption: Actor? = null, badge: (() -> Boolean)? = null, onClick: () -> Unit): Actor {
        // Every HUD button closes the open tray before running its action.
        val b = ui.button("btn_blue", null, null, a.font) { closeTransient(); onClick() }
        b.pad(4f)
        // With a caption under it, the icon shrinks from 46 to 36 px so both fit.
        b.add(ui.icon(icon, if (caption == null) 46f else 36f)).size(if (caption == null) 46f else 36f)
        if (caption != null) { b.row(); b.add(caption).padTop(-4f) }
        // Buttons without a badge test are returned bare, without the badge wrapper.
        return if (badge == null) b else ui.badge(b, badge)
    }

    /** Avatar, name, level and XP bar. */
    private fun profile(): Table = Table().apply {
        background = ui.np("pill_dark"); pad(6f, 6f, 10f, 16f)
        // Tapping the avatar opens the profile panel; its badge shows while Profile.unnamed(farm)
        // is true.
        add(ui.badge(ui.press(ui.avatar(farm.friends.face, 76f, farm.member(now()), Rank.myBand())) { panels.openProfile() }) {
            Profile.unnamed(farm)
        }).size(76f).padRight(10f)
        val right = Table()
        right.add(ui.live(a.font) { Profile.name(farm) }).left().colspan(2).row()
        val star = ui.stack(ui.icon("ui_star", 52f), ui.live(a.fontBig) { "${farm.level}" })
        // Rewards with XP fly to this star and pulse it.
        xpTarget = star
        right.add(star).size(52f).padRight(6f)
        // The bar's fill comes from xpFraction(), with the XP text stacked over it.
        right.add(ui.stack(Bar(a.patch("bar_bg"), a.patch("bar_xp")) { xpFraction() }, ui.live(a.fontSmall) { xpText() })).size(220f, 30f)
        add(right)
    }

    /** Boost, population, beauty, builders, coins and cash. */
    private fun pills(): Table = Table().apply {
        // The boost pill exists only while a boost runs at build time; boost presence is in the
        // key.
        if (farm.events.boost(now()) != null) add(pill("ui_burst", { boostText() }, false, null)).padRight(8f)
        add(pill("ui_people", { "${farm.popNow(now())}/${farm.popCap(now())}" }, false, null)).padRight(8f)
        add(pill("ui_flower", { "${farm.beauty(now())}" }, false) { panels.openBeauty() }).padRight(8f)
        add(pill("icon_hammer", { "${farm.busyBuilders(now())}/${farm.builders()}" }, false) { panels.openBuilders() }).padRight(8f)
        val coins = pill("icon_coin", { Ui.fmt(farm.coins) }, true) { panels.openCoinShop() }
        add(coins).padRight(8f)
        val cash = pill("icon_cash", { Ui.fmt(farm.cash) }, true) { panels.openCashShop() }
        add(cash)
        // getChild(0) is the first actor added to the pill, its icon, so rewards land on the coin
        // or cash icon rather than on the whole pill.
        coinTarget = coins.getChild(0); cashTarget = cash.getChild(0)
    }

    /** An icon and a live text; a shop's pill has a plus. */
    private fun pill(icon: String, text: () -> String, plus: Boolean, onClick: (() -> Unit)?): Table = Table().apply {
        background = ui.np("pill_dark"); pad(4f, 8f, 8f, 12f)
        add(ui.icon(icon, 40f)).size(40f)
        add(ui.live(a.font) { text() }).minWidth(50f).padLeft(4f)
        if (plus) add(ui.icon("ui_plus", 28f)).size(28f).padLeft(4f)
        if (onClick != null) ui.press(this) { closeTransient(); onClick() }
    }

    /**
     * A level needing zero or less XP shows a full bar; 30 XP into a 120 XP level gives 0.25.
     */
    private fun xpFraction(): Float {
        val need = farm.xpForLevel()
        return if (need <= 0) 1f else farm.xpInLevel().toFloat() / need
    }

    /**
     * At the top level it shows the total XP instead of progress within the level.
     */
    private fun xpText(): String =
        if (farm.level >= Content.maxLevel) Ui.fmt(farm.xp) else "${Ui.fmt(farm.xpInLevel())}/${Ui.fmt(farm.xpForLevel())}"

    /**
     * Outside a boost this returns an empty text.
     */
    private fun boostText(): String = farm.events.boost(now())?.let { I18n.get("boost." + it.name.lowercase()) } ?: ""

    /**
     * Claimed tasks over all tasks, for example 3/8.
     */
    private fun planProgressText(): String = "${farm.plan.tasks.count { it.claimed }}/${farm.plan.tasks.size}"

    private fun planClaimable() = farm.plan.claimable() > 0
    /**
     * A quest counts once its progress reaches its need, or the story has a step ready.
     */
    private fun questsClaimable() = farm.quests.any { farm.questProgress(it) >= it.need } || farm.story.ready(now())
    private fun canClaimCalendar() = farm.canClaimCalendar(g.today())
    /**
     * The free spin is marked whenever the last free spin's day is not today.
     */
    private fun wheelFree() = farm.wheelLastFree != g.today()
    private fun eventsClaimable() = farm.events.passClaimable() > 0
    private fun cloudNudge() = CloudNudge.mark(farm)
    private fun hasNewBuildings() = Content.buildings.values.any { farm.isNew(it) }
    /**
     * An order counts only when its wait has passed and the town can fill it now.
     */
    private fun ordersReady(): Boolean { val now = now(); return farm.orders.any { it.readyAt <= now && farm.canFill(it) } }

    private fun friendsAttention() = Social.requests.isNotEmpty() || farm.friends.giftsReady(now()).isNotEmpty() || farm.club.attention()

    /**
     * The badge shows when the tokens earned reach the next milestone's need.
     */
    private fun festivalMilestoneReached(): Boolean {
        val now = now()
        // The festival comes as a pair; its second part holds the milestones. Without a festival
        // there is no badge.
        val f = farm.events.festival(now)?.second ?: return false
        // Milestones done is the index of the next one. Once all are done getOrNull gives null and
        // the badge stays off. For example, with 2 done, index 2 is checked against the tokens.
        val next = f.milestones.getOrNull(farm.events.milestonesDone(now, f)) ?: return false
        return farm.events.tokensEarned(now, f) >= next.need
    }

    /**
     * Hiding also closes the tray, since the chrome it came from goes away.
     */
    private fun hideChrome() { hidden = true; closeTransient(); buildChrome() }
    private fun showChrome() { hidden = false; buildChrome() }

    // ---- collect all ----

    private fun ready(p: Placed, now: Long): Boolean = p.active(now) && when {
        p.def.isField || p.isOrchard -> p.isRipe(now)
        p.def.makes -> p.shelf.isNotEmpty()
        p.def.animal != null -> p.animals.any { it.ready(now) }
        else -> false
    }

    /**
     * The empty text for zero is what hides the collect-all button.
     */
    private fun collectAllText(): String {
        val now = now()
        val n = farm.placed.count { ready(it, now) }
        return if (n == 0) "" else "x$n"
    }

    private fun collectAllTap() {
        val now = now()
        // The farm is updated first so that the readiness checks see the current time.
        farm.update(now)
        var any = false
        // filter builds a new list before any collecting, so the loop does not iterate the
        // placements while they change.
        for (p in farm.placed.filter { ready(it, now) }) {
            val c = center(p)
            when {
                // harvest comes first in the expression, so it still runs when any is already
                // true.
                p.def.isField -> any = harvest(p, now) || any
                p.isOrchard -> {
                    val o = p.def.orchard!!
                    // The effect shows the orchard's fixed harvest amount and the fruit's XP once
                    // per pick.
                    if (farm.pick(p, now) is Result.Ok) { any = true; rewardFx(c.x, c.y, mapOf(o.fruit to o.harvest), 0, Content.item(o.fruit).xp) }
                }
                // collect() reports its own failure, yet any is set regardless, so a full barn
                // here does not add the final fail toast.
                p.def.makes -> { collect(p); any = true }
                else -> {
                    val product = p.def.animal!!.product
                    // Tries each animal slot and counts the collections that return Ok. For
                    // example, 3 ready hens give took = 3 and the XP is tripled.
                    val took = p.animals.indices.count { farm.collectAnimal(p, it, now) is Result.Ok }
                    if (took > 0) { any = true; rewardFx(c.x, c.y, mapOf(product to took), 0, Content.item(product).xp * took) }
                }
            }
        }
        // Nothing collected at all falls back to the barn's fail message.
        if (any) Sfx.collect() else fail("barn")
    }

    /**
     * The middle of the footprint, 60 px up, in screen pixels, which is what rewardFx expects.
     */
    private fun center(p: Placed): Vector2 = g.view.screen(p.x + p.def.w / 2f, p.y + p.def.d / 2f, 60f)

    // ---- placement and road bars ----

    private fun placementBar(): Table = Table().apply {
        background = ui.np("pill_dark"); pad(8f, 16f, 12f, 16f)
        // The hint text changes between moving, placeable and blocked.
        add(ui.live(a.font) { ghostHintText() }).minWidth(220f).padRight(12f)
        add(ui.icon("icon_coin", 34f)).size(34f)
        add(ui.live(a.font) { ghostCostText() }).minWidth(70f).padRight(12f)
        add(ui.button("btn_red", ui.icon("ui_cross", 44f)) { g.ctl.cancelPlacement() }).size(80f, 70f).padRight(8f)
        add(ui.button("btn_blue", ui.icon("ui_rotate", 44f)) { g.ctl.rotatePlacement() }).size(80f, 70f).padRight(8f)
        add(ui.button("btn_green", ui.icon("ui_check", 44f)) { g.ctl.confirmPlacement() }).size(80f, 70f)
        // The bar shows only while a placement ghost exists; it starts hidden, before the first
        // action runs.
        addAction(Actions.forever(Actions.run { isVisible = g.view.ghostType != null }))
        isVisible = false
    }

    /**
     * Moving takes precedence over the ok or blocked hint.
     */
    private fun ghostHintText(): String = when {
        g.view.moving != null -> I18n.get("hud.move_hint")
        g.view.ghostOk -> I18n.get("hud.place_hint")
        else -> I18n.get("fail.blocked")
    }

    private fun ghostCostText(): String {
        val type = g.view.ghostType ?: return ""
        // Moving a building and builds with a free credit left both show as free rather than at
        // the content cost.
        if (g.view.moving != null || (farm.freeBuilds[type] ?: 0) > 0) return I18n.get("hud.free")
        return Ui.fmt(Content.building(type).cost)
    }

    private fun roadBar(): Table = Table().apply {
        background = ui.np("pill_dark"); pad(8f, 16f, 12f, 16f)
        add(ui.live(a.font) { roadHint() }).colspan(5).padBottom(6f).row()
        val kinds = Table()
        // One button per road kind. After the fifth (i == 4) a new row starts, so the kinds sit in
        // two rows.
        Farm.ROAD_ORDER.forEachIndexed { i, kind ->
            val b = ui.button("btn_grey", null, roadKindName(kind), a.fontSmall) { g.ctl.startRoads(1, Farm.ROAD_ORDER[i]) }
            // Polled every frame so the tint follows the current mode and kind.
            b.addAction(Actions.forever(Actions.run { tintRoadButton(kind, b) }))
            kinds.add(b).height(52f).pad(2f)
            if (i == 4) kinds.row()
        }
        add(kinds)
        // Mode 1 without a kind argument lays roads; mode 2 erases; stopRoads leaves road mode.
        add(ui.button("btn_blue", ui.icon("ui_toolbox", 40f)) { g.ctl.startRoads(1) }).size(70f, 60f).padLeft(8f)
        add(ui.button("btn_orange", ui.icon("ui_trash", 40f)) { g.ctl.startRoads(2) }).size(70f, 60f).padLeft(4f)
        add(ui.button("btn_green", ui.icon("ui_check", 40f)) { g.ctl.stopRoads() }).size(70f, 60f).padLeft(4f)
        // The road bar shows in any road mode other than 0.
        addAction(Actions.forever(Actions.run { isVisible = g.view.roadMode != 0 }))
        isVisible = false
    }

    /**
     * In erase mode it shows the erase hint; otherwise it shows the kind being laid and that
     * kind's cost from ROAD_COSTS.
     */
    private fun roadHint(): String =
        if (g.view.roadMode == 2) I18n.get("hud.road_erase")
        else I18n.f("hud.road_lay", roadKindName(g.view.roadKind), Farm.ROAD_COSTS[g.view.roadKind])

    /** The road kind being laid shows bright, the others dim. */
    private fun tintRoadButton(kind: Int, b: Table) {
        // Only mode 1 lights a button; in erase mode every kind button is dim.
        val on = g.view.roadMode == 1 && g.view.roadKind == kind
        b.color.set(if (on) Color.WHITE else Color.LIGHT_GRAY)
    }

    // ---- messages ----

    /** A short message at the top of the screen; a new one replaces the last. */
    fun toast(text: String) {
        // The old toast goes at once, even in the middle of its fade.
        toastActor?.remove()
        val t = Table().apply {
            background = ui.np("pill_dark"); pad(10f, 24f, 14f, 24f)
            // Texts longer than 40 characters wrap at min(900, w - 80) px; shorter ones stay on
            // one line.
            add(if (text.length > 40) ui.text(text, a.font, Color.WHITE, min(900f, w - 80f)) else ui.label(text, a.font))
            touchable = Touchable.disabled
            pack()
            // Centred horizontally, with its top 130 px below the top of the stage.
            setPosition((w - width) / 2f, h - 130f - height)
            color.a = 0f
            // It fades in over 0.15 s, holds for 2.2 s and fades out over 0.4 s, about 2.75 s in
            // all, and then removes itself.
            addAction(Actions.sequence(Actions.fadeIn(0.15f), Actions.delay(2.2f), Actions.fadeOut(0.4f), Actions.removeActor()))
        }
        toastActor = t
        fxLayer.addActor(t)
    }

    /** Says why something failed; an Ok result says nothing. */
    fun fail(r: Result) {
        // Any non-Fail result returns silently, without sound or toast.
        if (r !is Result.Fail) return
        Sfx.error()
        toast(I18n.fail(r))
    }

    fun fail(reason: String, arg: Int = 0) = fail(Result.Fail(reason, arg))

    /** Something is missing, e.g. the inputs of a trade. */
    fun need(reason: String) = fail(reason)

    /** Short of coins or cash: says so and opens their shop. */
    fun notEnough(what: String) {
        // Shortfalls of cash or coins also open their shop; any other key only shows the toast.
        fail(what)
        when (what) {
            "cash" -> panels.openCashShop()
            "coins" -> panels.openCoinShop()
        }
    }

    /** Short of cash for a cost of [amount]: the pack that covers the shortfall, else the cash shop. */
    fun needCash(amount: Int) {
        fail("cash", amount)
        // The pack is sized to the shortfall; needing 50 cash with 20 asks packFor for 30. Without
        // a fitting pack the cash shop opens.
        Store.packFor(farm, amount - farm.cash)?.let { panels.openShort(it, amount) } ?: panels.openCashShop()
    }

    /** A message with an OK button. */
    fun show(title: String, msg: String) {
        // box is lateinit because the close callbacks are created before dialog() returns it; they
        // can only run after it is set.
        lateinit var box: Actor
        // The window is at most 760 px wide and 20 px narrower than the stage on each side.
        val (win, inner) = ui.window(title, min(760f, w - 40f), 380f) { closeDialog(box) }
        inner.add(ui.text(msg, a.fontBody, DARK, win.width - 80f)).width(win.width - 80f).expand().row()
        inner.add(ui.button("btn_green", null, I18n.get("ok"), a.fontBig) { closeDialog(box) }).size(220f, 70f)
        box = dialog(win)
    }

    /** A question with yes and no; [value] gives its text. */
    fun confirm(value: () -> String, yes: () -> Unit, no: () -> Unit = {}) {
        lateinit var box: Actor
        // Closing the window counts as no and runs the no callback.
        val (win, inner) = ui.window(I18n.get("confirm"), min(760f, w - 40f), 380f) { closeDialog(box); no() }
        inner.add(ui.text(value(), a.fontBody, DARK, win.width - 80f)).width(win.width - 80f).colspan(2).expand().row()
        inner.add(ui.button("btn_grey", null, I18n.get("no"), a.fontBig) { closeDialog(box); no() }).size(220f, 70f).padRight(20f)
        inner.add(ui.button("btn_green", null, I18n.get("yes"), a.fontBig) { closeDialog(box); yes() }).size(220f, 70f)
        box = dialog(win)
    }

    /** A character's face and speech bubble; a tap anywhere goes on. */
    fun say(who: String, text: String, onDone: () -> Unit) {
        // A full-screen group with a light 0.3 dim, the face at the bottom left and the bubble
        // beside it.
        val box = Group().apply { setSize(w, h) }
        box.addActor(Image(white).apply { color = Color(0f, 0f, 0f, 0.3f); setSize(w, h) })
        box.addActor(ui.icon("face_$who", 180f).apply { setPosition(30f, 30f) })
        // The bubble's text width leaves room for the face: at most 780 px, else the stage width
        // minus 300.
        val tw = min(780f, w - 300f)
        box.addActor(Table().apply {
            background = ui.np("speech"); pad(22f, 30f, 26f, 30f)
            add(ui.text(text, a.fontBody, DARK, tw)).width(tw).row()
            add(ui.label(I18n.get("hud.tap"), a.fontSmall, DARK)).right().padTop(6f)
            pack(); setPosition(230f, 60f)
        })
        // The whole box takes taps, so a tap anywhere, dimmed area included, closes it.
        box.touchable = Touchable.enabled
        box.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) { Sfx.click(); closeDialog(box); onDone() }
        })
        // Unlike dialog(), speech plays no open sound, but it does join the dialog list and set
        // modal.
        talk.addActor(box); dialogs.add(box); modal = true
    }

    private fun dialog(win: Group): Actor {
        val box = Group().apply { setSize(w, h) }
        // The dim image is touchable, so taps beside the window land on it and never reach the
        // layers below.
        box.addActor(Image(white).apply { color = Color(0f, 0f, 0f, 0.55f); setSize(w, h); touchable = Touchable.enabled })
        // The window is centred on the stage.
        win.setPosition((w - win.width) / 2f, (h - win.height) / 2f)
        box.addActor(win)
        talk.addActor(box); dialogs.add(box); modal = true
        Sfx.open()
        return box
    }

    private fun closeDialog(box: Actor) {
        box.remove(); dialogs.remove(box)
        // modal stays true while any other dialog is still open, so nested dialogs keep the screen
        // held.
        modal = dialogs.isNotEmpty()
    }

    // ---- rewards ----

    /** Rewards fly from the middle of the screen. */
    fun rewardFromCenter(items: Map<String, Int>, coins: Int, xp: Int, cash: Int = 0) =
        rewardFx(Gdx.graphics.width / 2f, Gdx.graphics.height / 2f, items, coins, xp, cash)

    /** Shows what was won at a screen point: each part rises there, and coins, cash and XP fly to their counters. */
    fun rewardFx(x: Float, y: Float, items: Map<String, Int>, coins: Int, xp: Int, cash: Int = 0) {
        // Each part is an icon, an amount and an optional counter to fly to; item parts have none.
        // Parts with zero amounts are skipped.
        val parts = ArrayList<Triple<TextureRegion, Int, Actor?>>()
        items.forEach { (id, n) -> if (n > 0) parts.add(Triple(a.icon(id), n, null)) }
        if (coins > 0) parts.add(Triple(a.icon("coin"), coins, coinTarget))
        if (cash > 0) parts.add(Triple(a.icon("cash"), cash, cashTarget))
        if (xp > 0) parts.add(Triple(a.icon("xp"), xp, xpTarget))
        // Converted once; every part below works in stage coordinates.
        val at = toStage(x, y)
        parts.forEachIndexed { i, (region, n, to) ->
            val px = at.x + (i - (parts.size - 1) / 2f) * 110f
            // Parts are spread 110 px apart around the point, since the offset is i minus half of
            // (count - 1). With 3 parts the offsets are -110, 0 and 110. Each rises 0.08 s after
            // the one before it.
            rise(region, "+" + Ui.fmt(n), px, at.y, i * 0.08f)
            // A part's flight starts 0.3 s after its own rise, so the rise is seen first.
            if (to != null) flyTo(region, px, at.y, to, 0.3f + i * 0.08f)
        }
    }

    /** A number over a point, e.g. the coins a building cost. */
    fun floatText(text: String, x: Float, y: Float) {
        val at = toStage(x, y)
        // With no icon, only the text rises.
        rise(null, text, at.x, at.y, 0f)
    }

    /** The population a new house brings. */
    fun floatPop(x: Float, y: Float, pop: Int) {
        val at = toStage(x, y)
        // Starts 40 px above the point.
        rise(a.region("ui_people"), "+$pop", at.x, at.y + 40f, 0f)
    }

    /** [region] flies from a screen point to [to], which then pulses. */
    fun fly(region: TextureRegion, x: Float, y: Float, to: Actor) {
        val at = toStage(x, y)
        // With no delay, the flight starts at once.
        flyTo(region, at.x, at.y, to, 0f)
    }

    private fun rise(region: TextureRegion?, text: String, x: Float, y: Float, delay: Float) {
        val t = Table().apply {
            // Each number gets its icon only when one is given.
            if (region != null) add(ui.img(region, 44f)).size(44f)
            add(ui.label(text, a.fontBig)).padLeft(4f)
            touchable = Touchable.disabled
            // Centred on the point and transparent until its delay ends.
            pack(); setPosition(x - width / 2f, y - height / 2f)
            color.a = 0f
            // After the delay it appears, rises 90 px over 1.1 s, fades during the last 0.4 s, and
            // is then removed.
            addAction(Actions.sequence(Actions.delay(delay), Actions.alpha(1f),
                Actions.parallel(Actions.moveBy(0f, 90f, 1.1f, Interpolation.pow2Out), Actions.sequence(Actions.delay(0.7f), Actions.fadeOut(0.4f))),
                Actions.removeActor()))
        }
        fxLayer.addActor(t)
    }

    private fun flyTo(region: TextureRegion, x: Float, y: Float, to: Actor, delay: Float) {
        // The target's centre is read once, at the start, so a target that moves during the flight
        // is not followed.
        val end = to.localToStageCoordinates(Vector2(to.width / 2f, to.height / 2f))
        val img = ui.img(region, 48f).apply {
            touchable = Touchable.disabled
            // The 48 px image is centred on the start point.
            setPosition(x - 24f, y - 24f)
            color.a = 0f
        }
        // pow2In starts slowly and speeds up. On arrival the target pulses and plays its sound
        // before the image is removed.
        img.addAction(Actions.sequence(Actions.delay(delay), Actions.alpha(1f),
            Actions.moveTo(end.x - 24f, end.y - 24f, 0.6f, Interpolation.pow2In),
            Actions.run { pulseAndChime(to) }, Actions.removeActor()))
        fxLayer.addActor(img)
    }

    private fun pulseAndChime(to: Actor) {
        // A Group draws its scale only when transform is on, so the pulse needs it.
        if (to is Group) to.isTransform = true
        to.setOrigin(Align.center)
        // A quick pop to 1.25x over 0.07 s, then a swing back to 1x over 0.15 s.
        to.addAction(Actions.sequence(Actions.scaleTo(1.25f, 1.25f, 0.07f), Actions.scaleTo(1f, 1f, 0.15f, Interpolation.swingOut)))
        // The sound is chosen by comparing with the targets; any actor other than the XP or cash
        // target plays the coin sound.
        when (to) {
            xpTarget -> Sfx.xp()
            cashTarget -> Sfx.cash()
            else -> Sfx.coin()
        }
    }

    /**
     * Screen y runs down and stage y runs up; the viewport handles the flip and the scaling.
     */
    private fun toStage(x: Float, y: Float): Vector2 = stage.screenToStageCoordinates(Vector2(x, y))

    // ---- trays and popups of a tapped thing ----

    fun closeTransient() {
        // Removes the open tray and clears the reference, so transientOpen becomes false.
        tray?.remove(); tray = null
    }

    /** Opens [t] as the one tray, over the screen point (x, y) and kept on screen. */
    private fun openTray(t: Table, x: Float, y: Float) {
        // Only one tray is open at a time; an open one is closed first.
        closeTransient()
        t.background = ui.np("card"); t.pad(14f, 18f, 20f, 18f)
        t.pack()
        val at = toStage(x, y)
        // The tray goes 50 px above the point, or 50 px below it if it would reach within 10 px of
        // the top.
        var ty = at.y + 50f
        if (ty + t.height > h - 10f) ty = at.y - 50f - t.height
        // The tray is kept 10 px inside the stage. max keeps the upper bound at or above 10 when
        // the tray is wider or taller than the stage. At x = 1200 with a 400 px tray on a 1280
        // stage, clamp(1000, 10, 870) gives 870.
        t.setPosition(MathUtils.clamp(at.x - t.width / 2f, 10f, max(10f, w - t.width - 10f)), MathUtils.clamp(ty, 10f, max(10f, h - t.height - 10f)))
        // Transform and a centred origin let the tray pop from 0.85x to 1x.
        t.isTransform = true; t.setOrigin(Align.center)
        t.setScale(0.85f)
        t.addAction(Actions.scaleTo(1f, 1f, 0.15f, Interpolation.swingOut))
        trays.addActor(t)
        tray = t
        // A tutorial hint in the tray's way moves to the foot of the screen, leaving the tray free.
        hintActor?.let { if (it.y < t.y + t.height && t.y < it.y + it.height) it.y = 12f }
    }

    private fun title(t: Table, text: String, span: Int = 1) {
        t.add(ui.label(text, a.fontBig, DARK)).colspan(span).padBottom(6f).row()
    }

    /** A cash button whose price is [cost]. */
    private fun cashButton(cost: () -> String, onClick: () -> Unit): Table =
        ui.button("btn_green", null, null, a.font, onClick).also {
            // The price is read through cost() rather than fixed, so it can change while the tray
            // is open.
            it.add(ui.live(a.font) { cost() })
            it.add(ui.itemIcon("cash", 28f)).size(28f).padLeft(4f)
        }

    /** A tool in a tray: dragged over the fields it acts on each; let go elsewhere, on the field tapped last. */
    private fun tool(region: TextureRegion, size: Float, onApply: (Placed, Long) -> Boolean): Image =
        ui.img(region, size).also { it.addListener(ToolDragListener(it, region, this, onApply)) }

    /** A field: the sickle when ripe, the time and its skips while growing, the crops when empty. */
    fun fieldTray(p: Placed, x: Float, y: Float) {
        // Taken once to choose which case the tray shows; the timers inside call now() again.
        val now = now()
        val t = Table()
        val crop = p.crop
        when {
            // Ripe: only the sickle, which harvests each field it is dragged over.
            crop != null && p.isRipe(now) -> {
                title(t, I18n.item(crop))
                t.add(tool(a.region("ui_sickle"), 90f) { f, at -> harvest(f, at) }).size(90f)
            }
            crop != null -> {
                title(t, I18n.f("hud.ripe_in", I18n.item(crop)), 2)
                t.add(ui.itemIcon(crop, 56f)).size(56f)
                t.add(ui.live(a.fontBig, DARK) { I18n.time(p.ripeAt() - now()) }).row()
                t.add(cashButton({ "${Content.skipCash(p.ripeAt() - now())}" }) {
                    // The live time is read when the button is pressed, so the skip applies to
                    // what remains then.
                    val r = farm.finishField(p, now())
                    if (r is Result.Fail) fail(r) else { Sfx.done(); closeTransient() }
                }).height(56f).colspan(2).padTop(6f).row()
                // The video button's wait is read live through the lambda; skip() applies the cut.
                t.add(panels.adSkipButton("field_skip", { p.ripeAt() - now() }, a.fontSmall) { skip(p) }).size(200f, 50f).colspan(2).padTop(4f)
            }
            else -> {
                title(t, I18n.get("hud.plant"), 6)
                val crops = Content.crops.values.sortedBy { it.level }
                // Unlocked crops plus the first locked one, as a teaser. At level 5 with crops of
                // levels 1, 3, 7 and 9, the tray shows 1, 3 and 7.
                val shown = crops.filter { it.level <= farm.level } + crops.filter { it.level > farm.level }.take(1)
                shown.forEachIndexed { i, c ->
                    val cell = Table()
                    if (c.level <= farm.level) {
                        cell.add(tool(a.icon(c.id), 64f) { f, at -> plantCrop(c, f, at) }).size(64f).row()
                        cell.add(ui.live(a.fontSmall, DARK) { cropCountText(c) })
                    } else {
                        cell.add(ui.stack(ui.itemIcon(c.id, 64f).apply { color.set(0.4f, 0.4f, 0.4f, 1f) }, ui.icon("ui_lock", 40f))).size(64f).row()
                        cell.add(ui.label(I18n.f("requires_level", c.level), a.fontSmall, DARK))
                        // Tapping a locked crop reports the level it needs.
                        ui.tappable(cell) { fail("level", c.level) }
                    }
                    t.add(cell).pad(4f)
                    // Six crops per row.
                    if (i % 6 == 5) t.row()
                }
                // The replant-all button appears only when more than one field can be replanted.
                if (farm.replantable(now).size > 1) {
                    t.row()
                    t.add(ui.button("btn_blue", null, I18n.get("hud.replant"), a.font) { replantAll() }).colspan(6).height(56f).padTop(6f)
                }
            }
        }
        openTray(t, x, y)
    }

    /** A video takes time off a growing field or tree, as Farm.adSkip does for waits; one that ends the wait closes the tray. */
    private fun skip(p: Placed) {
        // Skipping is refused on an empty field or one already ripe.
        val left = p.ripeAt() - now()
        if (p.crop == null || left <= 0) return fail("ready")
        // farm.adCut(left) is taken off plantedAt, and the ad counter is bumped. The tray closes
        // only if the field now reads ripe.
        p.plantedAt -= farm.adCut(left)
        farm.bump("ad_skip")
        if (p.isRipe(now())) closeTransient()
    }

    /** Seeds in the barn, else the coins a seed costs. */
    private fun cropCountText(c: Crop): String {
        val n = farm.count(c.id)
        // A free seed shows the free text instead of a zero.
        return if (n > 0) "x$n" else { val price = farm.seedPrice(c.id); if (price == 0) I18n.get("hud.free") else "$price" }
    }

    private fun plantCrop(c: Crop, f: Placed, now: Long): Boolean {
        val r = farm.plant(f, c.id, now)
        // A busy field, such as one already planted under the drag, fails silently; other failures
        // are shown. The boolean tells the drag whether the action took effect.
        if (r is Result.Fail) { if (r.reason != "busy") fail(r); return false }
        return true
    }

    private fun harvest(f: Placed, now: Long): Boolean {
        // The crop is kept before harvesting, and the amount shown is the barn count after minus
        // before; 10 before and 12 after shows +2.
        val crop = f.crop ?: return false
        val before = farm.count(crop)
        val r = farm.harvest(f, now)
        // Only a full barn is reported; other failures, such as dragging over unripe fields, stay
        // silent.
        if (r is Result.Fail) { if (r.reason == "barn") fail(r); return false }
        val c = center(f)
        rewardFx(c.x, c.y, mapOf(crop to farm.count(crop) - before), 0, Content.item(crop).xp)
        Sfx.harvest()
        return true
    }

    private fun replantAll() {
        val n = farm.replantAll(now())
        closeTransient()
        // Zero replanted is reported as a shortage of coins.
        if (n > 0) { Sfx.plant(); toast(I18n.f("hud.replanted", n)) } else fail("coins")
    }

    /** An orchard that is not ripe: its time and skips, or, withered, its revival. */
    fun orchardTray(p: Placed, x: Float, y: Float) {
        val t = Table()
        title(t, I18n.building(p.type))
        // A withered tree offers revival by cash or by videos instead of the timer.
        if (p.withered()) {
            t.add(ui.text(I18n.get("hud.withered"), a.fontBody, DARK, 300f)).width(300f).row()
            t.add(cashButton({ "${farm.reviveCash(p)}" }) {
                val r = farm.revive(p, now(), false)
                if (r is Result.Fail) fail(r) else { Sfx.done(); closeTransient() }
            }).height(56f).padTop(6f).row()
            // The caption shows the current video step of this tree's revive key against the
            // number of videos required.
            t.add(ui.video(200f, text = { ui.watchCount(farm.adStep(farm.reviveKey(p)), farm.reviveVideos(p)) }) {
                panels.watchAd("revive") { reviveVideoStep(p) }
            }).size(200f, 50f).padTop(4f)
        } else {
            t.add(ui.live(a.fontBig, DARK) { I18n.time(p.ripeAt() - now()) }).row()
            t.add(cashButton({ "${Content.skipCash(p.ripeAt() - now())}" }) {
                val r = farm.finishField(p, now())
                if (r is Result.Fail) fail(r) else { Sfx.done(); closeTransient() }
            }).height(56f).padTop(6f).row()
            t.add(panels.adSkipButton("tree_skip", { p.ripeAt() - now() }, a.fontSmall) { skip(p) }).size(200f, 50f).padTop(4f)
        }
        openTray(t, x, y)
    }

    /** One video towards a revival; the last of them revives the tree. */
    private fun reviveVideoStep(p: Placed) {
        // videoStep returns false until the last required video. Only then is the revival run,
        // with its third argument true.
        if (!farm.videoStep(farm.reviveKey(p), farm.reviveVideos(p))) return
        val r = farm.revive(p, now(), true)
        if (r is Result.Fail) fail(r) else { Sfx.done(); closeTransient() }
    }

    /** A building under construction: time left, finish for cash or by video, move. */
    fun buildInfo(p: Placed, x: Float, y: Float) {
        val t = Table()
        title(t, I18n.building(p.type))
        // The remaining build time is read live, so the timer counts down while the tray is open.
        t.add(ui.live(a.fontBig, DARK) { I18n.time(farm.buildLeft(p, now())) }).row()
        t.add(cashButton({ "${Content.skipCash(farm.buildLeft(p, now()))}" }) {
            val r = farm.finishBuild(p, now())
            if (r is Result.Fail) fail(r) else { Sfx.done(); closeTransient() }
        }).height(56f).padTop(6f).row()
        t.add(panels.adSkipButton("build_skip", { farm.buildLeft(p, now()) }, a.fontSmall) {
            // A video takes time off the build through farm.adSkip; only a failure is reported.
            farm.adSkip("build", p, now()).let { if (it is Result.Fail) fail(it) }
        }).size(200f, 50f).padTop(4f).row()
        // The move button appears only for building types that Farm.movable allows.
        if (Farm.movable(p.type)) t.add(ui.button("btn_blue", null, I18n.get("hud.move"), a.font) {
            closeTransient(); g.ctl.startMove(p)
        }).height(52f).padTop(4f)
        openTray(t, x, y)
    }

    /** A title and lines at a screen point; a decoration also gets its sell (or, a tree, chop) button. */
    fun info(title: String, lines: List<String>, x: Float, y: Float, placed: Placed? = null) {
        val t = Table()
        title(t, title)
        lines.forEach { t.add(ui.text(it, a.fontBody, DARK, 360f)).width(360f).row() }
        // Only decorations get a sell button, priced at their resale value.
        if (placed != null && placed.def.cat == Cat.DECOR) {
            val price = ui.price("coin", placed.def.resale)
            // A type whose name contains any of the TREEISH parts gets the chop button and sound
            // instead of sell.
            if (WorldView.TREEISH.any { placed.type.contains(it) })
                t.add(ui.button("btn_orange", ui.icon("ui_sickle", 36f), I18n.get("hud.chop"), a.font) { sellDecor(placed, x, y, true) }.apply { add(price).padLeft(8f) }).height(56f).padTop(8f)
            else
                t.add(ui.button("btn_orange", null, I18n.get("hud.sell"), a.font) { sellDecor(placed, x, y, false) }.apply { add(price).padLeft(8f) }).height(56f).padTop(8f)
        }
        openTray(t, x, y)
    }

    private fun sellDecor(p: Placed, x: Float, y: Float, chop: Boolean) {
        val r = farm.sellDecor(p)
        // The tray closes whether or not the sale succeeds.
        closeTransient()
        if (r is Result.Fail) return fail(r)
        if (chop) Sfx.harvest() else Sfx.sell()
        // The highlight is compared by identity and cleared if it still points at the sold
        // decoration.
        if (g.view.highlight === p) g.view.highlight = null
        // The resale coins fly from the tapped point to the coin counter.
        rewardFx(x, y, emptyMap(), p.def.resale, 0)
    }

    /** Collects a maker's shelf at the building. */
    fun collect(p: Placed) {
        // got lists one entry per item taken. groupingBy counts them, so [egg, egg, milk] shows
        // egg 2 and milk 1, and XP is the sum over every entry.
        val got = farm.collect(p, now())
        // An empty result is shown as a full barn.
        if (got.isEmpty()) return fail("barn")
        Sfx.collect()
        val c = center(p)
        rewardFx(c.x, c.y, got.groupingBy { it }.eachCount(), 0, got.sumOf { Content.item(it).xp })
    }

    /** A road tile: its kind, with its details and the road tools. */
    fun roadTray(tx: Int, ty: Int, x: Float, y: Float) {
        val t = Table()
        // The title names the kind of this tile, and the two buttons below share its span.
        title(t, roadKindName(farm.roadKind(tx, ty)), 2)
        t.add(ui.button("btn_blue", ui.icon("ui_excl", 36f)) { showTileInfo(tx, ty) }).size(70f, 60f).padRight(8f)
        t.add(ui.button("btn_green", ui.icon("ui_toolbox", 36f), I18n.get("cat.road"), a.font) { showTileMenu(tx, ty) }).height(60f)
        openTray(t, x, y)
    }

    private fun showTileInfo(tx: Int, ty: Int) {
        val kind = farm.roadKind(tx, ty)
        // The centre of the tile, in screen pixels, for placing the info tray.
        val s = g.view.screen(tx + 0.5f, ty + 0.5f, 0f)
        info(roadKindName(kind), listOf(I18n.f("hud.road_cost", Farm.ROAD_COSTS[kind])), s.x, s.y)
    }

    private fun showTileMenu(tx: Int, ty: Int) {
        closeTransient()
        // Road laying starts with this tile's own kind already selected.
        g.ctl.startRoads(1, farm.roadKind(tx, ty))
    }

    // ---- going to things ----

    /** Opens the panel for [id], showing [openTarget] first. */
    fun panelToggle(id: PanelId) {
        // The target is cleared before the panel opens, so it applies to this one opening only.
        val target = openTarget
        openTarget = null
        when (id) {
            PanelId.MARKET -> panels.openMarket("find", target)
            PanelId.TOOLS -> panels.openBarn()
            // With a target that has a maker, its factory opens; a missing target or missing maker
            // falls back to the barn.
            PanelId.MATERIALS -> target?.let { farm.makerOf(it, now()) }?.let { panels.openFactory(it) } ?: panels.openBarn()
        }
    }

    /** Shows the building that makes [item] on the map. */
    fun goTo(item: String) {
        // With no building that makes the item, it reports the "no" key and changes nothing.
        val p = farm.makerOf(item, now()) ?: return fail("no")
        panels.close()
        closeTransient()
        // The camera centres on the middle of the footprint, and the building is highlighted from
        // full strength.
        g.view.focus(p.x + p.def.w / 2f, p.y + p.def.d / 2f)
        g.view.highlight = p; g.view.highlightT = 1f
    }

    // ---- tutorial guidance ----

    /** The guide's line, with its fold button; null hides it. */
    fun hint(text: String?) {
        // The old hint goes first, so at most one shows; null only removes it.
        hintActor?.remove(); hintActor = null
        if (text == null) return
        val t = Table().apply {
            background = ui.np("pill_dark"); pad(10f, 20f, 14f, 10f)
            // The text width is at most 700 px and leaves 320 px of the stage free.
            add(ui.text(text, a.font, Color.WHITE, min(700f, w - 320f))).width(min(700f, w - 320f))
            add(ui.button("btn_grey", ui.icon("ui_x", 28f)) { g.tutorial.fold() }).size(52f).padLeft(10f)
            // Centred, with its top 200 px below the top of the stage; openTray may later move it
            // to the bottom.
            pack(); setPosition((w - width) / 2f, h - 200f - height)
        }
        talk.addActor(t)
        hintActor = t
    }

    /** Points the arrow at what [at] gives each frame (stage coordinates), with a pulsing ring if [pulse]; null hides it. */
    fun point(pulse: Boolean, at: (() -> Vector2?)?) {
        // Both are only stored here; frame() reads them on the next frame.
        pointPulse = pulse
        pointAt = at
    }

    /** The stage point over the ground tile (x, y), [lift] pixels up. */
    fun worldPoint(x: Float, y: Float, lift: Float): Vector2 {
        // Tile coordinates become screen pixels, then stage coordinates, which is what point()
        // expects.
        val s = g.view.screen(x, y, lift)
        return toStage(s.x, s.y)
    }

    /** The top middle of [actor] on the stage. */
    fun actorPoint(actor: Actor): Vector2 = actor.localToStageCoordinates(Vector2(actor.width / 2f, actor.height))

    /** The folded guide: a pill that opens it again, with a skip button. */
    fun guidePill(show: Boolean) {
        // The old pill goes first; false only removes it.
        guide?.remove(); guide = null
        if (!show) return
        val t = Table().apply {
            background = ui.np("pill_dark"); pad(8f, 16f, 12f, 8f)
            add(ui.label(I18n.get("hud.tutorial"), a.font))
            add(ui.button("btn_grey", null, I18n.get("hud.skip"), a.fontSmall) { g.tutorial.skip() }).height(48f).padLeft(10f)
            // It sits in the bottom-left corner of the stage.
            pack(); setPosition(12f, 12f)
        }
        // Pressing the pill reopens the guide; its own skip button ends the tutorial.
        ui.press(t) { g.tutorial.unfold() }
        talk.addActor(t)
        guide = t
    }

    companion object {
        /**
         * The kind number indexes ROAD_SPRITES, and the result names the text key.
         */
        fun roadKindName(kind: Int): String = I18n.get("road." + Farm.ROAD_SPRITES[kind])
    }
}

/** Shows the fail message of [key] on the HUD. */
fun failHud(hud: Hud, key: String) = hud.fail(key)

/**
 * The receiver is not used; this does the same as the top-level failHud.
 */
fun Ui.Companion.failHud(hud: Hud, key: String) = hud.fail(key)
