/*
 * Builds and manages the one modal panel that the HUD shows at a time, along with the widgets
 * those panels share: the story chapter page, rewarded-video buttons, a yes/no prompt, a pulsing
 * badge, purchases and the cloud backup row. The open panel and its navigation live in `current`,
 * `parent`, `builder`, `name` and `onClose`, and `close` resets all five. Video buttons log their
 * offer once per placement and then call `watchAd` or `watchTool`. Ad results and purchase
 * callbacks are posted to the render thread before they touch farm state.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.google.android.gms.internal.ads.rw
import java.util.HashSet
import kotlin.math.max

class Panels(private val hud: Hud) {
    /**
     * The group on stage for the open panel; it is null when nothing is open.
     */
    private var current: Group? = null
    private var name = ""
    /**
     * Run by `back` in place of closing, so a sub-panel can return to the panel it came from.
     */
    private var parent: (() -> Unit)? = null
    /**
     * Taken and cleared by `close`, then run only when `close` is called without `notify`.
     */
    private var onClose: (() -> Unit)? = null
    private var builder: (() -> Unit)? = null
    private val offered = HashSet<String>()       // placements whose ad offer was already logged
    /**
     * `applyAdResult` clears this and starts a quiet window that ends at `adQuietUntil`, which is
     * now plus `AD_QUIET_MS`.
     */
    private var adPending = false
    private var adQuietUntil = 0L
    private val AD_QUIET_MS: Long
    internal var cashMore = false

    /**
     * These getters read through `hud` on every access, so they always reflect the HUD's current
     * game and farm.
     */
    internal val a: Assets
        get() = hud.a

    internal val farm: Farm
        get() = g.home

    internal val g: ZalreZoGame
        get() = hud.g

    internal val h: Float
        get() = hud.h

    /**
     * Returns without doing anything when `expandingPlot` is not a valid plot index. Otherwise it
     * plays the error sound, logs the block and centres the camera on the middle of the plot's
     * tile by adding 0.5 to each coordinate.
     */
    private fun showClearing() {
        val exp = WorldMap.plots.getOrNull(farm.expandingPlot) ?: return
        Sfx.error()
        Track.blocked("expanding", 0, farm.level)
        g.view.focus(exp.sx + 0.5f, exp.sy + 0.5f)
        openExpand(exp, true)
    }

    /**
     * Draws one star per tier from 1 to `Content.maxTier` and greys out tiers above `got`; with a
     * max tier of 3 and `got` of 1, one star is lit and two are dimmed.
     */
    private fun stars(got: Int, size: Float = 28f) = Table().apply {
        for (t in 1..Content.maxTier)
            add(ui.icon("ui_star", size)).size(size).apply {
                if (t > got) actor.color.set(0.3f, 0.3f, 0.3f, 0.6f)
            }
    }

    /**
     * With no current chapter, only the end-of-story text is shown. `n` is the 1-based chapter
     * number used in text keys, so chapter 0 reads `story.1.t`.
     */
    private fun storyPage(table: Table, now: Long) {
        val story = farm.story
        val ch = story.current()
        if (ch == null) {
            table.add(ui.icon("face_rosa", 240f)).size(240f).padRight(10f)
            table.add(rw.r("<get-DARK>(...)", ui, I18n.get("story.end"), a.fontBig, 600f)).width(600f)
            return
        }
        val n = story.chapter + 1
        table.add(ui.icon("face_${ch.who}", 240f)).size(240f).bottom().padRight(10f)
        table.add(Table().apply {
            top()
            add(ui.text(I18n.f("story.chapter", n, Story.CHAPTERS.size), a.fontBodySmall, Color.valueOf("8a6a4a"))).left().row()
            add(ui.text(I18n.get("story.$n.t"), a.fontBig)).left().row()
            add(rw.r("<get-DARK>(...)", ui, I18n.get("story.$n.b"), a.fontBody, 620f).apply {
                setAlignment(Align.left)
            }).width(620f).left().padTop(6f).row()
            add(ui.card().apply {
                pad(10f)
                // Five targets have their own text keys. Any other target uses
                // `story.goal.<kind>`, which receives a building name only for the restored and
                // built kinds.
                val goal = when (ch.target) {
                    "crates" -> I18n.f("plan.crates", ch.need)
                    "helped" -> I18n.f("plan.help", ch.need)
                    "sent" -> I18n.f("ach.orders", ch.need)
                    "fish" -> I18n.f("ach.fish", ch.need)
                    "market_sold" -> I18n.f("plan.market", ch.need)
                    else -> I18n.f("story.goal.${ch.kind}", ch.need, if (ch.kind == "restored" || ch.kind == "built") I18n.building(ch.target) else "")
                }
                add(ui.text(goal, a.fontBody)).left().expandX()
                // `p` is read once when the page is built, so the bar and its label keep that
                // value until the page is rebuilt.
                val p = story.progress(ch, now)
                add(ui.stack(
                    Bar(a.patch("bar_bg"), a.patch("bar_green")) { p.toFloat() / ch.need },
                    ui.label("${Ui.fmt(p)}/${Ui.fmt(ch.need)}", a.fontSmall))).size(220f, 28f)
            }).width(640f).padTop(10f).row()
            add(Table().apply {
                add(rw.s(this, ui.text(I18n.get("reward"), a.fontBodySmall), 8f, this@Panels).priceDark("coin", ch.coins, size = 30f)).padRight(10f)
                add(ui.priceDark("cash", ch.cash, size = 30f)).padRight(10f)
                ch.decor?.let { add(ui.icon(Content.building(it).sprite, 50f)).size(56f, 48f) }
            }).left().padTop(8f).row()
            // The button is only coloured by readiness and can still be tapped. It claims using
            // the time of the tap, not the page's `now`, and shows a "waiting" failure when
            // `claim` returns null.
            add(ui.button(if (story.ready(now)) "btn_green" else "btn_grey",
                null, I18n.get("claim"), a.fontBig) {
                val won = story.claim(this@Panels.now())
                if (won == null) {
                    Ui.failHud(hud, "waiting")
                    return@button
                }
                // The third amount is computed from `story.chapter` at this point, after the
                // claim; a chapter value of 2 gives 2*25+50 = 100.
                hud.rewardFromCenter(emptyMap(), won.coins, story.chapter * 25 + 50, won.cash)
                close()
                // `n` was fixed when the page was built, so the closing line belongs to the
                // chapter just claimed.
                hud.say(won.who, I18n.get("story.$n.end")) { g.rating.moment("chapter", farm) }
            }).height(66f).width(240f).padTop(10f)
        }).expand().top().left()
    }

    /**
     * Returns five newline-joined lines for support, with "-" shown when there is no cloud user
     * id.
     */
    private fun supportLines() = listOf("id: ${Cloud.uid ?: "-"}", "town: ${farm.friends.name}", "level: ${farm.level}",
        "app: ${Host.platform.version}", "phone: ${Host.platform.phoneName}").joinToString("\n")

    // video button that gives goods
    internal fun adGoodsButton(placement: String, items: () -> Any, key: String, font: BitmapFont, act: () -> Unit): Table {
        adOffered(placement)
        return ui.video(54f, ui.gives(I18n.get("gives.goods"), a.fontSmall), { I18n.f(key, items()) }) { watchAd(placement, act) }
    }

    internal fun adOffered(placement: String) {
        // `HashSet.add` returns false for a repeat, so each placement is logged only once for the
        // life of this `Panels`; the ready state is sent as 1 or 0.
        if (offered.add(placement)) Track.ev("ad_offer_shown", "placement" to placement, "level" to farm.level, "ready" to if (Host.platform.adReady) 1 else 0)
    }

    // video button that shortens a running countdown
    internal fun adSkipButton(placement: String, left: () -> Long, font: BitmapFont, act: () -> Unit): Table {
        adOffered(placement)
        // With the small font, the button is a compact 46-high one with text only. Otherwise it
        // carries a live label whose countdown text is recomputed.
        val small = font == a.fontSmall
        if (small) return ui.video(46f, text = { adSkipText(left()) }) { watchAd(placement, act) }
        val label = ui.live(font) { adSkipText(left()) }
        label.setAlignment(Align.left)
        return ui.video(62f, label, { adSkipText(left()) }) { watchAd(placement, act) }
    }

    internal fun adSkipText(left: Long): String {
        // When one video or none would finish the countdown, the text offers to finish. Otherwise
        // the minutes are floor-divided with a minimum of 1: a cut of 150000 ms shows 2, and 30000
        // ms shows 1.
        if (farm.videosToFinish(left) <= 1) return I18n.get("ad_finish")
        return I18n.f("ad_skip", max(1L, farm.adCut(left) / 60_000L).toInt())   // minutes the next video cuts
    }

    internal fun adToolButton(tool: String, font: BitmapFont): Table {
        adOffered("tool")
        return ui.video(50f, text = { ui.tool(tool) }) { watchTool(tool) }
    }

    // rewarded-video result: handled on the render thread
    private fun onAdResult(placement: String, reward: () -> Unit, completed: Boolean) {
        // The platform callback may arrive off the render thread, so it is deferred before any
        // game state is touched.
        Gdx.app.postRunnable { applyAdResult(completed, placement, reward) }
    }

    private fun applyAdResult(completed: Boolean, placement: String, reward: () -> Unit) {
        // Every result, including a failure, clears the pending flag and restarts the quiet
        // window.
        adPending = false
        adQuietUntil = Clock.now() + AD_QUIET_MS
        val shown = Host.platform.lastRewardedShown
        if (completed) {
            farm.bump("videos")
            Track.session.videos += 1
            Track.videos(farm)
        }
        // The event is named "rewarded" when the video completed, "skipped" when it was shown but
        // not completed, and "unavailable" otherwise.
        Track.ev(if (completed) "ad_rewarded" else if (shown) "ad_skipped" else "ad_unavailable",
            "placement" to placement, "level" to farm.level, "videos" to (farm.stats["videos"] ?: 0))
        if (completed) {
            reward.invoke()
            return
        }
        hud.toast(I18n.get(if (shown) "ad_skipped" else "no_ad"))
    }

    // yes/no confirmation panel
    fun ask(title: String, text: String, yes: String, no: String, onNo: () -> Unit, onYes: () -> Unit) {
        // `onYes` and `onNo` are swapped into the order that `yesNo` expects.
        show("ask", { title }) { yesNo(text, yes, no, onYes, onNo) }
    }

    fun back() {
        val to = parent
        if (to != null) to()
        else close()
    }

    // a tilted, pulsing starburst badge
    internal fun bonusBurst(big: String, sub: String?, size: Float): Group {
        val badge = Group().apply {
            setSize(size, size); isTransform = true; setOrigin(Align.center); addActor(ui.icon("ui_burst", size))
        }
        // The larger title font applies only to a badge with no subtitle that is at least 100
        // wide.
        val large = sub == null && size >= 100f
        badge.addActor(Table().apply {
            setSize(size, size)
            add(ui.label(big, if (large) a.fontTitle else a.font).apply {
                setBleed(false); if (large) setFontScale(1.25f)
            }).width(size * 0.7f).row()
            if (sub != null) add(ui.label(sub, a.fontSmall).apply { setBleed(false); setFontScale(0.8f) }).width(size * 0.74f).padTop(-6f)
        })
        badge.rotation = -10f
        // `isTransform`, set above, lets the tilt and the endless 1 to 1.09 pulse scale the child
        // icon and text; each half of the pulse takes 0.55 seconds.
        badge.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.09f, 1.09f, 0.55f, Interpolation.sine), Actions.scaleTo(1f, 1f, 0.55f, Interpolation.sine))))
        return badge
    }

    // starts an in-app purchase and logs where it was started
    internal fun buy(id: String) {
        // `Track.where` is captured when the purchase starts, so the logged screen is the one the
        // purchase began on.
        Track.ev("iap_start", "item_id" to id, "level" to farm.level, "screen_name" to Track.where, "cash" to farm.cash)
        Track.buying(id, Track.where)
        Host.platform.purchase(id) { ok ->
            Gdx.app.postRunnable {
                // Cash is added only on success; a failed purchase changes nothing here.
                if (ok) farm.addCash(Shop.cashPack(id))
            }
        }
    }

    fun close(notify: Boolean = false, instant: Boolean = false) {
        current?.let {
            // A fading panel is made untouchable first, so it takes no taps during its 0.12-second
            // fade before removal.
            if (instant) {
                it.touchable = Touchable.disabled
                it.addAction(Actions.sequence(Actions.fadeOut(0.12f), Actions.removeActor()))
            } else it.remove()
        }
        current = null; parent = null; builder = null; name = ""
        Track.closedScreen(!notify)
        // The callback is cleared before it runs, so a `close` triggered from inside it cannot run
        // it again.
        val done = onClose; onClose = null
        if (!notify) done?.invoke()
    }

    // cloud backup status line, with a link button while online and not linked
    internal fun cloudRow(w: Float, font: BitmapFont): Table = Table().apply {
        // When linked and online, the text shows the linked account if there is one, and the
        // anonymous text otherwise.
        val linked = Cloud.backend != null
        val text = if (!linked) I18n.get("backup_info")
            else if (!Cloud.online) I18n.get("cloud.offline")
            else if (Cloud.google != null) I18n.f("cloud.linked", Cloud.google!!)
            else I18n.get("cloud.anon")
        add(rw.r("<get-DARK>(...)", ui, text, a.fontBodySmall, w)).width(w).padRight(12f)
        // The link button appears whenever the player is online with no account, even if a backend
        // already exists.
        if (Cloud.online && Cloud.google == null) add(ui.button("btn_blue", null, I18n.get("cloud.link"), font) {
            linkCloud()
        }.apply { pad(2f, 14f, 8f, 14f) }).height(58f)
    }

}
