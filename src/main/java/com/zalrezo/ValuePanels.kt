package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import kotlin.math.max
import kotlin.math.min

const val WEEKLY_POPUP_LEVEL = 8

private val RED_TIME = Color.valueOf("d8352a")
private val GREEN_NOW = Color.valueOf("2e8b22")
private val GREY_WAS = Color.valueOf("8a7a6a")

// ── Value bundles ────────────────────────────────────────────────────────────

/**
 * Deals overview: up to four value cards from [Offers], or a "purchased" note
 * when none are left, plus a button to the cash shop.
 */
fun Panels.openDeals() {
    show("deals", {
        // The key joins the offer kinds and the farm level, so it changes when an offer is bought
        // or expires, or when the farm levels up.
        Offers.current(farm, now()).joinToString { it.kind } + "/" + farm.level
    }, 0.6f) {
        val offers = Offers.current(farm, now())
        val list = Table()
        if (offers.isEmpty()) {
            list.add(ui.text(I18n.get("purchased"), a.fontBody, DARK))
                .pad(30f).row()
        } else {
            val grid = Table()
            val cols = listOf(0, 1, 2, 3)
            // Zipping with four indices caps the grid at four cards; any further offers are
            // dropped, and fewer offers give fewer cards.
            for (pack in cols.zip(offers).let { l -> l.map { it.second } }) {
                grid.add(valueCard(pack)).size(250f, 330f)
                    .pad(24f, 6f, 4f, 6f)
            }
            list.add(grid).row()
        }
        list.add(ui.button("btn_grey", null, I18n.get("more_packs"), a.font) {
            openCashShop()
        }).size(240f, 60f).padTop(12f)
        winAround(I18n.get("vp.deals"), list)
    }
}

fun Panels.valueCard(vp: ValuePack): Table = ui.card("card_offer").apply {
    setSize(250f, 330f)
    pad(0f, 8f, 10f, 8f)
    top()
    add(
        Table().apply {
            background = ui.np("banner_blue")
            add(
                ui.label(vpTitle(vp), a.fontSmall).apply {
                    bleed = false
                }
            ).width(202f).padBottom(10f)
        }
    ).width(258f).height(44f).padTop(-24f).padLeft(-12f).padRight(-12f)
        .row()
    add(
        ui.live(a.fontSmall, RED_TIME) { vpTimer(vp, now()) }
    ).height(22f).row()
    val art = Group().apply {
        setSize(96f + 72f + 66f, 96f)
        val sprite = vpArt(vp, 88f).apply {
            setSize(88f, 88f)
            setPosition(96f - 43f, 0f)
        }
        addActor(sprite)
        addActor(
            vpBurst(vp, 80f).apply {
                setPosition(96f + 72f - 10f, 6f)
            }
        )
    }
    add(art).size(96f + 72f + 66f, 96f).row()
    // three tools per row; the small card leaves out the extra decor
    add(vpContents(vp.bundle, 26f, maxTools = 3, withDecor = false)).expandY().row()
    add(worthLine(vp, compact = false)).padTop(2f).row()
    add(ui.button("btn_green", null, null, a.font) { buy(vp.id) }.apply {
        add(ui.live(a.font) { Store.price(vp.id) })
    }).height(54f).width(min(228f, 176f)).padTop(2f)
    ui.press(art) { openValuePack(vp.kind) }
}

/**
 * Value pack popup: art, contents and burst, the offer text, the worth line,
 * a live countdown, and buttons to the deals overview and to buy.
 */
fun Panels.openValuePack(kind: String) {
    if (kind == "halloween") { openHalloweenPack(); return }   // its own themed overlay
    show("value", {
        "$kind/${Offers.current(farm, now()).any { it.kind == kind }}/${farm.level}"
    }, 0.65f) {
        val vp = Offers.current(farm, now()).find { it.kind == kind }
        val win = win(if (vp != null) vpTitle(vp) else I18n.get("special_offer"),
            820f, 590f)
        val root = win.first
        val body = win.second
        if (vp == null) {               // bought / expired
            body.add(ui.icon("ui_check", 120f)).size(120f).row()
            body.add(ui.label(I18n.get("purchased"), a.fontBig, DARK))
                .padTop(10f).row()
            body.add(
                ui.button("btn_green", null, I18n.get("continue"), a.fontBig) { close() }
            ).size(240f, 70f).padTop(20f)
            return@show root
        }
        // row: art | contents | burst
        val row = Table()
        row.add(vpArt(vp, 170f)).size(180f, 170f).padRight(16f)
        row.add(vpContents(vp.bundle, 40f))
        row.add(vpBurst(vp, 132f)).size(132f).top().padLeft(14f)
        body.add(row).row()
        // multiplier with trailing zeros and separator dropped, e.g. "2" or "1.6"
        val mult = "%.1f".format(vp.mult).trimEnd('0').trimEnd('.', ',')
        val text = ui.text(I18n.f("vp.text", mult), a.fontBodySmall, DARK, 680f)
        text.setAlignment(Align.center)
        body.add(text).width(680f).padTop(10f).row()
        body.add(worthLine(vp, compact = true)).padTop(8f).row()
        body.add(
            ui.live(a.font, RED_TIME) {
                // The offer is looked up again on each tick instead of reusing vp, so the
                // countdown goes blank once the pack is bought or expires while the popup is open.
                Offers.current(farm, now()).find { it.kind == kind }?.let { vpTimer(it, now()) } ?: ""
            }
        ).padTop(2f).row()
        val buttons = Table()
        buttons.add(
            ui.button("btn_grey", null, I18n.get("vp.deals"), a.font) {
                openDeals()
            }
        ).size(220f, 64f).padRight(16f)
        buttons.add(ui.button("btn_green", null, null, a.fontBig) { buy(vp.id) }.apply {
            add(ui.live(a.fontBig) { Store.price(vp.id) })
        }).size(260f, 72f)
        body.add(buttons).padTop(10f)
        root
    }
}

/** Bundle contents: cash and coins, then the tools, then the decor beyond the lead one. */
private fun Panels.vpContents(b: Bundle, size: Float,
                              maxTools: Int = 5, withDecor: Boolean = true
): Table =
    Table().apply {
        val money = Table()
        // Zero amounts are left out; if both are zero, the money row is empty.
        if (b.cash > 0) money.add(ui.priceDark("cash", b.cash, size = size))
            .padRight(14f)
        if (b.coins > 0) money.add(ui.priceDark("coin", b.coins, size = size))
        add(money).row()
        val tools = Table()
        Offers.tools.forEachIndexed { i, id ->
            tools.add(ui.itemIcon(id, size * 0.8f)).size(size * 0.8f)
            // Every tool shows the same count, b.tools.
            tools.add(ui.text("×${b.tools}", a.fontBodySmall)).padRight(6f)
            // A row break follows every maxTools-th tool; with 3, it breaks after the 3rd and 6th.
            // maxTools must be above zero, or the remainder throws.
            if ((i + 1) % maxTools == 0) tools.row()
        }
        add(tools).padTop(4f).row()
        // The lead buildable is already the hero artwork; show only the REST so
        // a combo pack never repeats the same prop twice in one card
        if (withDecor && b.decor.size > 1) {
            val decor = Table()
            b.decor.drop(1).forEach {
                decor.add(ui.icon(Content.building(it).sprite, size * 1.4f))
                    .size(size * 1.6f, size * 1.4f).pad(2f)
            }
            add(decor).padTop(2f)
        }
    }

/** Hero visual: the lead buildable, the starter face, the level star or an item icon. */
private fun Panels.vpArt(vp: ValuePack, size: Float): Actor = when {
    // Decor takes precedence over kind. This is the lead piece that vpContents skips with drop(1).
    vp.bundle.decor.isNotEmpty() ->
        ui.icon(Content.building(vp.bundle.decor.first()).sprite, size)
    vp.kind == "starter" -> ui.icon("face_rosa", size)
    vp.kind == "level" -> ui.stack(
        ui.icon("ui_star", size),
        ui.label(vp.level.toString(), a.fontTitle),
    )
    vp.kind == "weekly0" -> ui.itemIcon("hammer", size)
    vp.kind == "weekly1" -> ui.itemIcon("coin", size)
    else -> ui.itemIcon("cash_t5", size)
}

/** The percentage-off burst of a pack. */
private fun Panels.vpBurst(vp: ValuePack, size: Float): Group =
    bonusBurst("-${vp.save}%", I18n.get("vp.off"), size)

/** A grey price with a tilted red line across it. */
private fun Panels.struck(text: String, font: BitmapFont): Actor {
    val label = ui.label(text, font, GREY_WAS)
    label.pack()
    val group = Group()
    group.setSize(label.prefWidth, label.prefHeight)
    group.addActor(label)
    val line = Image(hud.white)
    line.color = RED_TIME
    // The line is 10 wider than the label and at least 3 thick, otherwise 9% of its height; a
    // 40-high label gives 3.6.
    line.setSize(label.prefWidth + 10f, max(3f, label.prefHeight * 0.09f))
    // Starting at -5 lets the line overhang 5 on each side, just below mid-height.
    line.setPosition(-5f, label.prefHeight * 0.48f)
    // A centre origin makes the -7° tilt pivot in place, so the line stays over the text.
    line.setOrigin(Align.center)
    line.rotation = -7f
    group.addActor(line)
    return group
}

/**
 * Worth line: "Worth" and the struck-out worth; with [compact] set (the popup)
 * it uses the larger fonts and adds "Now" with the live price.
 */
private fun Panels.worthLine(vp: ValuePack, compact: Boolean): Table =
    Table().apply {
        val label = if (compact) a.fontBody else a.fontBodySmall
        val big = if (compact) a.fontBodyBig else a.fontBody
        add(ui.text(I18n.get("vp.worth"), label, DARK)).padRight(14f)
        add(struck(Store.worth(vp.id, vp.mult), big))
            .padRight(if (compact) 22f else 10f)
        if (compact) add(
            ui.text(I18n.get("vp.now"), label, DARK)
        ).padRight(6f)
        if (compact) add(ui.live(big, GREEN_NOW) { Store.price(vp.id) })
    }

/** Localised title of a value pack. */
fun vpTitle(vp: ValuePack): String = when (vp.kind) {
    "starter" -> I18n.get("vp.starter")
    "level" -> I18n.f("vp.level", vp.level)
    "event" -> I18n.get("fest.pack")
    "mega" -> I18n.get("vp.mega")
    else -> I18n.get("vp." + vp.kind)
}

/** Countdown text until the pack ends; empty once it has. */
private fun vpTimer(vp: ValuePack, t: Long): String =
    if (vp.until > t) I18n.f("ends_in", I18n.time(vp.until - t)) else ""

// ── Sale popups ──────────────────────────────────────────────────────────────

/**
 * At most one sale popup where the town shows after the start ([why] "start") or a level-up closes
 * ("level"): the starter offer, else the second offer, else the Halloween, level or weekly pack.
 * Visits and scripted runs (--shot, --record, --ui) get none.
 */
fun Panels.offerSales(why: String) {
    val now = now()
    if (g.visiting || g.arg("shot") != null || g.arg("record") != null || g.arg("ui") != null) return
    if (farm.starterDue(now, why)) { farm.starterShown(now); openStarter() }
    else if (farm.secondDue(now)) { farm.secondShown = true; openOffer(Store.SECOND) }
    else offerHalloween() || offerLevelPack() || offerWeekly()
}

/** Shows the level pack when it is due; returns true when a popup was opened. */
fun Panels.offerLevelPack(): Boolean {
    val now = now()
    // All checks run before levelPackShown, so the pack is marked shown only when the popup really
    // opens.
    if (g.visiting || !farm.levelPackDue(now)) return false
    if (g.arg("shot") != null || g.arg("record") != null) return false
    if (Offers.current(farm, now).none { it.kind == "level" }) return false
    farm.levelPackShown(now)
    // Setting offerPopped keeps offerWeekly from opening a second popup after this one.
    offerPopped = true
    Track.ev("offer_shown", "item_id" to Offers.levelProduct(farm.levelPackLevel),
        "trigger" to "level_pack", "level" to farm.level)
    openValuePack("level")
    return true
}

/**
 * Shows the current weekly pack once per week from [WEEKLY_POPUP_LEVEL] on;
 * returns true when a popup was opened.
 */
fun Panels.offerWeekly(): Boolean {
    val now = now()
    if (g.visiting || offerPopped) return false
    // weeklyShown holds the last Offers.week value shown, which allows at most one weekly popup
    // per week value.
    if (farm.weeklyShown == Offers.week(now) || farm.level < WEEKLY_POPUP_LEVEL) return false
    if (g.arg("shot") != null || g.arg("record") != null) return false
    val vp = Offers.current(farm, now).find { it.kind.startsWith("weekly") }
        ?: return false
    // The week is recorded before the popup opens, so it counts as shown even if the player closes
    // it at once.
    farm.weeklyShown = Offers.week(now)
    offerPopped = true
    Track.ev("offer_shown", "item_id" to vp.id, "trigger" to "weekly",
        "level" to farm.level)
    openValuePack(vp.kind)
    return true
}
