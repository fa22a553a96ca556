/*
 * Builds the farmers-market window. The Panels extension openMarket draws a tabbed scene2d window
 * and rebuilds it from a string key. All editor and selection state lives in the shared MarketUi
 * object: the tab, edited slot, picked item, quantity, price, advert flag, confirm slot, find
 * product and quantity, and the reprice flag. Button handlers only change that state or call
 * Market and PlayerMarket, and the next rebuild reflects the result. Four tab builders fill one
 * content table: the stall (slot cards, item editor with a draft box, take-back box), the timed
 * offer board, other towns' lots, and a find catalog with trader orders.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import kotlin.math.roundToInt

private val OK_GREEN = Color.valueOf("3f9e3a")
private val BAD_RED = Color.valueOf("d8352a")
/** Colours of the price bands, indexed by Market.priceBand. */
private val BAND = listOf(
    Color.valueOf("2f8f3a"), Color.valueOf("3f7fcf"),
    Color.valueOf("d98a1a"), Color.valueOf("d8352a"),
)
/**
 * Size of one board offer or town lot card. The outer group, the card inside it and the grid cell
 * all use these values, and corner badges are placed relative to them.
 */
const val OFFER_W = 188f
const val OFFER_H = 214f

/** Collect the coins of one sold slot. */
private fun collectSlot(p: Panels, slot: Int) {
    // collect returns the coins gained; only a positive amount plays the reward animation and the
    // sale sound, so a zero result (for example a second tap on the same slot) shows nothing.
    val got = p.farm.market.collect(slot, p.now())
    if (got > 0) { p.hud.rewardFromCenter(emptyMap(), got, 0); Sfx.sell() }
}

/** Hot/slow tag for an item's demand. */
private fun demandBadge(p: Panels, demand: Int, width: Float): Actor = Table().apply {
    // Positive demand gives the orange "hot" tag; zero or negative gives the grey "slow" tag,
    // though callers only build it when demand is non-zero.
    background = p.ui.np(if (demand > 0) "btn_orange" else "btn_grey")
    pad(0f, 10f, 6f, 10f)
    add(p.ui.label(I18n.get(if (demand > 0) "mk.hot" else "mk.slow"), p.a.fontSmall))
    // The width is the label's preferred width capped at the given width, and the height is fixed
    // at 36. Touch is disabled so taps reach the card underneath.
    setSize(minOf(prefWidth, width), 36f)
    touchable = Touchable.disabled
}

/** Strip of wanted and glutted items; tapping one explains it. */
private fun demandBar(p: Panels): Table {
    val market = p.farm.market
    return Table().apply {
        background = p.ui.np("well")
        pad(2f, 12f, 4f, 12f)
        add(p.ui.text(I18n.get("mk.wanted"), p.a.fontBodySmall, OK_GREEN)).padRight(4f)
        // One tappable 42-pixel icon per wanted item; tapping toasts the item name with the wanted
        // tip. An empty list leaves only the heading.
        for (id in market.wanted) add(p.ui.tappable(p.ui.itemIcon(id, 42f)) {
            p.hud.toast(I18n.item(id) + " · " + I18n.get("mk.wanted_tip"))
        }).size(42f).padRight(2f)
        add(p.ui.text(I18n.get("mk.glut"), p.a.fontBodySmall, BAD_RED)).padLeft(16f).padRight(4f)
        // Same for glutted items, with a wider gap before the heading to separate the two groups.
        for (id in market.glut) add(p.ui.tappable(p.ui.itemIcon(id, 42f)) {
            p.hud.toast(I18n.item(id) + " · " + I18n.get("mk.glut_tip"))
        }).size(42f).padRight(2f)
    }
}

/** Withdraws a slot's listing from the other towns and runs [action] once
 *  that is confirmed. */
private fun offOtherTowns(p: Panels, slot: Int, action: () -> Unit) {
    // The withdraw callback reports a result string. "ok" runs the action; "busy" is dropped
    // silently. "sold" means the listing went to another town meanwhile, so the editor, reprice
    // and confirm state are all cleared before the toast. Any other string is shown as an offline
    // failure.
    PlayerMarket.withdraw(p.farm, slot) { r ->
        when (r) {
            "ok" -> action()
            "busy" -> Unit
            "sold" -> { MarketUi.edit = -1; MarketUi.reprice = false; MarketUi.confirm = -1
                p.hud.toast(I18n.get("mk.sold_meanwhile")) }
            else -> p.hud.fail(Result.Fail("offline"))
        }
    }
}

/**
 * Board purchase: a Fail is shown as is. Any other result animates o.qty of o.item with zero coins
 * and zero cash, so only the item gain is shown, not what was paid.
 */
private fun buyOffer(p: Panels, o: Offer) {
    when (val r = p.farm.market.buy(o)) {
        is Result.Fail -> p.hud.fail(r)
        else -> { p.hud.rewardFromCenter(mapOf(o.item to o.qty), 0, 0); Sfx.pop() }
    }
}

/** Opens the market window, optionally on a given tab or with a product picked in Find. */
fun Panels.openMarket(tab: String? = null, find: String? = null, onClose: (() -> Unit)? = null) {
    // Steps before the window is shown: tab and find state are set from the arguments, the board
    // is ensured for the current time, and other towns are looked up. The builder below runs after
    // that.
    val market = farm.market
    // Opening on a named tab also leaves any editor or confirm box from an earlier visit, so the
    // window starts on the tab's plain view.
    if (tab != null) { MarketUi.tab = tab; MarketUi.edit = -1; MarketUi.confirm = -1 }
    // A preselected product always starts with an order quantity of 1.
    if (find != null) { MarketUi.find = find; MarketUi.findQty = 1 }
    market.ensureBoard(now())
    PlayerMarket.look(farm)
    show("market", {
        // Rebuild key: the window is rebuilt whenever any of this changes.
        val time = now()
        "${MarketUi.tab}/${MarketUi.edit}/${MarketUi.pick}/${MarketUi.qty}/${MarketUi.price}/${MarketUi.ad}/" +
            "${MarketUi.confirm}/${MarketUi.find}/${MarketUi.findQty}/${market.slots}/" +
            "${market.listings.map { it?.soldAt }}/${market.soldCount(time)}/${market.adReady(time)}/" +
            "${market.boardAt}/${market.offers.map { it.sold }}/${market.requests.map { it.readyAt }}/" +
            "${market.arrived(time)}/${market.staleCount(time)}/${MarketUi.reprice}/${market.demandDay}/" +
            "${market.refreshCash(time)}/${PlayerMarket.version}/${market.listings.map { it?.pub }}/" +
            "${farm.stock.hashCode()}/${farm.coins}/${farm.cash}"
    }, onClose = onClose) {
        // Window width follows the screen but stays 40 short of it and at most 1240; for example w
        // = 1000 gives 960, and w = 1600 gives 1240. The height is fixed at 668.
        val width = minOf(w - 40f, 1240f)
        val (group, body) = win(I18n.building("farmers_market"), width, 668f)
        body.top()
        body.add(marketTabs(this)).left().row()
        val content = Table()
        content.top()
        // Any unknown tab id falls through to the stall. If towns is chosen but not available, the
        // tab is switched to stall and the stall is drawn instead. On the stall tab, a
        // non-negative edit slot shows the editor in place of the slot grid.
        when (MarketUi.tab) {
            "towns" -> if (PlayerMarket.available(farm)) marketTowns(this, content, width - 36f)
                else { MarketUi.tab = "stall"; myStall(this, content, width - 36f) }
            "board" -> marketBoard(this, content, width - 36f)
            "find" -> marketFind(this, content, width - 36f)
            else -> if (MarketUi.edit >= 0) stallEditor(this, content, width - 36f) else myStall(this, content, width - 36f)
        }
        // Content expands and fills the rest of the body under the tab row.
        body.add(content).expand().fill().top().padTop(6f)
        // The window is centred on screen and set 4 pixels lower than exact centre.
        group.setPosition((w - width) / 2f, (h - 668f) / 2f - 4f)
        // The take-back box is added last, so it is drawn over the window. It only appears on the
        // stall tab outside the editor.
        if (MarketUi.confirm >= 0 && MarketUi.tab == "stall" && MarketUi.edit < 0) takeBackBox(this, group)
        group
    }
}

/** Tab row; the towns tab only shows when other towns are available. */
private fun marketTabs(p: Panels): Table {
    val market = p.farm.market
    val t = Table()
    val now = p.now()
    // Each pair is a tab id and its icon. The id also forms the label key "mk.tab.<id>" and is
    // written to MarketUi.tab when pressed.
    for ((id, icon) in listOf("stall" to "ui_market", "board" to "ui_megaphone", "towns" to "ui_people", "find" to "icon_coin")) {
        // The towns tab is left out entirely when other towns are not available.
        if (id == "towns" && !PlayerMarket.available(p.farm)) continue
        val sel = id == MarketUi.tab
        val chip = Table()
        var tab: Actor = chip
        chip.background = p.ui.np(if (sel) "tab_sel" else "tab")
        chip.add(p.ui.icon(icon, 34f)).size(38f, 34f).padLeft(14f)
        chip.add(p.ui.label(I18n.get("mk.tab." + id), p.a.font,
            if (sel) DARK else Color.WHITE)).pad(0f, 6f, 4f, 18f)
        // Badge when something waits to be collected.
        val dot = if (id == "stall") market.soldCount(now) > 0 else id == "find" && market.arrived(now) > 0
        if (dot) {
            // The chip is packed before being wrapped, so the badge wraps an actor that already
            // has its final size.
            chip.pack()
            tab = p.ui.badge(tab) { true }
        }
        // Switching tabs closes the editor, the confirm box and reprice mode, but keeps the picked
        // item and the find product.
        p.ui.press(tab) { MarketUi.tab = id; MarketUi.edit = -1; MarketUi.confirm = -1; MarketUi.reprice = false }
        t.add(tab).height(58f).padRight(8f)
    }
    return t
}

/** My stall tab: demand, advert and the stall slots. */
private fun myStall(p: Panels, content: Table, width: Float) {
    val market = p.farm.market
    val now = p.now()
    // Demand is brought up to date before demandBar reads the wanted and glut lists below.
    market.ensureDemand(now)
    // Header: demand board + collect + advert.
    val head = Table()
    head.add(demandBar(p)).left().expandX()
    // Collect-all appears only when two or more slots have sold. A single sale is collected from
    // its own card.
    if (market.soldCount(now) >= 2) head.add(p.ui.button("btn_green", p.ui.itemIcon("coin", 30f),
        I18n.get("mk.collect_all"), p.a.font) {
            // The time is read again at press time, not taken from the build-time value, because
            // the press can come much later than the build.
            val got = market.collectAll(p.now())
            if (got > 0) { p.hud.rewardFromCenter(emptyMap(), got, 0); Sfx.sell() }
        }).height(54f).padRight(10f)
    val advert = Table()
    advert.add(p.ui.icon("ui_megaphone", 34f)).size(38f, 30f)
    // A live label recomputes its text, so the countdown to the next advert keeps moving between
    // rebuilds.
    advert.add(p.ui.live(p.a.fontBodySmall, DARK) {
        if (market.adReady(p.now())) I18n.get("mk.ad_ready")
        else I18n.f("mk.ad_wait", I18n.time(market.adReadyAt - p.now()))
    }).padLeft(4f)
    // While the advert is still waiting, the ad offer is reported and a video button is added.
    // Watching it can make the advert ready early.
    if (!market.adReady(now)) p.adOffered("market_advert")
    if (!market.adReady(now)) advert.add(p.ui.video(44f, null, { I18n.get("gives.advert") }) {
        p.watchAd("market_advert") {
            // Only an Ok result plays the sound and forces a rebuild; any other result leaves the
            // window as it is.
            if (market.adAdvertReady(p.now()) is Result.Ok) { Sfx.done(); p.rebuild() }
        }
    }).height(44f).padLeft(8f)
    head.add(advert).right()
    content.add(head).width(width - 20f).padBottom(2f).row()
    // The help text shows only when no slot holds a listing. This is also true when the slot list
    // is empty.
    if (market.listings.all { it == null }) {
        val info = p.ui.text(I18n.get("mk.stall_info"), p.a.fontBodySmall, DARK, width - 40f)
        info.setAlignment(Align.center)
        content.add(info).width(width - 40f).row()
    }
    val grid = Table()
    // One extra card offers another slot, capped at Market.MAX_SLOTS cards in all. For example, 4 slots give 5
    // cards with the last one to buy. 10 slots give 10 cards and no buy card.
    val shown = minOf(Market.MAX_SLOTS, market.slots + 1)
    // Cards wrap after every sixth, at indices 5, 11 and so on, so 7 cards make a row of 6 and a
    // row of 1.
    for (i in 0 until shown) {
        grid.add(slotCard(p, i, now)).size(182f, 206f).pad(5f)
        if (i % 6 == 5) grid.row()
    }
    content.add(grid).row()
}

/** One stall slot: buy another slot, empty, sold or on sale. */
private fun slotCard(p: Panels, i: Int, now: Long): Actor {
    val market = p.farm.market
    // Any index at or past the owned slot count is the buy-a-slot card. The cash price is marked
    // by whether the farm can afford it.
    if (i >= market.slots) {
        val card = p.ui.card("card_dim")
        card.add(p.ui.icon("ui_plus", 56f)).size(56f).row()
        card.add(p.ui.text(I18n.get("mk.more_slot"), p.a.fontBodySmall)).padTop(4f).row()
        card.add(p.ui.priceDark("cash", market.slotCost(), p.farm.cash >= market.slotCost(), 28f)).padTop(4f)
        p.ui.press(card) {
            // The press always calls buySlot. A failure is reported and success plays a sound; the
            // new slot appears once the slot count in the rebuild key changes.
            when (val r = market.buySlot()) {
                is Result.Fail -> p.hud.fail(r)
                else -> Sfx.done()
            }
        }
        return card
    }
    val listing = market.listings[i]
    // An empty slot shows a dimmed stall icon with a "put" label. Pressing it opens the editor on
    // this slot.
    if (listing == null) {
        val card = p.ui.card("card_dim")
        val stall = p.ui.icon("ui_market", 96f)
        stall.color.a = 0.55f
        card.add(stall).size(96f).row()
        card.add(Table().apply { add(p.ui.icon("ui_plus", 30f)).size(30f)
            add(p.ui.text(I18n.get("mk.put"), p.a.fontBody)).padLeft(4f) }).padTop(6f)
        p.ui.press(card) {
            MarketUi.edit = i; MarketUi.confirm = -1
            val first = market.sellable().firstOrNull()
            // A previously picked item is kept only while the barn still holds some; otherwise, or
            // with no pick yet, the first sellable item is used. This is null when nothing is
            // sellable.
            if (MarketUi.pick != null) {
                if (p.farm.count(MarketUi.pick!!) == 0) MarketUi.pick = first
            } else MarketUi.pick = first
            // The draft quantity and price are reset even when the earlier pick is kept. The
            // advert toggle starts on only if an advert is ready right now.
            MarketUi.pick?.let { resetDraft(p, it) }
            MarketUi.ad = market.adReady(p.now())
        }
        return card
    }
    // A sold slot shows the buyer, the coins earned and a collect button. The card sits inside a
    // fixed-size group so it matches the other slot cards.
    if (listing.sold(now)) {
        val card = p.ui.card("card_sel")
        val tag = Group()
        tag.setSize(182f, 206f)
        card.setBounds(0f, 0f, 182f, 206f)
        tag.addActor(card)
        // The buyer face comes from the listing when present; otherwise it is derived from the
        // buyer id through Market.face. The name below uses the same kind of fallback, from who to
        // the vendor's text.
        card.add(Table().apply { add(p.ui.icon(listing.whoFace ?: Market.face(listing.buyer), 58f)).size(58f)
            add(p.ui.itemIcon("coin", 40f)).size(40f).padLeft(8f)
            add(p.ui.text(Ui.fmt(listing.price), p.a.fontBig)).padLeft(4f) }).row()
        card.add(p.ui.text(I18n.f("mk.sold_to", listing.who ?: I18n.get("vendor." + listing.buyer)),
            p.a.fontBodySmall, DARK, 160f)).width(160f).padTop(4f).row()
        card.add(p.ui.button("btn_green", null, I18n.get("mk.collect"), p.a.font) {
            collectSlot(p, i) }).height(50f).padTop(6f)
        // The whole tile collects as well, not only the green button; collectSlot shows nothing
        // once the coins are gone.
        p.ui.press(tag) { collectSlot(p, i) }
        return tag
    }
    // A stale listing is dimmed and offers a reprice button instead of the waiting line.
    val stale = listing.stale(now)
    val card = p.ui.card(if (!stale) "card" else "card_dim")
    val tag = Group()
    tag.setSize(182f, 206f)
    card.setBounds(0f, 0f, 182f, 206f)
    tag.addActor(card)
    card.add(Table().apply { add(p.ui.itemIcon(listing.item, 78f)).size(78f)
        add(p.ui.text("×" + listing.qty, p.a.fontBig)).bottom().padLeft(2f) }).padTop(2f).row()
    card.add(Table().apply { background = p.ui.np("well")
        add(p.ui.priceDark("coin", listing.price, size = 28f)).pad(0f, 10f, 2f, 10f) }).height(40f).row()
    if (stale) {
        card.add(p.ui.text(I18n.get("mk.no_buyer"), p.a.fontBodySmall, BAD_RED)).row()
        card.add(p.ui.button("btn_orange", null, I18n.get("mk.reprice"), p.a.font) { startReprice(p, i) }).height(48f)
    } else {
        card.add(Table().apply {
            // A non-zero pub marks a listing also offered to other towns; it gets the people icon
            // before the waiting text.
            if (listing.pub != 0L) add(p.ui.icon("ui_people", 28f)).size(30f, 28f).padRight(4f)
            add(p.ui.text(I18n.get("mk.waiting"), p.a.fontBodySmall, Color.valueOf("7a5a3a"))) }).padTop(6f)
    }
    // Badges are added to the group rather than the card so they can sit at fixed positions over
    // it. The advert megaphone goes top-right and the demand tag top-left, 6 pixels past the edge.
    // Both ignore touch.
    if (listing.ad) tag.addActor(p.ui.icon("ui_megaphone", 40f).apply {
        setPosition(132f, 160f); touchable = Touchable.disabled })
    val demand = market.demand(listing.item)
    if (demand != 0) tag.addActor(demandBadge(p, demand, 140f).apply { setPosition(-6f, 172f) })
    // Tapping a listing on sale only sets the confirm slot. The open build then shows takeBackBox
    // for it.
    p.ui.press(tag) { MarketUi.confirm = i }
    return tag
}

/** Opens the editor on an existing listing to change its price. */
private fun startReprice(p: Panels, i: Int) {
    // A slot with no listing, or out of range, leaves the state untouched.
    val listing = p.farm.market.listings.getOrNull(i) ?: return
    // The editor opens in reprice mode with quantity and price copied from the listing, so the
    // draft starts at the current asking price.
    MarketUi.edit = i
    MarketUi.reprice = true
    MarketUi.confirm = -1
    MarketUi.pick = listing.item
    MarketUi.qty = listing.qty
    MarketUi.price = listing.price
}

/** Starts a fresh draft for [item]: as many as the barn has (up to Market.MAX_QTY) at the fair price. */
private fun resetDraft(p: Panels, item: String) {
    val market = p.farm.market
    // Quantity is the barn count capped at Market.MAX_QTY, and never below 1. For example, 23 in the barn
    // gives 10, 3 gives 3, and 0 still gives 1.
    MarketUi.qty = minOf(p.farm.count(item), Market.MAX_QTY).coerceAtLeast(1)
    // The price starts at the fair price for that quantity, so changing the item or the quantity
    // discards any price set by hand.
    MarketUi.price = market.fairPrice(item, MarketUi.qty)
}

/** Confirmation box for taking a listing back off the stall. */
private fun takeBackBox(p: Panels, group: Group) {
    val market = p.farm.market
    val slot = MarketUi.confirm
    // If the confirmed slot no longer holds a listing, for example after it was collected, the
    // confirm state is cleared and no box is drawn.
    val listing = market.listings.getOrNull(slot) ?: run { MarketUi.confirm = -1; return }
    val box = Table()
    box.background = p.ui.np("speech")
    box.pad(14f, 24f, 22f, 24f)
    box.add(p.ui.itemIcon(listing.item, 70f)).size(70f).row()
    val question = p.ui.text(I18n.f("mk.take_back_q", I18n.item(listing.item) + " ×" + listing.qty),
        p.a.fontBody, DARK, 520f)
    question.setAlignment(Align.center)
    box.add(question).width(520f).row()
    val buttons = Table()
    // Cancel only clears the confirm slot; Reprice switches into the editor for the same slot.
    buttons.add(p.ui.button("btn_grey", null, I18n.get("cancel"), p.a.font) { MarketUi.confirm = -1 }).height(58f).padRight(14f)
    buttons.add(p.ui.button("btn_blue", null, I18n.get("mk.reprice"), p.a.font) { startReprice(p, slot) }).height(58f).padRight(14f)
    val takeBack = p.ui.button("btn_orange", null, I18n.get("mk.take_back"), p.a.font) {
        // pull takes the listing back locally. On success it closes the box and animates the item
        // returning, using the item and quantity captured when the box was built.
        val pull = {
            val r = market.takeBack(slot, p.now())
            if (r is Result.Fail) p.hud.fail(r) else {
                MarketUi.confirm = -1
                p.hud.rewardFromCenter(mapOf(listing.item to listing.qty), 0, 0)
            }
            Unit
        }
        // A listing also offered to other towns costs Market.TAKE_BACK_CASH cash to withdraw there first.
        if (listing.pub == 0L) pull()
        else if (p.farm.cash < Market.TAKE_BACK_CASH) p.hud.fail(Result.Fail("cash", Market.TAKE_BACK_CASH))
        else offOtherTowns(p, slot) { pull() }
    }
    // The take-back button shows the cash cost next to its label.
    takeBack.add(p.ui.price("cash", Market.TAKE_BACK_CASH, p.a.fontSmall, size = 24f)).padLeft(6f)
    buttons.add(takeBack).height(58f)
    box.add(buttons).padTop(10f)
    box.pack()
    // The box is centred in the window group and raised 20 pixels, on top of whatever tab content
    // is already there.
    box.setPosition((group.width - box.width) / 2f, (group.height - box.height) / 2f - 20f)
    group.addActor(box)
}

/** Card for a lot offered by another town. */
private fun lotCard(p: Panels, lot: PlayerLot): Actor {
    val grp = Group()
    grp.setSize(OFFER_W, OFFER_H)
    // Sold lots are dimmed and lots from friends use the selected card style. A sold lot from a
    // friend is dimmed, since sold is checked first.
    val card = p.ui.card(when { lot.sold -> "card_dim"; lot.friend -> "card_sel"; else -> "card" })
    card.setBounds(0f, 0f, OFFER_W, OFFER_H)
    grp.addActor(card)
    card.top()
    card.add(Table().apply {
        add(p.ui.icon(lot.face, 40f)).size(40f)
        add(p.ui.text(lot.name, p.a.fontBodySmall)).width(124f).padLeft(4f)
    }).padTop(2f)
    card.row()
    card.add(Table().apply {
        val ic = p.ui.itemIcon(lot.item, 70f)
        // A sold lot's icon is faded to 40% alpha to match the "sold out" text below.
        if (lot.sold) ic.color.set(1f, 1f, 1f, 0.4f)
        add(ic).size(70f)
        add(p.ui.text("×" + lot.qty, p.a.fontBig)).padLeft(2f).bottom()
    }).padTop(2f)
    card.row()
    if (lot.sold) {
        card.add(p.ui.text(I18n.get("mk.sold_out"), p.a.fontBig, Color.valueOf("9a8a7a")))
            .padTop(10f)
    } else {
        // cannot returns a failure explaining why the lot can't be bought, or null. Only null
        // gives a green button, but the button still calls buyLot in every case.
        val fail = PlayerMarket.cannot(p.farm, lot)
        val btn = p.ui.button(if (fail == null) "btn_green" else "btn_grey", null, null) {
            buyLot(p, lot)
        }
        // A level failure replaces the coin price with the level requirement. Other failures still
        // show the price, marked by whether coins suffice.
        if (fail?.reason == "level") btn.add(p.ui.label(I18n.f("fail.level", fail.arg), p.a.fontSmall))
        else btn.add(p.ui.price("coin", lot.price, p.a.font, p.farm.coins >= lot.price, 28f))
        card.add(btn).height(52f).width(OFFER_W - 22f).padTop(8f)
    }
    // Friends get an extra icon in the top-right corner of the card, 42 and 46 pixels in from the
    // card's edges.
    if (lot.friend) grp.addActor(p.ui.icon("ui_friends", 34f).apply {
        setPosition(OFFER_W - 42f, OFFER_H - 46f); touchable = Touchable.disabled })
    return grp
}

/** Other towns' tab: their lots, and a button to look for more. */
private fun marketTowns(p: Panels, content: Table, width: Float) {
    // Lots are loaded on every build of this tab and then read back from PlayerMarket.lots below.
    PlayerMarket.load(p.farm)
    val head = Table()
    head.add(p.ui.icon("ui_people", 34f)).size(38f, 34f)
    // The info text takes all but 320 pixels of the row; the rest holds the icon and the
    // look-again button.
    val info = p.ui.text(I18n.get("mk.towns_info"), p.a.fontBody, DARK, width - 320f)
    info.setAlignment(Align.left)
    head.add(info).width(width - 320f).left().padLeft(6f)
    val again = p.ui.button("btn_blue", null, I18n.get("mk.look_again"), p.a.font) {
        // The callback's flag marks the end of what can be fetched; only then is a toast shown.
        PlayerMarket.more(p.farm) { end -> if (end) p.hud.toast(I18n.get("mk.more_end")) }
    }
    again.pad(2f, 14f, 8f, 14f)
    head.add(again).height(54f).right().expandX()
    content.add(head).width(width - 20f).padBottom(4f).row()
    val lots = PlayerMarket.lots
    // With no lots, a centred message replaces the grid, and the function returns before building
    // any grid.
    if (lots.isEmpty()) {
        val empty = p.ui.text(I18n.get("mk.towns_empty"), p.a.fontBody, DARK, width - 200f)
        empty.setAlignment(Align.center)
        content.add(empty).width(width - 200f).padTop(80f)
        return
    }
    val grid = Table()
    grid.top()
    lots.forEachIndexed { i, lot ->
        grid.add(lotCard(p, lot)).size(OFFER_W, OFFER_H).pad(4f)
        if (i % 6 == 5) grid.row()
    }
    // Only vertical scrolling is enabled, with overscroll on that axis alone. Lots are laid out
    // six per row in a 500-pixel-tall pane.
    val gridScroll = ScrollPane(grid).apply { setScrollingDisabled(true, false); setOverscroll(false, true) }
    content.add(gridScroll).width(width - 10f).height(500f).top()
}

/**
 * Board tab: a countdown to the next board, a refresh button that is free or costs cash, an
 * optional advert refresh, and the offer grid.
 */
private fun marketBoard(p: Panels, content: Table, width: Float) {
    val market = p.farm.market
    val banner = Table()
    banner.add(p.ui.icon("ui_clock", 30f)).size(30f)
    banner.add(p.ui.live(p.a.fontBody, DARK) {
        // Live text, so the countdown to the next board keeps running between rebuilds.
        I18n.f("mk.board_info", I18n.time(market.boardLeft(p.now()))) }).padLeft(6f)
    // A refresh cost of zero counts as free. It switches the button to green with the "free today"
    // label and hides the advert option.
    val free = market.refreshCash(p.now()) == 0
    val refresh = p.ui.button(if (free) "btn_green" else "btn_blue", null, I18n.get("mk.refresh"), p.a.font) {
        // Refresh is re-checked at press time through refreshBoard; a failure, such as too little
        // cash, is reported.
        when (val r = market.refreshBoard(p.now())) {
            is Result.Fail -> p.hud.fail(r)
            else -> Sfx.pop()
        }
    }
    if (free) refresh.add(p.ui.label(I18n.get("mk.free_today"), p.a.fontSmall)).padLeft(6f)
    else refresh.add(p.ui.price("cash", market.refreshCash(p.now()), p.a.fontSmall, size = 24f)).padLeft(6f)
    banner.add(refresh).height(54f).right().expandX()
    if (!free) p.adOffered("market_board")
    if (!free) banner.add(p.ui.video(54f, p.ui.gives(I18n.get("mk.refresh"), p.a.fontSmall)) {
        // The advert refresh only plays a sound when it returns Ok; the new offers then appear
        // through the rebuild key.
        p.watchAd("market_board") { if (market.refreshBoardByAd(p.now()) is Result.Ok) Sfx.pop() }
    }).height(54f).padLeft(8f)
    content.add(banner).width(width - 20f).padBottom(4f).row()
    // 6 per row.
    val grid = Table()
    market.offers.forEachIndexed { i, offer ->
        grid.add(p.offerCard(offer)).size(OFFER_W, OFFER_H).pad(4f)
        if (i % 6 == 5) grid.row()
    }
    content.add(grid)
}

/** Find-it product grid, then the chosen product's detail on the right. */
private fun marketFind(p: Panels, content: Table, width: Float) {
    val market = p.farm.market
    val now = p.now()
    val known = market.catalog()
    // An unknown or missing selection falls back to the first unsold board offer whose item is in
    // the catalog, then to the first catalog item. With an empty catalog it becomes null and no
    // detail is drawn.
    if (MarketUi.find == null || MarketUi.find !in known)
        MarketUi.find = market.offers.firstOrNull { !it.sold && it.item in known }?.item
            ?: known.firstOrNull()
    val grid = Table()
    grid.top().left()
    val info = p.ui.text(I18n.get("mk.find_info"), p.a.fontBodySmall, DARK, 640f)
    info.setAlignment(Align.left)
    grid.add(info).width(640f).left().colspan(7).padBottom(8f).row()
    // Items that have at least one unsold board offer right now.
    val openNow = market.offers.filter { !it.sold }.map { it.item }.toSet()
    // On-sale products come first and the rest follow, each group in catalog order. For example,
    // catalog [a, b, c] with only c on sale gives [c, a, b].
    val ordered = known.filter { it in openNow } +
        known.filter { it !in openNow }
    ordered.forEachIndexed { i, product ->
        grid.add(Table().apply {
            background = p.ui.np(if (product == MarketUi.find) "card_sel" else "card")
            add(p.ui.itemIcon(product, 56f)).size(56f); row()
            // The tile's bottom line is "on sale" for board items, the trader's price for one unit
            // when the trader sells it, or a dash otherwise.
            if (product in openNow) add(p.ui.text(I18n.get("mk.on_sale"), p.a.fontBodySmall, OK_GREEN))
            else if (market.traderSells(product)) add(Table().apply {
                add(p.ui.itemIcon("coin", 18f)).size(18f)
                add(p.ui.text(Ui.fmt(market.traderPrice(product, 1)), p.a.fontBodySmall, Color.valueOf("7a5a3a"))).padLeft(2f)
            }) else add(p.ui.text("–", p.a.fontBodySmall, Color.valueOf("9a8a7a")))
        }.let { tile ->
            Group().apply {
                setSize(88f, 94f)
                tile.setBounds(0f, 0f, 88f, 94f)
                addActor(tile)
                // Owned count in the corner.
                val owned = p.farm.count(product)
                // The owned count is pinned to the tile's top-left corner, 2 pixels below its top
                // edge, and ignores touch.
                if (owned > 0) addActor(p.ui.label("×" + Ui.fmt(owned), p.a.fontSmall).apply {
                    pack(); setPosition(6f, 94f - height - 2f); touchable = Touchable.disabled })
                // Picking a product always resets the order quantity to 1.
                p.ui.press(this) { MarketUi.find = product; MarketUi.findQty = 1 }
            }
        }).size(88f, 94f).pad(3f)
        // Seven tiles per row, matching the colspan of 7 given to the info line above.
        if (i % 7 == 6) grid.row()
    }
    val gridScroll = ScrollPane(grid).apply { setScrollingDisabled(true, false); setOverscroll(false, true) }
    // The product grid has a fixed width of 680; the detail card takes the rest of the row.
    content.add(gridScroll).width(680f).height(510f).top()

    val detail = Table().apply {
        top()
        background = p.ui.np("card")
        pad(12f)
    }
    MarketUi.find?.let { product ->
        val detailWidth = width - 820f
        detail.add(Table().apply {
            add(p.ui.itemIcon(product, 80f)).size(80f)
            add(Table().apply {
                add(p.ui.text(I18n.item(product), p.a.fontBig)).left(); row()
                val source = p.ui.text(I18n.f("in_barn", p.farm.count(product)) + " · " + p.sourceText(product),
                    p.a.fontBodySmall, DARK, detailWidth)
                source.setAlignment(Align.left)
                add(source).width(detailWidth).left()
            }).left().padLeft(10f)
        }).left(); detail.row()
        detail.add(p.ui.text(I18n.get("mk.on_board"), p.a.fontBody, BROWN)).left().padTop(8f); detail.row()
        // Unsold board offers for this product; at most three are listed, each with its own buy or
        // trade button.
        val matches = market.offers.filter { it.item == product && !it.sold }
        if (matches.isEmpty()) { detail.add(p.ui.text(I18n.get("mk.none_board"), p.a.fontBodySmall,
            Color.valueOf("9a8a7a"))).left(); detail.row() }
        for (o in matches.take(3)) detail.add(Table().apply {
            add(p.ui.icon(Market.face(o.vendor), 42f)).size(42f)
            add(p.ui.text(I18n.get("vendor." + o.vendor) + "  ×" + o.qty, p.a.fontBody)).left().expandX().padLeft(6f)
            if (o.barter) {
                // Barter offers are expected to carry a give item; the !! throws if one does not.
                val need = o.give!!
                add(p.ui.itemIcon(need, 30f)).size(30f)
                add(p.ui.text("×" + o.giveQty, p.a.fontBody)).padRight(6f)
                // The trade button turns green when the barn holds enough of the item asked for.
                // It calls buyOffer either way, and buyOffer reports any failure.
                add(p.ui.button(if (p.farm.count(need) >= o.giveQty) "btn_green" else "btn_grey",
                    null, I18n.get("mk.trade"), p.a.fontSmall) { buyOffer(p, o) }).height(46f)
            } else {
                val btn = p.ui.button(if (p.farm.coins >= o.price) "btn_green" else "btn_grey", null, null) { buyOffer(p, o) }
                btn.add(p.ui.price("coin", o.price, p.a.fontSmall, p.farm.coins >= o.price, 24f))
                add(btn).height(46f)
            }
        }).growX().padTop(4f).row()
        detail.add(p.ui.text(I18n.get("mk.trader"), p.a.fontBody, BROWN)).left().padTop(10f); detail.row()
        if (!market.traderSells(product)) {
            // A product the trader doesn't sell gets one of two explanations, chosen by whether
            // its content kind is "tool".
            val why = p.ui.text(I18n.get(if (Content.kind(product) == "tool") "mk.no_tools" else "mk.not_traded"),
                p.a.fontBodySmall, Color.valueOf("9a8a7a"), detailWidth)
            why.setAlignment(Align.left)
            detail.add(why).width(detailWidth).left().row()
        } else {
            // The quantity is read once per build. The steppers work from this copy, and each
            // change rebuilds through the key. Range 1 to Market.MAX_QTY.
            val qty = MarketUi.findQty
            detail.add(Table().apply {
                add(stepper(p, { MarketUi.findQty = (qty - 1).coerceAtLeast(1) },
                    { MarketUi.findQty = (qty + 1).coerceAtMost(Market.MAX_QTY) }, Table().apply {
                        add(p.ui.text("×" + qty, p.a.fontBig)) }, 70f))
                // Price and delivery time both follow the quantity copied at build time.
                val price = market.traderPrice(product, qty)
                // The order button turns green only if coins cover the price and open orders are
                // below Market.MAX_ORDERS. The order call decides the actual result.
                val order = p.ui.button(if (p.farm.coins >= price && market.requests.size < Market.MAX_ORDERS) "btn_green" else "btn_grey",
                    null, I18n.get("mk.order"), p.a.font) {
                    // The order uses MarketUi.findQty, which matches the displayed qty because
                    // each stepper press rebuilds the window.
                    when (val r = market.order(product, MarketUi.findQty, p.now())) {
                        is Result.Fail -> p.hud.fail(r)
                        else -> Sfx.pop()
                    }
                }
                order.add(p.ui.price("coin", price, p.a.fontSmall, p.farm.coins >= price, 24f)).padLeft(6f)
                add(order).height(58f).padLeft(10f)
            }).left().padTop(2f); detail.row()
            detail.add(Table().apply {
                add(p.ui.icon("ui_clock", 24f)).size(24f)
                // Trader minutes are turned into milliseconds for I18n.time. For example, 2.5
                // minutes gives 150000.
                add(p.ui.text(I18n.f("mk.trader_info", I18n.time((market.traderMinutes(product, qty) * 60000).toLong())),
                    p.a.fontBodySmall)).padLeft(4f)
            }).left().padTop(2f); detail.row()
        }
    }
    // The open orders list is drawn under the detail whatever product is selected, even when none
    // is.
    if (market.requests.isNotEmpty()) {
        detail.add(p.ui.text(I18n.get("mk.orders"), p.a.fontBody, BROWN)).left().padTop(10f); detail.row()
        for (o in market.requests.toList()) detail.add(Table().apply {
            add(p.ui.itemIcon(o.item, 44f)).size(44f)
            add(p.ui.text("×" + o.qty, p.a.fontBody)).padLeft(4f).expandX().left()
            // Readiness is judged with the build-time time. A ready order gets a receive button,
            // and the rest show a live countdown and a cash rush button.
            if (now >= o.readyAt) add(p.ui.button("btn_green", null, I18n.get("mk.receive"), p.a.font) {
                when (val r = market.receive(o, p.now())) {
                    is Result.Fail -> p.hud.fail(r)
                    else -> p.hud.rewardFromCenter(mapOf(o.item to o.qty), 0, 0)
                }
            }).height(50f)
            else {
                add(p.ui.live(p.a.fontBody, DARK) { I18n.time(o.readyAt - p.now()) }).padRight(8f)
                val rush = p.ui.button("btn_green", p.ui.itemIcon("cash", 24f), null, p.a.fontSmall) {
                    val r = market.rush(o, p.now())
                    if (r is Result.Fail) p.hud.fail(r)
                }
                rush.pad(2f, 10f, 8f, 10f)
                // The rush cost is live text, so it is recomputed as the wait shrinks.
                rush.add(p.ui.live(p.a.fontSmall) { market.rushCash(o, p.now()).toString() }).padLeft(4f)
                add(rush).height(46f)
            }
        }).growX().padTop(4f).row()
    }
    // The detail card expands to fill the space left of the 680-pixel grid, 12 pixels in from it.
    content.add(detail).expand().fill().padLeft(12f)
}

/**
 * Card for one board offer, shared by the board grid. It shows the vendor, the item and quantity,
 * and a sold-out label, a barter button or a coin button. A discount badge is added when the offer
 * is an unsold deal.
 */
fun Panels.offerCard(o: Offer): Actor {
    val market = farm.market
    val grp = Group()
    grp.setSize(OFFER_W, OFFER_H)
    val card = ui.card(when { o.sold -> "card_dim"; o.deal -> "card_sel"; else -> "card" })
    card.setBounds(0f, 0f, OFFER_W, OFFER_H)
    grp.addActor(card)
    card.top()
    // Discount of a deal against the fair price.
    val cut = if (o.deal && !o.sold)
        ((1f - o.price.toFloat() / market.fairPrice(o.item, o.qty)) * 100).roundToInt() else 0
    val head = Table()
    val name = ui.text(I18n.get("vendor." + o.vendor), a.fontBodySmall)
    // With a badge, the vendor face is left out and the name is capped at 104 pixels. It starts 8
    // pixels in, so it ends at 112, clear of the badge at 130.
    if (cut > 0) {
        head.add(name).width(minOf(name.prefWidth, 104f)).height(40f)
        card.add(head).padTop(2f).left().padLeft(8f).row()
    } else {
        head.add(ui.icon(Market.face(o.vendor), 40f)).size(40f)
        head.add(name).padLeft(4f)
        card.add(head).padTop(2f).row()
    }
    val pic = Table()
    val ic = ui.itemIcon(o.item, 70f)
    if (o.sold) ic.color.set(1f, 1f, 1f, 0.4f)
    pic.add(ic).size(70f)
    pic.add(ui.text("×" + o.qty, a.fontBig)).padLeft(2f).bottom()
    card.add(pic).padTop(2f).row()
    if (o.sold) {
        card.add(ui.text(I18n.get("mk.sold_out"), a.fontBig, Color.valueOf("9a8a7a"))).padTop(10f)
    } else if (o.barter) {
        // For a barter, the card shows how many of the asked item the barn holds: green when it is
        // enough for giveQty, red otherwise.
        val have = farm.count(o.give!!)
        card.add(ui.text(I18n.f("mk.have", have), a.fontBodySmall,
            if (have >= o.giveQty) OK_GREEN else BAD_RED)).row()
        val btn = ui.button(if (have >= o.giveQty) "btn_green" else "btn_grey", null, null) { buyOffer(this, o) }
        btn.add(ui.itemIcon(o.give, 32f)).size(32f)
        btn.add(ui.label("×" + o.giveQty, a.font)).padLeft(2f)
        card.add(btn).height(52f).width(OFFER_W - 22f)
    } else {
        val btn = ui.button(if (farm.coins >= o.price) "btn_green" else "btn_grey", null, null) { buyOffer(this, o) }
        btn.add(ui.price("coin", o.price, a.font, farm.coins >= o.price, 28f))
        card.add(btn).height(52f).width(OFFER_W - 22f).padTop(8f)
    }
    if (cut > 0) {
        // The badge is 74 pixels wide and placed at (130, 160), so it overhangs the 188 × 214 card
        // by 16 pixels on the right and 20 on top.
        val badge = ui.stack(ui.icon("ui_new", 74f), ui.label("-$cut%", a.fontSmall))
        badge.setBounds(OFFER_W - 58f, OFFER_H - 54f, 74f, 74f)
        badge.touchable = Touchable.disabled
        grp.addActor(badge)
    }
    return grp
}

private fun buyLot(p: Panels, lot: PlayerLot) {
    // Buying another town's lot is asynchronous. A "busy" failure is dropped silently, other
    // failures are shown, and success animates the lot's item and quantity.
    PlayerMarket.buy(p.farm, lot) { r ->
        if (r is Result.Fail) {
            if (r.reason != "busy") p.hud.fail(r)
        } else {
            p.hud.rewardFromCenter(mapOf(lot.item to lot.qty), 0, 0); Sfx.pop()
        }
    }
}

/** Two-pane editor: item picker (or the listing being repriced) on the left,
 *  the draft on the right. */
private fun stallEditor(p: Panels, content: Table, width: Float) {
    val market = p.farm.market
    // In reprice mode the listing being edited is looked up. If it has gone, reprice mode is
    // switched off and the normal item picker is shown instead.
    val listing = if (MarketUi.reprice) market.listings.getOrNull(MarketUi.edit) else null
    if (MarketUi.reprice && listing == null) MarketUi.reprice = false
    // Reprice layout: a fixed 640-wide summary of the current listing on the left, and the draft
    // box in the remaining width minus 680 on the right.
    if (listing != null) {
        content.add(Table().apply {
            top()
            val info = p.ui.text(I18n.get("mk.reprice_info"), p.a.fontBody, DARK, 560f)
            info.setAlignment(Align.center)
            add(info).width(560f).padTop(20f).row()
            add(p.ui.itemIcon(listing.item, 150f)).size(150f).padTop(10f).row()
            add(p.ui.text(I18n.item(listing.item) + " ×" + listing.qty, p.a.fontBig)).row()
            add(Table().apply { add(p.ui.text(I18n.get("mk.old_price"), p.a.fontBody)).padRight(8f)
                add(p.ui.priceDark("coin", listing.price, size = 30f)) }).padTop(6f).row()
            add(demandBar(p)).padTop(16f)
        }).width(640f).height(486f).top()
        content.add(draftBox(p, width - 680f)).width(width - 680f).height(486f).top().padLeft(14f)
        return
    }
    val sellable = market.sellable()
    val pick = MarketUi.pick
    // If the pick is missing or no longer in the barn, it moves to the first sellable item and the
    // draft resets. With nothing sellable the pick becomes null, and draftBox shows its empty-barn
    // view.
    if (pick == null || p.farm.count(pick) <= 0) {
        MarketUi.pick = sellable.firstOrNull()
        MarketUi.pick?.let { resetDraft(p, it) }
    }
    val grid = Table()
    grid.top().left()
    grid.add(p.ui.text(I18n.get("mk.pick"), p.a.fontBodySmall)).left().colspan(6).padBottom(4f).row()
    if (sellable.isEmpty()) grid.add(p.ui.text(I18n.get("mk.empty_barn"), p.a.fontBig)).colspan(6)
    sellable.forEachIndexed { i, item ->
        grid.add(Table().apply {
            background = p.ui.np(if (item == MarketUi.pick) "card_sel" else "card")
            add(p.ui.itemIcon(item, 66f)).size(66f); row()
            add(p.ui.text(p.farm.count(item).toString(), p.a.fontBody))
        }.let { tile ->
            val demand = market.demand(item)
            if (demand == 0) tile else Group().apply {
                setSize(100f, 110f)
                tile.setBounds(0f, 0f, 100f, 110f)
                addActor(tile)
                val b = demandBadge(p, demand, 104f)
                // The tag is right-aligned so its right edge sits at 104, 4 pixels past the
                // 100-wide tile, and 80 pixels up.
                b.setPosition(104f - b.width, 80f)
                addActor(b)
            }
        }.also { p.ui.press(it) { MarketUi.pick = item; resetDraft(p, item) } })
            .size(100f, 110f).pad(3f)
        if (i % 6 == 5) grid.row()
    }
    val gridW = 640f
    val gridScroll = ScrollPane(grid).apply { setScrollingDisabled(true, false); setOverscroll(false, true) }
    content.add(gridScroll).width(gridW).height(486f).top()
    // The draft box gets whatever the 640 grid leaves, minus 40, which is the same width as in
    // reprice mode.
    content.add(draftBox(p, width - gridW - 40f)).width(width - gridW - 40f).height(486f).top().padLeft(14f)
}

/** Minus button, the value, plus button. */
private fun stepper(p: Panels, down: () -> Unit, up: () -> Unit, value: Actor, width: Float): Table =
    Table().apply {
        // Each side is a plain table made pressable. The buttons are 56 by 52 and the value sits
        // between them at the given width.
        add(p.ui.press(Table().apply { background = p.ui.np("btn_red")
            add(p.ui.label("−", p.a.fontBig)).padBottom(6f) }) { down() })
            .size(56f, 52f)
        add(value).width(width)
        add(p.ui.press(Table().apply { background = p.ui.np("btn_blue")
            add(p.ui.label("+", p.a.fontBig)).padBottom(6f) }) { up() })
            .size(56f, 52f)
    }

/** Right side of the editor: qty, price, the sale outlook, cancel/sell. */
private fun draftBox(p: Panels, width: Float): Table {
    val market = p.farm.market
    val now = p.now()
    val box = Table().apply {
        background = p.ui.np("card"); pad(12f); top()
    }
    // With no pick, the box holds only the empty-barn message and a cancel button that leaves the
    // editor.
    val item = MarketUi.pick ?: return box.apply {
        add(p.ui.text(I18n.get("mk.empty_barn"), p.a.fontBig)); row()
        add(p.ui.button("btn_grey", null, I18n.get("cancel"), p.a.fontBig) {
            MarketUi.edit = -1 }).height(64f).padTop(20f)
    }
    val have = p.farm.count(item)
    // Quantity is clamped to 1 up to the smaller of Market.MAX_QTY and the barn count, with at least 1 even
    // when the barn is empty.
    MarketUi.qty = MarketUi.qty.coerceIn(1, minOf(Market.MAX_QTY, have).coerceAtLeast(1))
    // Fair and maximum prices depend on the quantity, so they are read after the quantity clamp,
    // and the price is then kept within 1 to the maximum.
    val fair = market.fairPrice(item, MarketUi.qty)
    val maxPrice = market.maxPrice(item, MarketUi.qty)
    MarketUi.price = MarketUi.price.coerceIn(1, maxPrice)
    box.add(Table().apply {
        add(p.ui.itemIcon(item, 64f)).size(64f)
        add(Table().apply {
            add(p.ui.text(I18n.item(item), p.a.fontBig)).left(); row()
            add(p.ui.text(I18n.f("in_barn", have), p.a.fontBodySmall)).left()
        }).left().padLeft(10f)
    }).left(); box.row()
    val fields = Table()
    if (!MarketUi.reprice)
        fields.add(p.ui.text(I18n.get("mk.qty"), p.a.fontBody)).left().padRight(10f)
    // In reprice mode the quantity row is hidden entirely, so only the price can change.
    if (!MarketUi.reprice) {
        fields.add(stepper(p, {
                MarketUi.qty = (MarketUi.qty - 1).coerceAtLeast(1)
                // Each quantity step resets the price to the fair price for the new quantity, so a
                // price set by hand is replaced.
                MarketUi.price = market.fairPrice(item, MarketUi.qty)
            }, {
                MarketUi.qty = (MarketUi.qty + 1).coerceAtMost(minOf(Market.MAX_QTY, have))
                MarketUi.price = market.fairPrice(item, MarketUi.qty)
            },
            Table().apply {
                add(p.ui.itemIcon(item, 36f)).size(36f)
                add(p.ui.text("×" + MarketUi.qty, p.a.fontBig)).padLeft(4f)
            }, 140f)
        ).left(); fields.row()
    }
    // Price steps are 5% of the fair price, at least 1.
    val step = maxOf(1, (fair * 0.05f).roundToInt())
    fields.add(p.ui.text(I18n.get("mk.price"), p.a.fontBody)).left().padRight(10f).padTop(6f)
    fields.add(stepper(p, { MarketUi.price = (MarketUi.price - step).coerceAtLeast(1) },
        { MarketUi.price = (MarketUi.price + step).coerceAtMost(maxPrice) },
        p.ui.priceDark("coin", MarketUi.price, size = 34f), 140f)
    ).left().padTop(6f)
    box.add(fields).left().padTop(6f); box.row()
    // Price presets.
    box.add(Table().apply {
        // Three presets set the price to 1, the fair price or the maximum. The one equal to the
        // current price is orange, and two can be orange at once when their values match.
        for ((label, value) in listOf("mk.min" to 1, "mk.fair" to fair, "mk.max" to maxPrice)) {
            val btn = p.ui.button(if (MarketUi.price == value) "btn_orange" else "btn_blue", null,
                I18n.get(label), p.a.fontSmall) { MarketUi.price = value }
            btn.pad(2f, 12f, 8f, 12f)
            add(btn).height(44f).padRight(6f)
        }
    }).left().padTop(6f); box.row()
    // The band is an index into BAND, so it is expected to be 0 to 3. It picks both the colour and
    // the "mk.band.<n>" text.
    val band = market.priceBand(item, MarketUi.qty, MarketUi.price)
    box.add(p.ui.text(I18n.get("mk.band.$band"), p.a.fontBody, BAND[band]))
        .left().padTop(4f); box.row()
    // The advert only counts toward the estimate when not repricing, when it is toggled on, and
    // when it is actually ready now.
    val withAd = !MarketUi.reprice && MarketUi.ad && market.adReady(now)
    val eta = market.saleMinutes(item, MarketUi.qty, MarketUi.price, withAd, now, MarketUi.edit)
    // The chance is a fraction turned into a rounded percent. At 90 or above it is green, from 60
    // to 89 it uses the third band colour, and below that red; for example 0.736 gives 74. The
    // sale time is hidden at 0%.
    val pct = (market.sellChance(item, MarketUi.qty, MarketUi.price) * 100).roundToInt()
    box.add(Table().apply {
        add(p.ui.text(I18n.f("mk.chance", pct), p.a.fontBodySmall,
            if (pct >= 90) OK_GREEN else if (pct >= 60) BAND[2] else BAD_RED)).left(); row()
        if (pct > 0) add(p.ui.text(I18n.f("mk.eta", I18n.time((eta * 60000).toLong())), p.a.fontBodySmall)).left()
    }).left(); box.row()
    // Demand hint for the picked item.
    val demand = market.demand(item)
    if (demand != 0) box.add(p.ui.text(I18n.get(if (demand > 0) "mk.wanted_tip" else "mk.glut_tip"),
        p.a.fontBodySmall, if (demand > 0) OK_GREEN else BAD_RED)).left().row()
    val adRow = Table().apply {
        val adReady = market.adReady(now)
        // The tick shows checked only when the toggle is on and an advert is ready; otherwise it
        // is an empty disc in a muted colour.
        val got = MarketUi.ad && adReady
        val tick = p.ui.icon(if (got) "ui_check" else "ui_disc", 34f)
        if (!got) tick.color.set(Color.valueOf("c9a06d"))
        add(tick).size(34f)
        add(p.ui.icon("ui_megaphone", 34f)).size(40f, 32f).padLeft(4f)
        add(if (adReady) p.ui.text(I18n.get("mk.ad"), p.a.fontBody)
            else p.ui.live(p.a.fontBodySmall, DARK) {
                I18n.f("mk.ad_wait", I18n.time(market.adReadyAt - p.now())) }).padLeft(4f)
        // The row toggles the advert only while one is ready; while waiting it just shows the live
        // countdown.
        if (adReady) p.ui.press(this) { MarketUi.ad = !MarketUi.ad }
    }
    // Adverts belong to new listings only, so the row is not added when repricing.
    if (!MarketUi.reprice) box.add(adRow).left().padTop(6f).row()
    // A note that the listing will also be offered to other towns, shown whenever they are
    // available.
    if (PlayerMarket.available(p.farm)) box.add(Table().apply {
        add(p.ui.icon("ui_people", 32f)).size(36f, 32f)
        add(p.ui.text(I18n.get("mk.for_towns"), p.a.fontBodySmall, DARK)).padLeft(4f)
    }).left().padTop(4f).row()
    box.add(Table().apply {
        add(p.ui.button("btn_grey", null, I18n.get("cancel"), p.a.fontBig) {
            MarketUi.edit = -1; MarketUi.reprice = false }).height(60f).padRight(12f)
        add(p.ui.button("btn_green", null, I18n.get(if (MarketUi.reprice) "mk.reprice" else "mk.sell"), p.a.fontBig) {
            // The slot id is captured at press time, so the deferred doIt still targets the same
            // slot after an asynchronous withdrawal.
            val id = MarketUi.edit
            // doIt either reprices the slot or lists the draft on it. On success it closes the
            // editor, reports the market tutorial event, and publishes the slot to other towns.
            val doIt = {
                val r = if (MarketUi.reprice) market.reprice(id, MarketUi.price, p.now())
                         else market.list(id, item, MarketUi.qty, MarketUi.price, MarketUi.ad, p.now())
                when (r) {
                    is Result.Fail -> p.hud.fail(r)
                    else -> { Sfx.pop(); MarketUi.edit = -1; MarketUi.reprice = false
                        p.g.tutorial.event("market"); PlayerMarket.publish(p.farm, id) }
                }; Unit
            }
            // A repriced listing that other towns see is withdrawn there first.
            val repriced = if (MarketUi.reprice) market.listings.getOrNull(id) else null
            if (repriced != null && repriced.pub != 0L) offOtherTowns(p, id) { doIt() } else doIt()
        }).height(60f)
    }).expandY().bottom().padTop(6f)
    return box
}
