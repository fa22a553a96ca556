package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table

class Panels {
    private var barnSel: String? = null
    private val hud: Hud
    private var key: (() -> String)? = null
    private var barnTab: String
    private var sellQty: Int = 0

    /** Barn screen: capacity pill, category tabs, item grid and the sell box of the selected item. */
    private fun barnView(): Actor {
        val group = Group()
        group.setBounds(0f, 0f, w, h)
        val content = Table()
        content.background = ui.np("win")
        content.setBounds(-10f, -20f, w + 20f, 440f)
        group.addActor(content)
        // ---- Top: barn info + UPGRADE button ----
        val top = Table()
        top.background = ui.np("pill_dark")
        top.add(ui.icon("barn", 56f)).size(64f, 50f)
        top.add(ui.label("${farm.stored()}/${farm.barnCap()}", a.fontBig,
            if (farm.freeSpace() > 0) Color.WHITE else Color.valueOf("FF6B5E")))
            .padRight(12f).padLeft(4f)
        top.add(ui.button("btn_green", null, I18n.get("upgrade"), a.font) { barnUpgradeTap() }).height(56f)
        top.pack()
        top.setPosition((w - top.width) / 2f, h - 80f)
        group.addActor(top)
        // ---- Close button ----
        group.addActor(sheetClose(420f))
        // ---- Category tabs ----
        val tabs = Table()
        for (c in listOf("all", "crop", "good", "tool", "metal", "relic")) {
            val t = Table()
            t.background = ui.np(if (c == barnTab) "tab_sel" else "tab")
            t.add(ui.label(I18n.get("tab.$c"), a.font, if (c == barnTab) DARK else Color.WHITE))
                .pad(0f, 20f, 4f, 20f)
            ui.press(t) { barnTabTap(c) }
            tabs.add(t).height(56f).padRight(6f)
        }
        placeTabs(tabs, 40f, 386f)
        group.addActor(tabs)
        // ---- Grid of items (inside a scrollable area) ----
        val grid = Table()
        grid.top().left()
        var selCard: Actor? = null
        // "good" also lists the animal products
        val body = farm.stock.entries
            .filter { (k, _) ->
                val cat = Content.item(k).cat
                barnTab == "all" || barnTab == cat || (barnTab == "good" && cat == "animal")
            }
            .sortedBy { it.key }
        // With no matching items, the grid shows only the empty message and the loop adds nothing.
        if (body.isEmpty()) grid.add(ui.text(I18n.get("empty_barn"), a.fontBig))
        val cards = ArrayList<Map.Entry<String, Int>>()
        cards.addAll(body)
        var idx = 0
        for (e in cards) {
            val cell = Table()
            if (e.key == barnSel) {
                cell.background = ui.np("card_sel")
                selCard = cell
            }
            cell.add(ui.itemIcon(e.key, 76f)).size(76f).row()
            cell.add(ui.text(e.value.toString(), a.fontBig))
            ui.press(cell) { barnItemTap(e.key, e.value) }
            grid.add(cell).size(118f, 128f).pad(4f)
            idx++
            if (idx % 12 == 0) {
                grid.row()
            }
        }
        val scroll = ScrollPane(grid)
        scroll.setScrollingDisabled(true, false)
        scroll.setBounds(20f, 10f, w - 40f, 360f)
        group.addActor(scroll)
        // ---- The sell box of the selected item, anchored right under its card ----
        val sel = barnSel
        // The selection can outlive its stock, so the sell box appears only while at least one
        // unit is left.
        if (sel != null && farm.count(sel) > 0) {
            val info = sellBox(sel)
            // If the selected card isn't among the current cells, the box keeps its default
            // position.
            if (selCard != null) {
                // Run layout first; until the scroll pane is validated the cells have no real
                // positions, so the card's coordinates would be wrong.
                scroll.validate()
                val selPos = selCard.localToActorCoordinates(group, Vector2(selCard.width / 2f, selCard.height))
                // Clamp keeps the box inside the screen: x from 12 to w - width - 160, and y from
                // 12 up to 80 below the top edge, where the capacity pill sits.
                info.setPosition(MathUtils.clamp(selPos.x - info.width / 2f, 12f, w - info.width - 160f),
                    MathUtils.clamp(selPos.y - 8f, 12f, h - info.height - 80f))
            }
            group.addActor(info)
            group.addActor(ui.pinClose(info) { barnSellClose() })
        }
        return group
    }

    private fun barnUpgradeTap() {
        openBarnUpgrade()
    }

    private fun barnTabTap(c: String) {
        barnTab = c
        // The old selection may not exist under the new tab, so it is dropped.
        barnSel = null
    }

    private fun barnItemTap(e: String, had: Int) {
        // Tapping the selected item again clears the selection.
        barnSel = if (barnSel == e) null else e
        // Start selling half the stack, at least 1: 7 gives 3, and 1 gives 1. This runs even when
        // the tap deselects.
        sellQty = Math.max(1, had / 2)
    }

    private fun barnSellClose() {
        barnSel = null
        rebuild()
    }

    private fun barnUpgradeKey(): String {
        // The key changes when the stock contents, barn level or cash change. A map's hashCode
        // depends on its entries, so equal stocks give equal keys.
        return "${farm.stock.hashCode()}/${farm.barnLevel}/${farm.cash}"
    }

    private fun barnUpgradeBack() {
        openBarn()
    }

    /** Barn upgrade screen: the tool cards, then the capacity step and UPGRADE. */
    private fun barnUpgradeView(): Actor {
        // The window is taller when the ask-friends buttons can appear on the tool cards.
        val (g, b) = win(I18n.get("upgrade_barn"), 760f, if (canAskFriends()) 670f else 620f)
        val pillBar = ui.text(I18n.get("barn_tools"), a.fontBodySmall, DARK, 680f)
        pillBar.setAlignment(1)
        b.add(pillBar).width(680f).row()
        val use = Table()
        val m = farm.barnToolsNeeded()
        for (t in Content.barnTools) {
            val card = ui.card()
            card.add(ui.itemIcon(t, 90f)).size(90f).row()
            val has = farm.count(t)
            card.add(ui.text("$has/$m", a.fontBig,
                Color.valueOf(if (has < m) "d8352a" else "3f9e3a"))).row()
            val buyBtn = ui.button("btn_green", null, null, a.font) { buyToolTap(t) }
            buyBtn.pad(2f, 10f, 8f, 10f)
            buyBtn.add(ui.label(I18n.get("buy"), a.font)).padRight(8f)
            buyBtn.add(ui.itemIcon("cash", 28f)).size(28f).padRight(3f)
            buyBtn.add(ui.label(Content.toolCash.toString(), a.font))
            card.add(buyBtn).size(196f, 58f).row()
            if (has < m) {
                card.add(adToolButton(t, a.font)).size(196f, 52f).padTop(6f).row()
            }
            if (has < m && canAskFriends()) {
                card.add(askToolButton(t)).size(196f, 44f).padTop(4f)
            }
            use.add(card).size(216f, if (canAskFriends()) 340f else 290f).pad(8f)
        }
        b.add(use).padTop(8f).row()
        // Current capacity › capacity after the upgrade
        val info = Table()
        info.add(ui.icon("barn", 50f)).size(56f, 46f)
        info.add(ui.text("${farm.barnCap()}  \u203a  ", a.fontBig))
        // The preview is the current capacity plus one barnStep.
        info.add(ui.text((Content.barnStep + farm.barnCap()).toString(), a.fontBig, Color.valueOf("3f9e3a")))
        b.add(info).padTop(6f).row()
        b.add(ui.button("btn_green", null, I18n.get("upgrade"), a.fontBig) { upgradeBarnTap() })
            .height(70f).width(260f).padTop(6f)
        return g
    }

    private fun buyToolTap(name: String) {
        val r = farm.buyTool(name)
        if (r is Result.Fail) { hud.fail(r) }
    }

    private fun upgradeBarnTap() {
        val r = farm.upgradeBarn()
        // On success, return to the barn screen before showing the new capacity.
        if (r is Result.Fail) { hud.fail(r) } else { Sfx.done()
            openBarn()
            hud.toast(I18n.f("barn_upgraded", farm.barnCap())) }
    }

    private fun boatKey(): String {
        // The key changes when the boat docks or leaves, a crate is filled, or the stock changes.
        return "${farm.boatHere}/${farm.crates.map { c -> c.filled }}/${farm.stock.hashCode()}"
    }

    /** Boat screen: the crates to fill while docked, or the countdown while away. */
    private fun boatView(): Actor {
        now()
        val (g, b) = win(I18n.get("boat"), 980f, 560f)
        // More than 8 crates: five smaller columns
        val rejectos = farm.boatHere && farm.crates.size > 8
        val cols = if (rejectos) 5 else 4
        val px = if (rejectos) 130f else 200f
        b.add(ui.icon("face_leo", px)).size(px).top().padRight(10f)
        val right = Table()
        if (!farm.harborReady()) {
            right.add(ui.text(I18n.f("boat_locked", 5), a.fontBig))
        } else if (farm.boatHere) {
            val cards = Table()
            for ((i, c) in farm.crates.withIndex()) {
                val box = ui.card(if (c.filled) "card_sel" else "card")
                box.add(ui.itemIcon(c.item, 64f)).size(64f).row()
                if (c.filled) {
                    box.add(ui.icon("ui_check", 36f)).size(36f)
                } else {
                    val have = farm.count(c.item)
                    box.add(ui.text("$have/${c.qty}",
                        color = Color.valueOf(if (have >= c.qty) "3f9e3a" else "d8352a"))).row()
                    if (have >= c.qty) {
                        // Enough in stock: load the crate.
                        box.add(ui.button("btn_green", null, I18n.get("fill"), a.fontSmall) { fillCrateTap(c) })
                            .height(46f)
                    } else {
                        // Pay the missing goods with cash, or with an ad
                        val rest = farm.missingCash(mapOf(c.item to c.qty))
                        val crate = ui.button("btn_blue", null, null, a.fontSmall) { crateCashTap(c) }
                        crate.add(ui.price("cash", rest, a.fontSmall, farm.cash >= rest, 22f))
                        val row = Table()
                        row.add(crate).height(46f)
                        if (farm.goodsByAd(mapOf(c.item to c.qty))) adOffered("crate_goods")
                        // The crate key is taken when the view is built and handed to the ad
                        // callback, not read after the ad.
                        val ck = farm.crateKey(c)
                        if (farm.goodsByAd(mapOf(c.item to c.qty))) {
                            row.add(ui.video(46f, null, { crateAdTap(c, ck) }, null, { crateAdFallback(c) }))
                                .height(46f).padLeft(4f)
                        }
                        box.add(row).row()
                        // Ask a friend to cover this crate
                        val asking = Social.myHelps.any { h -> h.trip == farm.boatLeaveAt && h.crate == i }
                        if (Social.online && Social.friends.isNotEmpty()) {
                            val aBtn = ui.button(if (asking) "btn_grey" else "btn_orange", null,
                                I18n.get(if (asking) "fr.asked" else "fr.ask"), a.fontSmall) { askHelpTap(asking, i) }
                            aBtn.pad(0f, 6f, 6f, 6f)
                            box.add(aBtn).height(38f).padTop(2f)
                        }
                    }
                }
                // Cards are taller when the ask button can be shown.
                cards.add(box).size(if (rejectos) 142f else 150f,
                    if (Social.online && Social.friends.isNotEmpty()) 190f else 150f)
                    .pad(4f)
                // Start a new row after each full set of columns: with 4 columns, after indices 3,
                // 7 and so on.
                if (i % cols == cols - 1) cards.row()
            }
            right.add(cards).row()
            // Departure countdown + trip reward
            val wait = Table()
            wait.add(ui.icon("ui_clock", 30f)).size(30f)
            wait.add(ui.live(a.fontBody, DARK) { boatLeaveText() }).padRight(20f)
            wait.add(ui.text(I18n.get("boat_reward"))).padRight(6f)
            wait.add(ui.priceDark("coin", farm.boatRewardCoins))
            // This shows boatRewardTools + 1 icons, so 0 still shows one. take stops at the list
            // size.
            for (t in Content.barnTools.take(farm.boatRewardTools + 1)) {
                wait.add(ui.itemIcon(t, 30f)).size(30f)
            }
            right.add(wait).padTop(6f)
        } else {
            right.add(ui.icon("boat", 220f)).size(260f, 160f).row()
            right.add(ui.text(I18n.get("boat_away"), a.fontBig)).row()
            right.add(ui.live(a.fontBig, DARK) { boatReturnText() }).row()
            // Skip the wait with cash, or with an ad
            val go2 = ui.button("btn_green", ui.itemIcon("cash", 30f), null) { boatSpeedTap() }
            go2.add(ui.live(a.font) { boatSpeedCostText() }).padLeft(4f)
            val goRow = Table()
            goRow.add(go2).height(66f).padRight(10f)
            goRow.add(adSkipButton("boat_skip", { boatSkipAd() }) { boatSkipDone() }).height(66f)
            right.add(goRow).padTop(8f)
        }
        b.add(right).expand()
        return g
    }

    private fun fillCrateTap(c: Crate) {
        val r = farm.fillCrate(c, now())
        if (r is Result.Ok) { Sfx.crate()
            hud.rewardFromCenter(emptyMap(), c.coins, c.xp)
            // Filling the last crate can send the boat away, and then the trip is finished.
            if (!farm.boatHere) { boatDone() } }
        else hud.fail(r)
    }

}
