/*
 * Builds the libGDX scene2d windows for the mart, the special cash offers, the order board and the
 * prompts for getting a missing item, and wires their buttons to actions on farm. Each window
 * comes from win(...), whose second element receives the content and whose first is returned as
 * the actor. The orders view keeps one piece of state, orderSel, which the grid writes and the
 * side panel reads. Key strings from openOfferTitle and openOrdersKey change whenever the shown
 * data changes. Action handlers report a Fail through hud.fail or hud.needCash, and most successes
 * call rebuild so the window shows the new farm state.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

class Panels(private val hud: Hud) {

    private var key: (() -> String)? = null

    /* ───────────────────────── MART ───────────────────────── */

    private fun openMartActor(): Actor {
        val win = win(I18n["mart"], 980f, 560f)
        val panel = win.second
        // The grid sits in a scroll pane that only scrolls vertically, so a long item list stays
        // within the 920 by 420 area.
        panel.add(ui.text(I18n["mart_info"], a.fontBodySmall)).row()
        val grid = Table()
        // Six cards per row: with indexes 0 to 11, rows break after 5 and 11.
        farm.martItems(now()).forEachIndexed { i, id ->
            val item = ui.card()
            item.add(ui.itemIcon(id, 64f)).size(64f).row()
            item.add(ui.text(farm.count(id).toString(), a.font)).row()
            val buy = ui.button("btn_green", null, null, onClick = { openMartBuy(id) })
            // Items in the "tool" category are priced in cash and all others in coins, using the
            // same martPrice value.
            buy.add(ui.price(if (Content.isItemCategory(id, "tool")) "cash" else "coin",
                farm.martPrice(id), a.fontSmall, icon = 22f))
            item.add(buy).height(48f)
            grid.add(item).size(140f, 180f).pad(5f)
            if ((i + 1) % 6 == 0) grid.row()
        }
        val scroll = ScrollPane(grid)
        scroll.setScrollingDisabled(true, false)
        panel.add(scroll).width(920f).height(420f)
        return win.first
    }

    /**
     * Buys one unit of the item; a Fail goes to hud.fail and any other result plays the pop sound.
     */
    private fun openMartBuy(id: String) {
        when (val r = farm.martBuy(id)) {
            is Result.Fail -> hud.fail(r)
            else -> Sfx.pop()
        }
    }

    /* ───────────────────────── SPECIAL OFFER ───────────────────────── */

    private fun openOfferTitle(key: String): String {
        // The flag is part of the title, so it changes from "starter/false" to "starter/true" once
        // the pack is bought.
        val bought = key in farm.bought
        return "$key/$bought"
    }

    private fun openOfferActor(key: String): Actor {
        // first throws NoSuchElementException if no pack has this id, so key must be a cash pack
        // id.
        val pack = Content.cashPacks.first { it.id == key }
        // Every key other than "starter" uses the second offer's end time.
        val endsAt = if (key == "starter") farm.starterUntil else farm.secondUntil
        val win = win(I18n["special_offer"], 760f, 560f)
        val panel = win.second
        // Once bought, the window shows only the check and a continue button that closes it.
        if (key in farm.bought) {
            // Already bought: confirmation only.
            panel.add(ui.icon("ui_check", 120f)).size(120f).row()
            panel.add(ui.label(I18n["purchased"], a.fontBig, DARK))
                .padTop(10f).row()
            panel.add(ui.button("btn_green", null, I18n["continue"], a.fontBig,
                onClick = { openOfferClose() })).size(240f, 70f).padTop(20f)
            return win.first
        }
        // Offer state. Left: portrait. Right: cash pack + tools.
        val top = Table()
        top.add(ui.icon("face_rosa", 170f)).size(170f).padRight(18f)
        val right = Table()
        right.add(ui.itemIcon("cash_t${Store.tier(pack)}", 120f))
            .size(120f).row()
        right.add(ui.priceDark("cash", pack.cash, icon = 40f)).row()
        if (pack.tools > 0) {
            val tools = Table()
            Content.barnTools.forEach { t ->
                tools.add(ui.itemIcon(t, 44f)).size(44f)
                tools.add(ui.text("×${pack.tools}", a.fontBody))
                    .padRight(8f)
            }
            right.add(tools).padTop(6f)
        }
        top.add(right)
        // "×N": the pack's cash plus its tools at their cash worth, against
        // the regular pack of the same price.
        val best = Content.cashPacks.firstOrNull {
            // The fallback to the first pack keeps best non-null when no regular pack shares the
            // price.
            !it.special && it.price == pack.price
        } ?: Content.cashPacks.first()
        // Each barn tool counts pack.tools times at Content.toolCash. For example, 3 tools × 2
        // each at 10 cash is 60, plus 140 pack cash is 200, and against a 100 cash regular pack
        // that is 2.0.
        val toolCash = Content.toolCash * (Content.barnTools.size * pack.tools)
        val flips = (toolCash + pack.cash).toFloat() / best.cash
        top.add(bonusBurst(
            "×${"%.1f".format(flips).trimEnd('0').trimEnd('.', ',')}", null, 120f
        )).size(120f).top().padLeft(14f)
        panel.add(top).row()
        val label: FitLabel = ui.fitLabel(I18n[if (key == "starter")
            "starter_text" else "second_text"], a.fontBodySmall, DARK, 620f)
        label.setAlignment(Align.center)
        panel.add(label).width(620f).padTop(8f).row()
        // Live countdown to the offer's end.
        panel.add(ui.live(a.font, Color.valueOf("d8352a"),
            { openOfferEnds(endsAt) })).padTop(6f).row()
        val actions = Table()
        actions.add(ui.button("btn_grey", null, I18n["more_packs"], a.font,
            onClick = { openOfferCashShop() }))
            .size(220f, 64f).padRight(16f)
        val caption = ui.button("btn_green", null, null, a.fontBig,
            onClick = { openOfferBuy(key) })
        // The buy button carries no text of its own; its caption is a live label from
        // Store.price(key).
        caption.add(ui.live(a.fontBig) { openOfferPrice(key) })
        actions.add(caption).size(240f, 72f)
        panel.add(actions).padTop(12f)
        return win.first
    }

    private fun openOfferClose() { close() }

    private fun openOfferEnds(endsAt: Long): String =
        I18n.f("ends_in", formatTimeLeft(endsAt, I18n))

    private fun openOfferCashShop() { openCashShop() }

    /**
     * Hands the pack id to buy(), the same id the window was built for.
     */
    private fun openOfferBuy(key: String) {
        buy(key)
    }

    private fun openOfferPrice(key: String): String = Store.price(key)

    /* ───────────────────────── ORDERS ───────────────────────── */

    private var orderSel = 0

    private fun openOrdersKey(): String {
        // Rebuild while an order's balloon is waiting out so the panel
        // flips from the ticking balloon to the fillable order the
        // moment it arrives.
        val ready = farm.orders.map { it.id * 2 + if (it.readyAt > now()) 1 else 0 }
        // The key combines readiness, stock and selection. An order with id 5 contributes 11 while
        // waiting and 10 once ready, so the key changes at arrival, on any stock change, and when
        // the selection moves.
        return "$ready/${farm.stock.hashCode()}/${orderSel}"
    }

    private fun openOrdersActor(): Actor {
        val t = now()
        val win = win(I18n["orders"], 1000f, 640f)
        val panel = win.second

        val grid = Table()
        farm.orders.forEachIndexed { i, o ->
            // The selected order uses the highlighted card.
            val card = ui.card(if (i == orderSel) "card_sel" else "card")
            if (o.readyAt > t) {
                // Waiting: balloon with a countdown.
                card.add(ui.icon("ui_balloon", 80f)).size(80f).row()
                card.add(ui.live(a.fontBodySmall, DARK,
                    { openOrdersTimeLeft(o) }))
            } else {
                // Customer face with a check when the order can be filled,
                // plus the bonus item on a star.
                val face = ui.icon("face_c${o.customer % 12}", 66f)
                val check = Table().apply {
                    // The check appears only when farm.canFill(o) holds at build time, so it stays
                    // until the window is rebuilt.
                    if (farm.canFill(o)) add(ui.icon("ui_check", 30f))
                        .size(30f).expand().bottom().right()
                }
                val avatar = Table()
                avatar.add(ui.stack(face, check)).size(66f)
                o.bonus?.let {
                    avatar.add(ui.stack(ui.icon("ui_star", 46f),
                        Table().apply {
                            add(ui.itemIcon(it, 30f)).size(30f)
                        })).size(46f).padLeft(2f).top()
                }
                card.add(avatar).row()
                val items = Table()
                // Icon size scales down as items pile up: up to 2
                // items at 38, 3 at 34, otherwise 28.
                val iconPx = when (o.items.size) { in 1..2 -> 38f; 3 -> 34f; else -> 28f }
                o.items.keys.forEach {
                    items.add(ui.itemIcon(it, iconPx)).size(iconPx)
                        .pad(0f, 1f, 0f, 1f)
                }
                card.add(items).height(38f).padTop(2f).row()
                card.add(ui.priceDark("coin",
                    farm.orderCoins(o, t), icon = 22f))
            }
            // Tapping a card only sets orderSel. Because openOrdersKey includes orderSel, the key
            // changes with it.
            ui.press(card) { openOrdersSelect(i) }
            grid.add(card).size(136f, 150f).pad(5f)
            // Three cards per row: rows break after indexes 2, 5 and 8.
            if (i % 3 == 2) grid.row()
        }
        grid.top()
        val scroll = ScrollPane(grid)
        scroll.setScrollingDisabled(true, false)
        panel.add(scroll).width(460f).expandY().fillY().top()

        // The selection is clamped to the last order. With no orders, size − 1 is −1, getOrNull
        // returns null and the side panel stays empty.
        val o = farm.orders.getOrNull(orderSel.coerceAtMost(farm.orders.size - 1))
        val side = Table().apply { background = ui.np("card"); pad(14f) }
        if (o != null && o.readyAt <= t) {
            val items = Table()
            // Items are laid out two per row, breaking after odd indexes.
            o.items.entries.forEachIndexed { idx, (id, need) ->
                val have = farm.count(id)
                val cell = Table()
                cell.add(ui.itemIcon(id, 80f)).size(80f).row()
                cell.add(ui.text("$have/$need", a.fontBig,
                    Color.valueOf(if (have >= need) "3f9e3a" else "d8352a"))).row()
                if (have < need) {
                    // Missing: shortcuts to the maker and the market.
                    val row = Table()
                    // The maker shortcut appears only when farm.makerOf returns a source for this
                    // item at time t.
                    if (farm.makerOf(id, t) != null) {
                        val arrow = ui.icon("ui_arrow", 26f)
                            .apply { setOrigin(13f, 13f); rotation = 90f }
                        val go = ui.button("btn_green", arrow, null,
                            onClick = { openAcquirePrompt(id) })
                        go.pad(2f, 8f, 8f, 8f)
                        row.add(go).size(52f, 44f).padRight(4f)
                    }
                    if (farm.market.open()) {
                        val find = ui.button("btn_blue", ui.icon("ui_market", 30f),
                            I18n["mk.find_btn"], a.fontSmall, onClick = {
                                MarketPanel.focusItem = id
                                hud.panelToggle(PanelId.MARKET)
                            })
                        find.pad(2f, 8f, 8f, 10f)
                        row.add(find).height(44f)
                    }
                    cell.add(row)
                } else ui.tappable(cell) { openAcquireUse(id) }
                items.add(cell).pad(8f)
                if (idx % 2 == 1) items.row()
            }
            // Vertical scroll only.
            val itemScroll = ScrollPane(items)
            itemScroll.setScrollingDisabled(true, false)
            itemScroll.setFadeScrollBars(false)
            side.add(itemScroll).expandY().fillY().row()
            val reward = Table()
            reward.add(ui.text(I18n["reward"], a.fontBodySmall)).padRight(12f)
            reward.add(ui.priceDark("coin",
                farm.orderCoins(o),
                icon = 36f)).padRight(20f)
            reward.add(ui.priceDark("xp", o.xp, icon = 36f))
            o.bonus?.let {
                reward.add(ui.priceDark(it, 1, icon = 40f))
                    .padLeft(20f)
            }
            // The bonus caption is added before the reward row, so it sits above it.
            if (o.bonus != null)
                side.add(ui.text(I18n["bonus_order"], a.fontBodySmall,
                    Color.valueOf("c77800"))).padBottom(4f).row()
            side.add(reward).padBottom(10f).row()
            val actions = Table()
            actions.add(ui.press(ui.icon("ui_trash", 72f)) { openOrdersFillFree(o) })
                .size(72f).padRight(16f)
            // Missing items that have a recipe.
            val makeable = o.items.filter { (id, need) ->
                farm.count(id) < need && Content.recipeOf[id] != null
            }
            // Instant finish: pay the missing goods in cash.
            val need = farm.missingCash(o.items)
            // The finish-now button appears only when farm.missingCash reports a positive amount.
            // Whether the player has that much cash is passed to ui.price, but the button stays
            // clickable.
            if (need > 0) {
                val go = ui.button("btn_blue", null, I18n["finish_now"], a.font,
                    onClick = { openOrdersFillExpress(o) })
                go.add(ui.price("cash", need, a.fontSmall,
                    farm.cash >= need, 24f)).padLeft(6f)
                val buys = Table()
                buys.add(go).height(54f)
                // Goods via video, only where the order qualifies.
                if (farm.goodsByAd(o.items)) {
                    buys.add(adGoodsButton("order_goods",
                        { openOrdersItems(o) },
                        farm.orderKey(o),
                        onGoal = { rebuild() })).height(54f)
                        .padLeft(8f)
                }
                side.add(buys).padBottom(6f).row()
            }
            // Video reward once the order can be filled.
            if (farm.canFill(o)) {
                // adOffered is called while the window is built, each time the video reward is
                // shown.
                adOffered("order_double")
                side.add(ui.video(54f,
                    ui.gives("coin", farm.orderAdCoins(o, t),
                        a.fontSmall)) { openOrdersFillHalf(o) })
                    .height(54f).padBottom(6f).row()
            }
            if (makeable.isNotEmpty()) actions.add(ui.button(
                "btn_orange", ui.icon("ui_clock", 30f), I18n["make_missing"], a.font,
                onClick = { openOrdersMatch(o) })).height(70f).padRight(12f)
            actions.add(ui.button(
                if (farm.canFill(o)) "btn_green" else "btn_grey",
                null, I18n["send"], a.fontBig,
                onClick = { openOrdersFill(o) }))
                .height(70f).width(if (makeable.isNotEmpty()) 150f else 200f)
            side.add(actions)
        } else if (o != null) {
            side.add(ui.icon("ui_balloon", 150f)).size(150f).row()
            side.add(ui.live(a.fontBig, DARK,
                { openOrdersTimeLeft(o) })).row()
            // Skip the wait with cash or a video.
            val skip = ui.button("btn_green", ui.itemIcon("cash", 30f), null,
                onClick = { openOrdersSkip(o) })
            // The skip price shown is Orders.SKIP_GEMS, the same amount passed to hud.needCash
            // when the skip fails.
            skip.add(ui.live(a.font) { "${Orders.SKIP_GEMS}" })
                .padLeft(4f)
            side.add(skip).width(340f).height(62f).padTop(10f).row()
            // The position is looked up when the video goal fires; openOrdersSkipFree
            // does nothing if the order is no longer in the list.
            side.add(adSkipButton("order_wait",
                { openOrdersTimeLeft(o) },
                onGoal = { openOrdersSkipFree(farm.orders.indexOf(o)) })).width(340f)
                .height(62f).padTop(8f)
        }
        panel.add(side).expand().fill().padLeft(16f)
        return win.first
    }

    private fun openOrdersTimeLeft(o: Order): String =
        formatTimeLeft(o.readyAt, I18n)

    private fun openOrdersSelect(i: Int) {
        orderSel = i
    }

    /**
     * Discards the order through the trash icon. refill runs after the removal, so it sees the
     * shorter list, and rebuild then shows the result.
     */
    private fun openOrdersFillFree(o: Order) {
        farm.orders.remove(o)
        farm.refill(now())
        rebuild()
    }

    private fun openOrdersSkip(o: Order) {
        // Every Fail is reported as a cash shortage of Orders.SKIP_GEMS, whatever its cause.
        when (Orders.skipWithGems(farm, now(), o)) {
            is Result.Ok -> rebuild()
            is Result.Fail -> hud.needCash(Orders.SKIP_GEMS)
        }
    }

    /**
     * A position of −1 from indexOf, or one past the end, makes getOrNull return null, so nothing
     * is skipped.
     */
    private fun openOrdersSkipFree(pos: Int) {
        farm.orders.getOrNull(pos)?.let { skipViaVideo(it) }
    }

    private fun openOrdersFill(o: Order) {
        // The reward shown on success uses farm.orderCoins(o) with the order already filled,
        // together with o.xp.
        when (val r = farm.fill(o, now())) {
            is Result.Ok -> {
                hud.rewardFromCenter(
                    emptyMap(), farm.orderCoins(o), o.xp)
                g.view.sendBalloon()
                Sfx.balloon()
            }
            else -> hud.fail(r)
        }
    }

    private fun openOrdersFillHalf(o: Order) {
        // Unlike openOrdersFill, this success path rebuilds the window itself.
        when (val r = farm.fillWithAd(o, now())) {
            is Result.Ok -> {
                // A new order may take that slot: keep the selection in range.
                if (orderSel >= farm.orders.size)
                    // With 3 orders and orderSel 2, a list of 2 moves the selection to 1. An empty
                    // list gives −1, which is raised to 0.
                    orderSel = (farm.orders.size - 1).coerceAtLeast(0)
                rebuild(); hud.rewardFromCenter(emptyMap(),
                    farm.orderCoins(o), o.xp)
                g.view.sendBalloon()
                Sfx.balloon()
            }
            is Result.Fail -> hud.fail(r)
        }
    }

    private fun openOrdersFillExpress(o: Order) {
        when (val r = farm.fillWithCash(o, now())) {
            is Result.Ok -> {
                hud.rewardFromCenter(
                    emptyMap(), farm.orderCoins(o), o.xp)
                g.view.sendBalloon()
                Sfx.balloon()
            }
            else -> hud.fail(r)
        }
    }

    private fun openOrdersMatch(o: Order) {
        // A Fail from dispatchAid is ignored; only success rebuilds and plays the jingle.
        when (farm.dispatchAid(o, now())) {
            is Result.Ok -> { rebuild(); Sfx.jingle() }
            is Result.Fail -> Unit
        }
    }

    /**
     * Missing item was tapped: items that can never be obtained say so,
     * otherwise offer acquire-or-use.
     */
    private fun openAcquirePrompt(item: String) {
        // The info is looked up once and captured by the confirm lambda, so the dialog shows the
        // name from this moment.
        val info = acquireInfo(item)
        if (info == AcquireInfo.UNOBTAINABLE) {
            hud.show(I18n["cant_obtain_title"], I18n["cant_obtain_msg"])
            return
        }
        hud.confirm(
            value = { info.name },
            yes = { openAcquirePrompt2(item) },
        )
    }

    /** After the acquire-or-use tap: acquire = make it or market it. */
    private fun openAcquirePrompt2(item: String) {
        // The window is built here but not returned; both option cards close it before opening the
        // next step.
        val win = win(I18n["buy_item_t"], 820f, 420f)
        val panel = win.second
        val row = Table()

        val optAcquire = Table().apply { background = ui.np("viole") }
        optAcquire.add(ui.icon("ui_gem", 50f)).padBottom(8f).row()
            optAcquire.add(
            ui.text(I18n["for_orders_acquire"], a.fontSmall, DARK)
        ).width(320f).pad(10f)

        val optUse = Table().apply { background = ui.np("viole") }
        optUse.add(ui.icon("ui_market", 50f)).padBottom(8f).row()
            optUse.add(
            ui.text(I18n["for_orders_buy"], a.fontSmall, DARK)
        ).width(320f).pad(10f)

        row.add(
            ui.button("btn_green", optAcquire, null) {
                // The gem card leads to openAcquireBuy, which only shows how the item is obtained.
                close(); openAcquireBuy(item)
            }
        ).size(360f, 260f).center()
        row.add(
            ui.button("btn_green", optUse, null) {
                // The market card leads to openAcquireUse, the same screen as tapping an in-stock
                // item on an order.
                close(); openAcquireUse(item)
            }
        ).size(360f, 260f).padLeft(24f)
        panel.add(row)
    }

    /** Acquire-only: the player has no source, so show how it is obtained. */
    private fun openAcquireBuy(item: String) {
        val info = acquireInfo(item)
        // name and desc are used as I18n keys, so the text comes from the string table.
        hud.show(I18n[info.name], I18n[info.desc])
    }

    /**
     * Use-to-complete: tap the item to jump straight to where it is
     * made, or the mart.
     */
    private fun openAcquireUse(item: String) {
        val win = win(I18n["buy_item_t"], 820f, 420f)
        val panel = win.second
        val row = Table()
        // Tools go to the tool shelf, crafted items to their recipe,
        // anything else to the market.
        val target = when {
            // Tools get a "tool/" prefix in the target, so an item x becomes "tool/x" for the
            // tools panel, while recipes and market items pass the bare id.
            Content.isTool(item) -> PanelId.TOOLS to "tool/$item"
            Content.recipeOf.containsKey(item) -> PanelId.MATERIALS to item
            else -> PanelId.MARKET to item
        }
        val opt = Table().apply { background = ui.np("viole") }
        opt.add(ui.itemIcon(item, 64f)).row()
        opt.add(ui.text(I18n[item], a.fontSmall, DARK))
        row.add(ui.button("btn_green", opt, null) {
            close()
            // focusItem and openTarget are set before panelToggle, so they are already in place
            // when the target panel is toggled.
            if (target.first == PanelId.MARKET) MarketPanel.focusItem = item
            hud.openTarget = target.second
            hud.panelToggle(target.first)
        }).size(360f, 260f)
        panel.add(row)
    }

    /**
     * Returns the order's item map; it is passed to adGoodsButton as the goods for the video
     * offer.
     */
    private fun openOrdersItems(o: Order) = o.items

}
