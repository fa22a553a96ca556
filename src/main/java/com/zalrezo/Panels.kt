/*
 * Builds every modal screen of the farm HUD (barn, boat, factories, animal pens, shops, orders,
 * quests, settings and more) and runs the frame that shows one screen at a time on the HUD's popup
 * layer. Each opener calls show with a name, a refresh-key lambda and a build lambda. show closes
 * whatever was open, stores a builder that clears the root, adds the dimmed backdrop and centres
 * the built actor, then runs it once. update compares the key string against shownKey every frame
 * and rebuilds on any difference, so most taps only change farm or panel state and let the next
 * frame redraw. Rewarded videos all go through watchAd, which allows one request at a time and
 * runs the reward on the render thread. Panel-local view state (barnSel, sellQty, orderSel,
 * cashMore, questTab) survives rebuilds because it lives in fields, not in the built actors.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import java.util.HashSet
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt

/** Interactive tile panels. */
class Panels(internal val hud: Hud) {
    /**
     * Item selected in the barn grid; null hides the sell box. It is cleared by a tab change, by
     * closing the box, and after a sale that leaves none of the item.
     */
    private var barnSel: String? = null
    /**
     * Refresh key of the open screen. update calls it every frame and compares the result with
     * shownKey; yesNo also reads it back as the window title, which ask relies on.
     */
    private var key: (() -> String)? = null
    /**
     * Active barn category; "all" matches every stock entry. It is part of the barn key, so a tab
     * tap is drawn by the next update rather than an explicit rebuild.
     */
    private var barnTab: String = "all"
    /**
     * Quantity shown in the sell box. barnItemTap sets it to half the tapped stack, and sellBox
     * clamps it into 1..count on every build.
     */
    private var sellQty: Int = 0

    /**
     * Which cash shop page is shown: false for featured plus cheap packs, true for cheap plus bulk
     * packs. openCashShop resets it, pageTile and cashShopClose flip it.
     */
    internal var cashMore = false
    /**
     * Isle id last chosen on a category page's isle tab; openSpecialOnIsle falls back to it when
     * no isle is in view, and questsKey includes it.
     */
    internal var isleTab: String? = null

    /**
     * Root group of the open screen, or null when nothing is open. show sets it, close removes it,
     * and the open property reads it.
     */
    private var current: Group? = null
    /** The item the exchange gives; cleared once fewer than two of it are left. */
    private var exchangeGive: String? = null

    /** Job count last shown per building, so a newly queued job can pop in. */
    private val jobsSeen = HashMap<Int, Int>()
    /** Building id and the recipe whose missing items are shown under the factory panel. */
    internal var shortage: Pair<Int, Recipe>? = null

    /**
     * Page shown on the stickers tab of the quests book; part of questsKey so a page change
     * redraws the book.
     */
    internal var stickerPage = 0
    /**
     * Selected quests-book tab. questsPage resets it to "tasks" when "isle" is selected but no
     * isle is owned anymore.
     */
    internal var questTab = "tasks"

    /**
     * Icon per research id. scienceWindow uses getValue, so every id in Content.research needs an
     * entry here or building the science window throws.
     */
    private val RESEARCH_ICON: Map<String, String> = mapOf("orders" to "ui_balloon", "xp" to "ui_star", "crops" to "icon_wheat")

    /**
     * Name given to show for the open screen; close resets it to the empty string.
     */
    internal var name = ""
    /**
     * Where the back key leads, from show's onBack. back() runs it and closes the screen when it
     * is null.
     */
    private var parent: (() -> Unit)? = null
    /**
     * Callback from show's onClose. close takes it and clears the field before calling it, so it
     * runs at most once, and not at all when close is called with notify true.
     */
    private var onClose: (() -> Unit)? = null
    /**
     * Closure made by show that rebuilds the open screen from scratch; rebuild and show call it,
     * and close clears it.
     */
    private var builder: (() -> Unit)? = null
    /**
     * HashSet.add returns false on a repeat, so adOffered logs each placement at most once for the
     * life of this Panels instance.
     */
    private val offered = HashSet<String>()       // placements whose ad offer was already logged
    /**
     * True from the moment watchAd requests a video until applyAdResult runs; while set, further
     * watchAd calls return at once.
     */
    private var adPending = false
    /**
     * Clock time before which watchAd ignores requests. applyAdResult sets it AD_QUIET_MS past
     * each result, so a tap landing as the video closes does not start another one.
     */
    private var adQuietUntil = 0L
    /**
     * Length of that quiet window in milliseconds.
     */
    private val AD_QUIET_MS: Long = 1_000L

    /**
     * These aliases read through the HUD and game on each access, so they always follow the
     * objects the HUD holds at that moment; farm is the game's home farm.
     */
    internal val a: Assets
        get() = hud.a

    internal val farm: Farm
        get() = g.home

    internal val g: ZalreZoGame
        get() = hud.g

    internal val h: Float
        get() = hud.h

    internal val w: Float
        get() = hud.w

    internal val ui: Ui
        get() = hud.ui

    /** Barn screen: capacity pill, category tabs, item grid and the sell box of the selected item. */
    private fun barnView(): Actor {
        // The screen is a full-screen group, so the sheet, the capacity pill and the floating sell
        // box are all placed in screen coordinates.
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
        // The stored/capacity text switches to the warning colour once freeSpace is zero or less.
        top.add(ui.label("${farm.stored()}/${farm.barnCap()}", a.fontBig,
            if (farm.freeSpace() > 0) Color.WHITE else Color.valueOf("FF6B5E")))
            .padRight(12f).padLeft(4f)
        top.add(ui.button("btn_green", null, I18n.get("upgrade"), a.font) { barnUpgradeTap() }).height(56f)
        top.pack()
        // Centred horizontally, 80 below the top edge.
        top.setPosition((w - top.width) / 2f, h - 80f)
        group.addActor(top)
        // ---- Close button ----
        group.addActor(sheetClose(420f))
        // ---- Category tabs ----
        val tabs = Table()
        // Fixed tab order; the "good" tab also matches items of category "animal" in the filter
        // below.
        for (c in listOf("all", "crop", "good", "tool", "metal", "relic")) {
            val t = Table()
            t.background = ui.np(if (c == barnTab) "tab_sel" else "tab")
            t.add(ui.label(I18n.get("tab.$c"), a.font, if (c == barnTab) DARK else Color.WHITE))
                .pad(0f, 20f, 4f, 20f)
            // A tab tap only changes barnTab and clears the selection; the barn key includes
            // barnTab, so the next update rebuilds the grid.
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
                // "all" passes every entry, otherwise the item's category must equal the tab, with
                // "animal" items also counted under "good".
                barnTab == "all" || barnTab == cat || (barnTab == "good" && cat == "animal")
            }
            .sortedBy { it.key }
        // With nothing to list, the grid holds only the empty message and the loop adds no cards.
        if (body.isEmpty()) grid.add(ui.text(I18n.get("empty_barn"), a.fontBig))
        val cards = ArrayList<Map.Entry<String, Int>>()
        cards.addAll(body)
        var idx = 0
        for (e in cards) {
            val cell = Table()
            // The selected item's card is highlighted and remembered, so the sell box can be
            // anchored to it after layout.
            if (e.key == barnSel) {
                cell.background = ui.np("card_sel")
                selCard = cell
            }
            cell.add(ui.itemIcon(e.key, 76f)).size(76f).row()
            cell.add(ui.text(e.value.toString(), a.fontBig))
            // The tap changes barnSel and sellQty, both part of the barn key, so the rebuild comes
            // from update.
            ui.press(cell) { barnItemTap(e.key, e.value) }
            grid.add(cell).size(118f, 128f).pad(4f)
            // Columns per row are the usable width divided by 126 (a 118-wide card plus 4 padding
            // each side), truncated: with w = 1280, 1240 / 126 = 9.8, so a row break follows every
            // ninth card.
            idx++
            if (idx % ((w - 40f) / 126f).toInt() == 0) {
                grid.row()
            }
        }
        val scroll = ScrollPane(grid)
        // Only vertical scrolling; the grid never scrolls sideways.
        scroll.setScrollingDisabled(true, false)
        scroll.setBounds(20f, 10f, w - 40f, 360f)
        group.addActor(scroll)
        // ---- The sell box of the selected item, anchored right under its card ----
        val sel = barnSel
        // The box needs the selected item to still be in stock; a count of zero hides it even
        // while barnSel is set.
        if (sel != null && farm.count(sel) > 0) {
            val info = sellBox(sel)
            if (selCard != null) {
                // validate lays out the pane and its grid first, so selCard has its final position
                // before it is converted below.
                scroll.validate()
                // Top-centre of the selected card, in the screen group's coordinates.
                val selPos = selCard.localToActorCoordinates(group, Vector2(selCard.width / 2f, selCard.height))
                // The box is centred on the card, then x is clamped to leave 12 on the left and
                // 160 on the right, and y puts the box's lower edge 8 below the card's top,
                // clamped between 12 and 80 below the screen top. A card top at (600, 300) with a
                // 320-wide box gives x = 440, y = 292.
                info.setPosition(MathUtils.clamp(selPos.x - info.width / 2f, 12f, w - info.width - 160f),
                    MathUtils.clamp(selPos.y - 8f, 12f, h - info.height - 80f))
            }
            group.addActor(info)
            // The pin's close clears the selection and rebuilds at once rather than waiting for
            // the key check.
            group.addActor(ui.pinClose(info) { barnSellClose() })
        }
        return group
    }

    /**
     * Replaces the barn screen with the upgrade screen; that screen's back key returns here
     * through barnUpgradeBack.
     */
    private fun barnUpgradeTap() {
        openBarnUpgrade()
    }

    private fun barnTabTap(c: String) {
        // Changing the tab drops the selection, because the selected item may not be listed under
        // the new tab.
        barnTab = c
        barnSel = null
    }

    private fun barnItemTap(e: String, had: Int) {
        // Tapping the selected item again deselects it. Either way the quantity resets to half the
        // stack, at least 1: a stack of 7 gives 3, a stack of 1 gives 1.
        barnSel = if (barnSel == e) null else e
        sellQty = Math.max(1, had / 2)
    }

    private fun barnSellClose() {
        barnSel = null
        // Rebuild now so the box disappears in the same frame.
        rebuild()
    }

    private fun barnUpgradeKey(): String {
        // Buying a tool changes stock and cash, upgrading changes the barn level, so any of these
        // redraws the upgrade screen.
        return "${farm.stock.hashCode()}/${farm.barnLevel}/${farm.cash}"
    }

    private fun barnUpgradeBack() {
        openBarn()
    }

    /** Barn upgrade screen: the tool cards, then the capacity step and UPGRADE. */
    private fun barnUpgradeView(): Actor {
        // The window is 50 taller when friends can be asked, which leaves room for the extra ask
        // button on each tool card.
        val (root, content) = win(I18n.get("upgrade_barn"), 760f, if (canAskFriends()) 670f else 620f)
        val pillBar = ui.text(I18n.get("barn_tools"), a.fontBodySmall, DARK, 680f)
        pillBar.setAlignment(Align.center)
        content.add(pillBar).width(680f).row()
        val use = Table()
        // How many of each barn tool the next upgrade needs; each card shows owned against this
        // number.
        val m = farm.barnToolsNeeded()
        for (t in Content.barnTools) {
            val card = ui.card()
            card.add(ui.itemIcon(t, 90f)).size(90f).row()
            val has = farm.count(t)
            // The have/need count switches colour depending on whether the tool is short.
            card.add(ui.text("$has/$m", a.fontBig,
                Color.valueOf(if (has < m) "d8352a" else "3f9e3a"))).row()
            // The buy button is created without text and filled with a label, a cash icon and the
            // fixed Content.toolCash price.
            val buyBtn = ui.button("btn_green", null, null, a.font) { buyToolTap(t) }
            buyBtn.pad(2f, 10f, 8f, 10f)
            buyBtn.add(ui.label(I18n.get("buy"), a.font)).padRight(8f)
            buyBtn.add(ui.itemIcon("cash", 28f)).size(28f).padRight(3f)
            buyBtn.add(ui.label(Content.toolCash.toString(), a.font))
            card.add(buyBtn).size(196f, 58f).row()
            // The video offer for a tool appears only while that tool is short.
            if (has < m) {
                card.add(adToolButton(t, a.font)).size(196f, 52f).padTop(6f).row()
            }
            if (has < m && canAskFriends()) {
                card.add(askToolButton(t)).size(196f, 44f).padTop(4f)
            }
            // Card height follows the same friends check as the window height.
            use.add(card).size(216f, if (canAskFriends()) 340f else 290f).pad(8f)
        }
        content.add(use).padTop(8f).row()
        // Current capacity › capacity after the upgrade
        val info = Table()
        info.add(ui.icon("barn", 50f)).size(56f, 46f)
        info.add(ui.text("${farm.barnCap()}  \u203a  ", a.fontBig))
        // The capacity after upgrading is barnStep added to the current capacity: a capacity of
        // 150 with a step of 25 reads "150 › 175".
        info.add(ui.text((Content.barnStep + farm.barnCap()).toString(), a.fontBig, Color.valueOf("3f9e3a")))
        content.add(info).padTop(6f).row()
        content.add(ui.button("btn_green", null, I18n.get("upgrade"), a.fontBig) { upgradeBarnTap() })
            .height(70f).width(260f).padTop(6f)
        return root
    }

    private fun buyToolTap(name: String) {
        // On success nothing is rebuilt here; the upgrade key includes stock and cash, so update
        // redraws the counts.
        val r = farm.buyTool(name)
        if (r is Result.Fail) { hud.fail(r) }
    }

    private fun upgradeBarnTap() {
        val r = farm.upgradeBarn()
        // On success the barn screen is shown again before the toast, so the toast reports the new
        // capacity.
        if (r is Result.Fail) { hud.fail(r) } else { Sfx.done()
            openBarn()
            hud.toast(I18n.f("barn_upgraded", farm.barnCap())) }
    }

    private fun boatKey(): String {
        // Docked state, each crate's filled flag and the stock hash: filling a crate or gaining
        // goods redraws the boat screen.
        return "${farm.boatHere}/${farm.crates.map { c -> c.filled }}/${farm.stock.hashCode()}"
    }

    /** Boat screen: the crates to fill while docked, or the countdown while away. */
    private fun boatView(): Actor {
        now()
        val (root, content) = win(I18n.get("boat"), 980f, 560f)
        // More than 8 crates: five smaller columns
        val compact = farm.boatHere && farm.crates.size > 8
        // More than eight crates while docked use five columns of smaller cards and a 130-wide
        // portrait; otherwise four columns and 200.
        val cols = if (compact) 5 else 4
        val px = if (compact) 130f else 200f
        content.add(ui.icon("face_leo", px)).size(px).top().padRight(10f)
        val right = Table()
        // Order matters: a locked harbour wins over everything, then the docked view, else the
        // away view.
        if (!farm.harborReady()) {
            right.add(ui.text(I18n.f("boat_locked", Farm.BOAT_LEVEL), a.fontBig))
        } else if (farm.boatHere) {
            val cards = Table()
            for ((i, c) in farm.crates.withIndex()) {
                // Filled crates use the highlighted card and show a check instead of counts and
                // buttons.
                val box = ui.card(if (c.filled) "card_sel" else "card")
                box.add(ui.itemIcon(c.item, 64f)).size(64f).row()
                if (c.filled) {
                    box.add(ui.icon("ui_check", 36f)).size(36f)
                } else {
                    // Stock of the crate's item, compared with the crate's quantity to choose the
                    // colour and which buttons appear.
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
                        // The cash button covers the missing goods: rest is what the farm charges
                        // for them, and the price shows as unaffordable when cash is below rest.
                        val crate = ui.button("btn_blue", null, null, a.fontSmall) { crateCashAction(this, c) }
                        crate.add(ui.price("cash", rest, a.fontSmall, farm.cash >= rest, 22f))
                        val row = Table()
                        row.add(crate).height(46f)
                        // adOffered logs only once per placement, so calling it on every rebuild
                        // and every crate is harmless.
                        if (farm.goodsByAd(mapOf(c.item to c.qty))) adOffered("crate_goods")
                        // The crate key is the placement whose ad progress crateAdText reads, so
                        // each crate counts its videos separately.
                        val ck = farm.crateKey(c)
                        if (farm.goodsByAd(mapOf(c.item to c.qty))) {
                            row.add(ui.video(46f, null, { crateAdText(this, c, ck) }) { crateAdClick(this, c) })
                                .height(46f).padLeft(4f)
                        }
                        box.add(row).row()
                        // Ask a friend to cover this crate
                        val asking = Social.myHelps.any { h -> h.trip == farm.boatLeaveAt && h.crate == i }
                        // The ask button appears only with a connection and at least one friend;
                        // an already sent request for this trip and crate shows greyed and
                        // askHelpIfNeeded ignores its tap.
                        if (Social.online && Social.friends.isNotEmpty()) {
                            val aBtn = ui.button(if (asking) "btn_grey" else "btn_orange", null,
                                I18n.get(if (asking) "fr.asked" else "fr.ask"), a.fontSmall) { askHelpIfNeeded(asking, this, i) }
                            aBtn.pad(0f, 6f, 6f, 6f)
                            box.add(aBtn).height(38f).padTop(2f)
                        }
                    }
                }
                // Cards are 190 tall when the ask button is shown, 150 otherwise.
                cards.add(box).size(if (compact) 142f else 150f,
                    if (Social.online && Social.friends.isNotEmpty()) 190f else 150f)
                    .pad(4f)
                // A row break after every cols-th crate: with four columns, after indexes 3, 7 and
                // 11.
                if (i % cols == cols - 1) cards.row()
            }
            right.add(cards).row()
            // Departure countdown + trip reward
            val wait = Table()
            wait.add(ui.icon("ui_clock", 30f)).size(30f)
            // The live label re-reads the departure time each frame, so the countdown moves
            // without rebuilds.
            wait.add(ui.live(a.fontBody, DARK) { boatLeavesText(this) }).padRight(20f)
            wait.add(ui.text(I18n.get("boat_reward"))).padRight(6f)
            wait.add(ui.priceDark("coin", farm.boatRewardCoins))
            // Shows the first boatRewardTools + 1 barn tools, e.g. two icons for a value of 1;
            // take stops at the size of the list.
            for (t in Content.barnTools.take(farm.boatRewardTools + 1)) {
                wait.add(ui.itemIcon(t, 30f)).size(30f)
            }
            right.add(wait).padTop(6f)
        } else {
            // Away: boat picture, a countdown to its return, and two ways to bring it back early.
            right.add(ui.icon("boat", 220f)).size(260f, 160f).row()
            right.add(ui.text(I18n.get("boat_away"), a.fontBig)).row()
            right.add(ui.live(a.fontBig, DARK) { boatBackText(this) }).row()
            // Skip the wait with cash, or with an ad
            val callNow = ui.button("btn_green", ui.itemIcon("cash", 30f), null) { callBoatNowAction(this) }
            // The cash price of calling the boat now is recomputed as the wait shrinks.
            callNow.add(ui.live(a.font) { callNowText(this) }).padLeft(4f)
            val goRow = Table()
            goRow.add(callNow).height(66f).padRight(10f)
            // The ad skip reads the remaining wait through boatTimeLeft and asks the farm to
            // shorten the "boat" timer.
            goRow.add(adSkipButton("boat_skip", { boatTimeLeft(this) }) { boatSkipAd(this) }).height(66f)
            right.add(goRow).padTop(8f)
        }
        content.add(right).expand()
        return root
    }

    private fun fillCrateTap(c: Crate) {
        // A filled crate can make the boat leave; in that case boatHere turns false and boatDone
        // plays the trip reward and opens the double-up screen.
        val r = farm.fillCrate(c, now())
        if (r is Result.Ok) { Sfx.crate()
            hud.rewardFromCenter(emptyMap(), c.coins, c.xp)
            if (!farm.boatHere) { boatDone() } }
        else hud.fail(r)
    }


    /**
     * These handlers take the panel as p explicitly, so the callbacks built in boatView,
     * buildMenuWindow and the other screens work on the panel instance passed in.
     */
    companion object {
        private fun crateCashAction(p: Panels, c: Crate) {
            // Same flow as fillCrateTap but paying the missing goods with cash, and without the
            // crate sound.
            val r = p.farm.fillCrateWithCash(c, p.now())
            if (r is Result.Ok) {
                p.hud.rewardFromCenter(mapOf(), c.coins, c.xp)
                if (!p.farm.boatHere) p.boatDone()
            } else p.hud.fail(r)
        }

        // label of the crate's video button: "watch" or the ad progress "step/total"
        private fun crateAdText(p: Panels, c: Crate, placement: String): String {
            // Number of videos the crate's goods cost; one or fewer shows a plain "watch" label.
            val videos = p.farm.goodsVideos(mapOf(c.item to c.qty))
            if (videos <= 1) return I18n.get("watch")
            // The next video's number, capped at the total: with 3 videos and adStep 1 this reads
            // "2/3", and a step already at the end still reads "3/3".
            return "${minOf(p.farm.adStep(placement) + 1, videos)}/$videos"
        }

        /**
         * The reward runs only after a completed video, through watchAd.
         */
        private fun crateAdClick(p: Panels, c: Crate) { p.watchAd("crate_goods") { crateAdReward(p, c) } }

        private fun crateAdReward(p: Panels, c: Crate) {
            val r = p.farm.fillCrateByAd(c, p.now())
            if (r is Result.Ok) {
                Sfx.crate()
                p.hud.rewardFromCenter(mapOf(), c.coins, c.xp)
                if (!p.farm.boatHere) p.boatDone()
            } else if (r is Result.Fail && r.reason == "more") Sfx.pop()
            else p.hud.fail(r)
        }

        /**
         * asked comes from Social.myHelps when the card was built; a repeat tap on a sent request
         * does nothing.
         */
        private fun askHelpIfNeeded(asked: Boolean, p: Panels, idx: Int) {
            // Help is requested only when asked is false.
            if (!asked) Social.askHelp(p.farm, idx) { r -> askHelpResult(p, r) }
        }

        private fun askHelpResult(p: Panels, r: String) {
            // The result code picks the toast text "fr.ask.<code>"; only "ok" also plays the pop.
            p.hud.toast(I18n.get("fr.ask.$r"))
            if (r == "ok") Sfx.pop()
        }

        /**
         * Live label text, recomputed each frame from boatLeaveAt.
         */
        private fun boatLeavesText(p: Panels): String = I18n.get("boat_leaves") + " " + p.formatTimeLeft(p.farm.boatLeaveAt, I18n)

        private fun boatBackText(p: Panels): String = p.formatTimeLeft(p.farm.boatBackAt, I18n)

        private fun callBoatNowAction(p: Panels) {
            val r = p.farm.callBoatNow(p.now())
            if (r is Result.Fail) p.hud.fail(r)
        }

        /**
         * The cash price comes from the time still left, so it drops as the wait runs down.
         */
        private fun callNowText(p: Panels): String = I18n.get("call_now") + " " + Content.skipCash(p.farm.boatBackAt - p.now())

        private fun boatTimeLeft(p: Panels): Long = p.farm.boatBackAt - p.now()

        /**
         * Asks the farm to shorten or end the "boat" wait with a video; the farm decides by how
         * much.
         */
        private fun boatSkipAd(p: Panels): Result = p.farm.adSkip("boat", null, p.now())

        private fun boatDoubleText(p: Panels): String = "" + p.farm.boatDoubleCoins

        private fun boatDoubleWindow(p: Panels): Actor {
            val body = Table()
            // Falls back to a check icon when the "ship" asset is missing.
            val img = p.ui.icon("ship", 150f).takeIf { p.a.has("ship") } ?: p.ui.icon("ui_check", 90f)
            body.add(img).size(170f, 130f).row()
            val text = p.ui.label(I18n.get("boat.done"), p.a.fontBig, DARK)
            text.wrap = true
            text.width = 520f
            text.setAlignment(Align.center)
            body.add(text).width(520f).row()
            val buttons = Table()
            buttons.add(p.ui.button("btn_green", null, I18n.get("continue"), p.a.fontBig) { boatDoubleClose(p) })
                .height(70f)
                .padRight(16f)
            // Banked coins are read once when the window is built; the video button offers them
            // plus the ad's own coins.
            val bank = p.farm.boatDoubleCoins
            p.adOffered("boat_double")
            buttons.add(p.ui.video(70f, p.ui.gives("coin", p.farm.boatAdCoins() + bank)) {
                boatDoubleAd(p)
            }).height(70f)
            body.add(buttons).padTop(14f)
            return p.winAround(I18n.get("boat"), body)
        }

        /**
         * Continue and the back key both end here: the banked coins are dropped and the screen
         * closes.
         */
        private fun boatDoubleClose(p: Panels) { p.farm.boatDoubleCoins = 0; p.close() }

        private fun boatDoubleAd(p: Panels) { p.watchAd("boat_double") { boatDoubleAdDone(p) } }

        private fun boatDoubleAdDone(p: Panels) {
            // boatAdBonus reports the extra coins; nothing is shown when it returns zero, and the
            // screen closes either way.
            val extra = p.farm.boatAdBonus()
            if (extra > 0) { p.hud.rewardFromCenter(mapOf(), extra, 0); Sfx.done() }
            p.close()
        }

        private fun buildMenuWindow(p: Panels): Actor {
            val body = Table()
            // Six category cards, each paired with the picture shown on it.
            val cats = listOf(Cat.HOUSE to "cottage", Cat.COMMUNITY to "school",
                Cat.FACTORY to "dairy", Cat.FARM to "cow_barn",
                Cat.DECOR to "flower_fountain", Cat.SPECIAL to "balloon_house")
            // Three cards per row: i % 3 == 2 breaks after the third and sixth.
            cats.forEachIndexed { i, (cat, pic) ->
                val card = p.ui.card()
                p.addIconCell(pic, 128f, card).size(150f, 100f).row()
                card.add(p.ui.text(I18n.get("cat.$cat"), p.a.fontBig)).padBottom(6f)
                // badge: new buildings of this category outside the isles
                val dot = Content.buildings.values.count { it.cat == cat && it.isle == 0 && p.farm.isNew(it) }
                card.setSize(250f, 160f)
                // The badge dot is counted once at build time, so new buildings appear on the next
                // rebuild.
                val b = p.ui.badge(card) { dot > 0 }
                p.ui.press(b) { openCategoryAction(p, cat) }
                body.add(b).size(250f, 160f).pad(8f)
                // After the six cards, the isle and road cards follow in a table spanning all
                // three columns.
                if (i % 3 == 2) body.row()
            }
            // second row: the owned isles card (if any) and the road card
            val side = Table()
            // The isle card appears only when at least one isle is owned; its picture is the first
            // owned isle's.
            val isles = p.farm.isles.filter { it.owned }
            if (isles.isNotEmpty()) {
                val card = p.ui.card()
                card.add(p.ui.icon(islePicture(isles.first()), 128f)).size(150f, 100f).row()
                card.add(p.ui.text(I18n.get("cat.isle"), p.a.fontBig)).padBottom(6f)
                // badge: new buildings on any owned isle
                val dot = Content.buildings.values.count { it.isle > 0 && isles.any { q -> q.index == it.isle }
                    && p.farm.isNew(it) }
                card.setSize(250f, 160f)
                val b = p.ui.badge(card) { dot > 0 }
                // The owned-isle list is captured for openSpecialOnIsle, which picks the isle to
                // show.
                p.ui.press(b) { openSpecialOnIsle(p, isles) }
                side.add(b).size(250f, 160f).pad(8f)
            }
            val road = p.ui.card()
            p.addIconCell("road_3", 128f, road).size(150f, 100f).row()
            road.add(p.ui.text(I18n.get("cat.road"), p.a.fontBig)).padBottom(6f)
            road.setSize(250f, 160f)
            // The road card has no badge; it starts road placing directly.
            p.ui.press(road) { roadAction(p) }
            side.add(road).size(250f, 160f).pad(8f)
            // colspan 3 lets the second row span the width of the three-column grid.
            body.add(side).colspan(3)
            return p.winAround(I18n.get("build_menu"), body)
        }

        private fun openCategoryAction(p: Panels, cat: Cat) { p.openCategory(cat) }

        // special buildings of the isle in view, else of the selected isle tab, else of the first owned isle
        private fun openSpecialOnIsle(p: Panels, isles: List<Isle>) {
            val cat = Cat.SPECIAL
            // The isle in view wins, then the isle tab last chosen, then the first owned isle; the
            // list is never empty here because the card exists only when some isle is owned.
            val isle = p.isleInView(isles) ?: isles.firstOrNull { it.id == p.isleTab } ?: isles.first()
            p.openCategory(cat, isle.index)
        }

        /**
         * The panel closes before road placing starts, so the map is free to take input.
         */
        private fun roadAction(p: Panels) { p.close(); p.g.ctl.startRoads(1) }

        /**
         * Key of the calendar screen: the current day and the last claimed day.
         */
        private fun calendarText(p: Panels): String = "" + p.farm.calendarDay + "/" + p.farm.calendarLast

        private fun calendarWindow(p: Panels): Actor {
            val body = Table()
            val rail = Table()
            // A progress label, then a bar filled by calendarProgress.
            rail.add(p.ui.label(I18n.f("calendar_progress", p.farm.calendarDay), p.a.font))
                .padRight(10f)
            rail.add(Bar(p.a.patch("bar_bg"), p.a.patch("bar_green")) { calendarProgress(p) }).size(520f, 26f)
            // Four gift markers labelled with the days 8, 15, 22 and 30.
            for (milestone in listOf(8, 15, 22, 30)) rail.add(p.ui.stack(
                p.ui.icon("ui_gift_box", 50f), p.ui.label("$milestone", p.a.fontSmall))
            ).size(50f).padLeft(6f)
            body.add(rail).padTop(8f).row()
            // the current week of the 30-day calendar
            val grid = Table()
            // Integer division picks the week of the current day: day 10 gives week 1 and shows
            // the cells for days 7 to 13, labelled "day 8" to "day 14".
            val week = p.farm.calendarDay / 7
            for (i in 0 until 7) {
                val d = week * 7 + i
                // The calendar has 30 days, so the last week shows only days 28 and 29.
                if (d >= 30) break
                val reward = Content.calendar[d]
                // Days before calendarDay count as claimed and show a check.
                val done = d < p.farm.calendarDay
                // Today is highlighted and tappable only while the farm allows a claim for the
                // game's current date.
                val today = d == p.farm.calendarDay && p.farm.canClaimCalendar(p.g.today())
                val cell = p.ui.card(if (today) "card_sel" else "card")
                cell.top()
                val tag = Table()
                tag.background = p.ui.np(if (today) "tab_sel" else "tab")
                tag.add(p.ui.label(if (today) I18n.get("today") else I18n.f("day", d + 1),
                    p.a.font, if (today) DARK else Color.WHITE)).pad(0f, 10f, 4f, 10f)
                // The negative top pad pulls the tag up over the card's top edge.
                cell.add(tag).growX().padTop(-22f).row()
                if (done) cell.add(p.ui.icon("ui_check", 70f)).size(70f).expand()
                else {
                    val inner = Table()
                    val icons = Table()
                    if (reward.coins > 0) icons.add(p.ui.itemIcon("coin", 50f)).size(50f)
                    if (reward.cash > 0) icons.add(p.ui.itemIcon("cash", 50f)).size(50f)
                    if (reward.tool) icons.add(p.ui.itemIcon("hammer", 46f)).size(46f).padLeft(6f)
                    inner.add(icons).row()
                    // The amount shown is the coins when the reward has any, otherwise the cash.
                    val amt = if (reward.coins > 0) reward.coins else reward.cash
                    if (amt > 0) inner.add(p.ui.text("$amt", p.a.fontBig))
                    cell.add(inner).expand()
                }
                if (today) p.ui.press(cell) { claimCalendarAction(p) }
                // Four cells, then a row break after index 3, then three cells with the seventh
                // 240 wide.
                grid.add(cell).size(if (i == 6) 240f else 150f, 190f).pad(5f)
                if (i == 3) grid.row()
            }
            body.add(grid).padTop(10f).row()
            body.add(p.ui.button("btn_green", null, I18n.get("continue"), p.a.fontBig) { calendarClose(p) })
                .size(240f, 66f).padTop(8f)
            return p.winAround(I18n.get("calendar"), body)
        }

        /**
         * Fraction of the 30 days reached, e.g. day 15 fills half the bar.
         */
        private fun calendarProgress(p: Panels): Float = p.farm.calendarDay / 30f

        private fun claimCalendarAction(p: Panels) {
            val r = p.farm.claimCalendar(p.g.today())
            // A null result means nothing was claimed, and the tap gives no feedback; a tool
            // reward shows as one hammer.
            if (r != null) {
                Sfx.reward()
                p.hud.rewardFromCenter(
                    if (r.tool) mapOf("hammer" to 1) else mapOf(), r.coins, 0, r.cash)
            }
        }

        private fun calendarClose(p: Panels) { p.close() }

        /**
         * Cash, the number of bought packs and the page flag: a purchase or a page flip redraws
         * the shop.
         */
        private fun cashShopText(p: Panels): String = "" + p.farm.cash + "/" + p.farm.bought.size + "/" + p.cashMore

        /**
         * Back from the second page returns to the first page instead of closing the shop.
         */
        private fun cashShopClose(p: Panels) { if (p.cashMore) { p.cashMore = false; p.rebuild() } else p.close() }
    }

    private fun cashShopWindow(panels: Panels): Actor {
        val regular = ArrayList<Pack>()
        // Regular packs are the non-special ones the store currently offers.
        for (p in Content.cashPacks) if (!p.special && Store.available(panels.farm, p.id)) regular.add(p)
        val special = ArrayList<Pack>()
        for (pack in Content.cashPacks) if (pack.special && Store.available(panels.farm, pack.id)) special.add(pack)
        val cheap = ArrayList<Pack>()
        for (b in regular) {
            // Cheap means the pack's dollar price is below 19.99: 9.99 is cheap, 19.99 is bulk.
            if (Store.dollars(b.price) < 19.99f) cheap.add(b)
        }
        val bulk = regular - cheap
        // The regular pack with the most cash gets the "best" badge unless it is the pack labelled
        // popular.
        val bestValue = regular.maxByOrNull { it.cash }?.id
        val content = Table()
        // Current time-limited offers, shown as value cards ahead of special packs.
        val offers = Offers.current(panels.farm, panels.now())
        if (!panels.cashMore) {
            val valueCards = offers.map { panels.valueCard(it) }
            val specialCards = special.map { cashPackCard(panels, bestValue, it) }
            // The featured row is at most four cards, offers first.
            val featured = (valueCards + specialCards).take(4)
            if (featured.isNotEmpty()) cashPackRow(content, featured)
            val cheapCards = cheap.map { cashPackCard(panels, bestValue, it) }
            // The tile to the second page advertises the highest bonus among the bulk packs, and
            // is left out when there are none.
            val bulkTile = if (bulk.isEmpty()) null else panels.pageTile(true, bulk.maxOf { Store.bonus(it) })
            cashPackRow(content, cheapCards + (if (bulkTile != null) listOf(bulkTile) else listOf()))
        } else {
            val cheapCards = cheap.map { cashPackCard(panels, bestValue, it) }
            cashPackRow(content, cheapCards)
            val bulkCards = bulk.map { cashPackCard(panels, bestValue, it) }
            if (special.isNotEmpty() || offers.isNotEmpty()) {
                // Bonuses to advertise on the back tile: each special pack's bonus plus each
                // offer's multiplier as a percent, so a multiplier of 1.5 counts as 50.
                val bonuses = special.map { Store.bonus(it) } + (offers.map { ((it.mult - 1f) * 100f).roundToInt() })
                // The condition above guarantees at least one bonus, so max has a value.
                val tile = panels.pageTile(false, bonuses.max())
                cashPackRow(content, bulkCards + listOf(tile))
            }
            else cashPackRow(content, bulkCards)
        }
        return panels.winAround(I18n["cash_shop"], content)
    }

    /**
     * The popular label is checked before best value, so one card never carries both.
     */
    private fun cashPackCard(panels: Panels, bestValue: String?, p: Pack): Table =
        panels.packCard(p, when {
            (p.id == "cash_280") -> "shop.popular"
            (p.id == bestValue) -> "shop.best"
            else -> null
        })

    // All cards in a row share the height of the tallest one.
    private fun cashPackRow(content: Table, cards: List<Actor>) {
        val table = Table()
        // Every card gets the tallest card's height; an empty row gives 0 and adds an empty table.
        val normalizedHeight = cards.maxOfOrNull { it.height } ?: 0f
        for (c in cards) table.add(c).size(c.width, normalizedHeight).padTop(24f).padLeft(5f).padRight(5f).padBottom(4f)
        content.add(table).row()
    }

    // ===================== Category =====================
    private fun categoryStatus(panels: Panels): String =
        "${panels.farm.coins / 10}/${panels.farm.level}/${panels.farm.placed.size}/${panels.farm.popNow(panels.now())}"

    /**
     * Back from a category page returns to the build menu.
     */
    private fun categoryBackAction(panels: Panels) { panels.openBuildMenu() }

    private fun categoryWindow(panels: Panels, isle: Int, cat: Cat): Actor {
        val group = Group(); group.setBounds(0f, 0f, panels.w, panels.h)
        // The sheet reaches below and past the screen edges and is 380 tall; the header, close
        // button and back button sit at its top near y 330.
        val sheet = Table(); sheet.setBackground(panels.ui.np("win")); sheet.setBounds(-10f, -20f, panels.w + 20f, 380f); group.addActor(sheet)
        val head = Table(); head.setBackground(panels.ui.np("win_head"))
        // On an isle page the title is the isle's name, otherwise the category name.
        head.add(panels.ui.label(if (isle > 0) I18n["island.${panels.farm.isleAt(isle)?.id}"] else I18n["cat.$cat"], panels.a.fontTitle)).padLeft(40f).padRight(40f).padBottom(6f)
        head.pack(); head.setPosition((panels.w - head.width) / 2, 330f); group.addActor(head)
        group.addActor(panels.sheetClose(360f))
        // The arrow icon is rotated -90 about its centre; the button returns to the build menu.
        val bb = panels.ui.button("sq_blue", panels.ui.icon("ui_arrow", 32f).apply { setOrigin(16f, 16f); rotation = -90f }, null) { backToBuildMenu(panels) }
            .padTop(2f).padBottom(8f).padLeft(6f).padRight(6f); bb.setBounds(panels.w - 172f, 330f, 64f, 61f); group.addActor(bb)
        // Tabs for the other owned islands
        if (isle > 0) { var x = 24f
            // Tabs for the other owned isles run left to right from x 24, each placed after the
            // previous tab's width plus 8.
            for (other in panels.farm.isles.filter { it.owned && it.index != isle }) {
                val t = panels.ui.button("btn_blue", panels.ui.icon(islePicture(other), 36f), I18n["island.${other.id}"], panels.a.fontSmall) { openIsleCategory(panels, other) }
                    .padTop(2f).padBottom(8f).padLeft(10f).padRight(12f); t.pack(); t.setPosition(x, 330f); group.addActor(t); x += t.width + 8f
            }
        }
        val cards = Table()
        // Free or owned premium buildings first, then the rest sorted by level and cost
        val free = Content.buildings.values.filter { isShownInCategory(isle, cat, it) && ((panels.farm.freeBuilds[it.id] ?: 0) > 0 || (Offers.premium(it.id) && panels.farm.owned(it.id) > 0)) }
        // Event buildings and those already in the free list are left out; the rest sort by unlock
        // level, then by cost.
        val byUnlockLevel = Content.buildings.values.filter { (isShownInCategory(isle, cat, it) && !it.event && it !in free) }.sortedWith(compareBy({ levelSortKey(it) }, { costSortKey(it) }))
        // Free or owned premium buildings always come first in the scroll.
        val shownDefs = free + byUnlockLevel
        val now = panels.now()
        // One time value is taken for all cards, so every card checks buildability against the
        // same moment.
        for (def in shownDefs) cards.add(panels.buildCard(def, now)).size(210f, 290f).pad(6f)
        // Horizontal scrolling only, with overscroll on that axis.
        val scroll = ScrollPane(cards); scroll.setScrollingDisabled(false, true); scroll.setOverscroll(true, false)
        scroll.setBounds(16f, 12f, panels.w - 32f, 310f); group.addActor(scroll)
        panels.farm.seenShop()
        return group
    }

    private fun backToBuildMenu(panels: Panels) = panels.openBuildMenu()

    private fun openIsleCategory(panels: Panels, i: Isle) { panels.isleTab = i.id; panels.openCategory(Cat.SPECIAL, i.index) }

    /**
     * Both sort keys return Comparable<*> so compareBy can take them as selectors.
     */
    private fun levelSortKey(def: BuildingDef): Comparable<*> = def.level
    private fun costSortKey(def: BuildingDef): Comparable<*> = def.cost

    // On an island page only that island's buildings are shown; otherwise the category's main-farm buildings.
    private fun isShownInCategory(isle: Int, cat: Cat, def: BuildingDef): Boolean = if (isle > 0) def.isle == isle else (def.cat == cat && def.isle == 0)

    // ============================== Coin shop ==============================
    private fun coinShopStatus(panels: Panels): String = "${panels.farm.cash}/${panels.farm.coins}/${panels.farm.level}"

    private fun coinShopWindow(panels: Panels): Actor {
        val b = Table()
        // One card per coin pack: the coin amount comes from the farm, so it may depend on farm
        // state, and the price is a live store string.
        for (cp in Content.coinPacks) {
            val card = panels.ui.card(); card.add(panels.ui.itemIcon("coin", 110f)).size(110f).row()
            card.add(panels.ui.priceDark("coin", panels.farm.coinPackCoins(cp), size = 30f)).row()
            val buyStack = panels.ui.button("btn_green", null, null, panels.a.fontBig) { buyCoinPack(panels, cp) }
            buyStack.add(panels.ui.live(panels.a.fontBig) { coinPackPrice(cp) })
            card.add(buyStack).height(58f)
            b.add(card).size(230f, 280f).pad(8f)
        }
        return panels.winAround(I18n["coin_shop"], b)
    }

    private fun buyCoinPack(panels: Panels, cp: CoinPack): Unit = panels.buy(cp.id)

    private fun coinPackPrice(cp: CoinPack): String = Store.price(cp.id)

    // ============================== Collection ==============================
    private fun collectionStatus(panels: Panels): String = "${panels.farm.stock.hashCode()}"

    private fun collectionWindow(panels: Panels): Actor {
        // The returned time is not used.
        panels.now()
        val (group, body) = panels.win(I18n.building("collection_hall"), 1000f, 600f)
        val label = panels.ui.text(I18n["collection_info"], panels.a.fontBodySmall, DARK, 920f)
        body.add(label.apply { setAlignment(Align.center) }).width(920f).row()
        for (set in Content.relicSets) {
            // A complete set gets the highlighted card.
            val row = panels.ui.card(if (panels.farm.setComplete(set)) "card_sel" else "card")
            row.add(panels.ui.text(I18n.relicSet(set.id), panels.a.fontBig)).left().padLeft(12f).width(230f)
            for (itemId in set.items) {
                val have = panels.farm.count(itemId)
                val cell = Table(); val iconActor = panels.ui.itemIcon(itemId, 70f)
                // Items not held are drawn dark and translucent.
                if (have == 0) iconActor.color.set(0.2f, 0.2f, 0.2f, 0.5f)
                cell.add(iconActor).size(70f).row()
                cell.add(panels.ui.text("$have", panels.a.font, if (have > 0) DARK else Color.valueOf("9a8a7a")))
                // Tapping a relic shows its name and the source its set names.
                panels.ui.press(cell) { reportRelicItem(panels, itemId, set) }
                row.add(cell).size(90f, 110f)
            }
            val reward = Table(); reward.add(panels.ui.priceDark("coin", set.reward.coins, size = 24f)).row()
            reward.add(panels.ui.priceDark("cash", set.reward.cash, size = 24f)).row()
            row.add(reward).padLeft(8f)
            // The claim button is grey for an incomplete set but still calls claimRelicSet, where
            // the farm decides.
            row.add(panels.ui.button(if (panels.farm.setComplete(set)) "btn_green" else "btn_grey", null, I18n["claim"], panels.a.font) { claimRelicSet(panels, set) })
                .size(150f, 60f)
                .padLeft(8f)
                .padRight(10f)
            body.add(row).width(940f).height(140f).pad(4f).row()
        }
        return group
    }

    private fun reportRelicItem(panels: Panels, id: String, set: RelicSet) {
        // Toast of the item name and the set's source text.
        panels.hud.toast("${I18n.item(id)} · ${I18n["relic_from.${set.source}"]}")
    }

    private fun claimRelicSet(panels: Panels, set: RelicSet) {
        // The reward shown comes from the set's own values, not from the result.
        val res = panels.farm.claimSet(set, panels.now())
        if (res is Result.Ok) {
            panels.hud.rewardFromCenter(emptyMap(), set.reward.coins, set.xp, set.reward.cash)
            Sfx.quest()
        }
        else panels.hud.fail(res)
    }

    // ============================== Exchange ==============================
    private fun exchangeStatus(panels: Panels): String = "${panels.farm.stock.hashCode()}/${panels.exchangeGive}"

    private fun exchangeWindow(panels: Panels): Actor {
        val (group, body) = panels.win(I18n["exchange"], 900f, 520f)
        // The EXCHANGE_RATE passed here matches the minimum count of 2 required to give an item.
        body.add(panels.ui.text(I18n.f("exchange_info", Farm.EXCHANGE_RATE), panels.a.fontBodySmall)).colspan(5).row()
        // Both rows list the barn tools followed by the land tools, in the same order.
        val tools = Content.barnTools + Content.landTools
        body.add(panels.ui.text(I18n["exchange_give"], panels.a.fontBig)).colspan(5).row()
        for (id in tools) {
            // Three looks: the selected giving item, an item held at least EXCHANGE_RATE times,
            // and a dim card for the rest.
            val card = panels.ui.card(if (id == panels.exchangeGive) "card_sel" else if (panels.farm.count(id) >= Farm.EXCHANGE_RATE) "card" else "card_dim")
            card.add(panels.ui.itemIcon(id, 70f)).size(70f).row()
            card.add(panels.ui.text(panels.farm.count(id).toString(), panels.a.fontBig))
            // Selecting changes exchangeGive, which is part of the exchange key, so the highlight
            // moves on the next update.
            panels.ui.press(card) { selectExchangeGive(panels, id) }
            body.add(card).size(150f, 140f).pad(5f)
        }
        body.row()
        body.add(panels.ui.text(I18n["exchange_get"], panels.a.fontBig)).colspan(5).row()
        for (id in tools) {
            // Each receive button trades the selected giving item for this tool.
            body.add(panels.ui.button("btn_green", panels.ui.itemIcon(id, 60f), null) { panels.openExchangeTrade(id) }).size(150f, 90f).pad(5f)
        }
        return group
    }

    // Only an item held at least twice can be given away.
    private fun selectExchangeGive(panels: Panels, id: String) {
        // An item held fewer than EXCHANGE_RATE times clears the selection and shows the
        // need-inputs hint.
        val give = if (panels.farm.count(id) < Farm.EXCHANGE_RATE) null else id
        panels.exchangeGive = give
        if (give == null) panels.hud.need("inputs")
    }


    /** Trades the picked giving item for [item]; without a pick it asks for one first. */
    private fun openExchangeTrade(item: String) {
        val give = exchangeGive
        if (give == null) { hud.toast(I18n.get("exchange_pick")); return }
        val r = farm.exchange(give, item)
        // After a successful trade the selection is dropped once fewer than EXCHANGE_RATE of the
        // given item remain.
        if (r is Result.Fail) hud.fail(r) else { Sfx.pop(); if (farm.count(give) < Farm.EXCHANGE_RATE) exchangeGive = null }
    }

    /** Refresh key of the exit panel: its content never changes. */
    private fun openExitText(): String = ""

    private fun openExitBody(): Actor {
        val (root, body) = win(I18n.get("app"), 620f, 380f)
        val title = ui.text(I18n.get("exit_title"), a.fontBig, DARK, 540f)
        body.add(title.apply { setAlignment(Align.center) }).width(540f).colspan(2).row()
        body.add(ui.icon("animal_cow", 120f)).size(120f).colspan(2).row()
        body.add(ui.button("btn_red", null, I18n.get("yes"), a.fontBig) { openExitYes() }).size(180f, 70f).padRight(20f)
        body.add(ui.button("btn_green", null, I18n.get("no"), a.fontBig) { openExitNo() }).size(180f, 70f)
        return root
    }

    private fun openExitYes() {
        // The game is saved before the platform is asked to exit.
        g.save()
        Host.platform.exit()
    }

    /**
     * No just closes the screen.
     */
    private fun openExitNo() = close()

    /** Refresh key of the expand panel: the clearing plot, coins in tens and cash. */
    private fun openExpandLabel(): String {
        // Coins are counted in tens, so changes within the same ten do not redraw the screen.
        return "${farm.expandingPlot}/${farm.coins / 10}/${farm.cash}"
    }

    private fun openExpandBody(plot: Plot, payerOk: Boolean): Actor {
        val now = now()
        // Cards are the land tools (when the plot needs any) plus the coin and population cards.
        val cards = (if (plot.tools > 0) Content.landTools.size else 0) + 2
        // Friends can be asked only when some land tool is still short.
        val askable = plot.tools > 0 && canAskFriends() && Content.landTools.any { farm.count(it) < plot.tools }
        // The clearing header is shown only when the plot being opened is the one already clearing
        // and payerOk was passed.
        val wantBuy = payerOk && plot.id == farm.expandingPlot
        // Width grows with the card count but stays at least 640: three tools give five cards and
        // 80 + 5 × 190 = 1030.
        val w = max(640f, 80f + cards * 190f)
        // Height depends on the state: a clearing plot is shorter, an ask-able plot taller for its
        // ask buttons.
        val h = when {
            plot.id == farm.expandingPlot -> if (wantBuy) 500f else 440f
            askable -> 530f
            else -> 480f
        }
        val (root, body) = win(I18n.get("expand"), w, h)
        // A plot already being cleared shows the countdown and the two ways to finish it instead
        // of requirements.
        if (plot.id == farm.expandingPlot) {
            if (wantBuy) {
                val label = ui.text(I18n.get("expand.clearing"), a.fontBody, DARK, 560f)
                body.add(label.apply { setAlignment(Align.center) }).width(560f).padBottom(4f).row()
            }
            body.add(ui.icon("bulldozer", 140f)).size(160f, 120f).row()
            body.add(ui.live(a.fontBig, DARK) { openExpandSub() }).row()
            val finishButton = ui.button("btn_green", ui.itemIcon("cash", 30f), null) { openExpandFinish() }
            finishButton.add(ui.live(a.font) { openExpandFinishText() }).padLeft(4f)
            val finishRow = Table()
            finishRow.add(finishButton).height(66f).padRight(10f)
            body.add(finishRow.apply { add(adSkipButton("expand_skip", { openExpandRemaining() }) { openExpandSkip() })
                .height(66f) }).padTop(10f)
            return root
        }
        body.add(ui.text(I18n.get("requirements"), a.fontBodySmall)).row()
        val grid = Table()
        // Coins, population now and each land tool, each with its have/need card.
        grid.openExpandReq(askable, "icon_coin", farm.coins, plot.coins)
        grid.openExpandReq(askable, "ui_people", farm.popNow(now), plot.pop)
        if (plot.tools > 0) for (t in Content.landTools) grid.openExpandReq(askable, "icon_$t", farm.count(t), plot.tools, tool = t)
        body.add(grid).row()
        body.add(ui.text(I18n.get("plus_plot"), a.fontBig, Color.valueOf("3f9e3a"))).row()
        // The expand button is always green; farm.expand decides whether the plot can be started.
        body.add(ui.button("btn_green", null, I18n.get("expand_btn"), a.fontBig) { openExpandBuy(plot) })
            .height(70f).width(240f)
        return root
    }

    /** The time left on the clearing. */
    private fun openExpandSub(): String =
        formatTimeLeft(farm.expandEnd, I18n)

    /** Finishes the clearing for cash. */
    private fun openExpandFinish() {
        val r = farm.finishExpand(now())
        // After finishing, the panel closes and the ambient life is placed again on the changed
        // map.
        if (r is Result.Fail) hud.fail(r) else { close(); g.ambient.populate() }
    }

    private fun openExpandFinishText(): String =
        I18n.get("finish") + " " + Content.skipCash(farm.expandEnd - now())

    private fun openExpandRemaining(): Long = farm.expandEnd - now()

    /** Skips the clearing by ad; closes once the plot is done. */
    private fun openExpandSkip(): Result {
        val r = farm.adSkip("expand", null, now())
        // A negative expandingPlot means nothing is clearing anymore, i.e. this video finished the
        // plot.
        if (r is Result.Ok && farm.expandingPlot < 0) { close(); g.ambient.populate() }
        return r
    }

    private fun openExpandBuy(plot: Plot) {
        val r = farm.expand(plot, now())
        // A "busy" failure while another plot is clearing jumps to that clearing instead of
        // showing the failure.
        if (r is Result.Fail && r.reason == "busy" && farm.expandingPlot >= 0) showClearing()
        else if (r is Result.Fail) hud.fail(r)
        else { Sfx.expand(); close() }
    }

    /** One requirement card: icon, have/need and a check, a cross or ways to get a missing tool. */
    private fun Table.openExpandReq(askable: Boolean, icon: String, have: Int, need: Int, tool: String? = null) {
        val card = ui.card()
        card.add(ui.icon(icon, 70f)).size(70f).row()
        // The coin card shows only the amount needed; the others show have/need.
        val text = if (icon == "icon_coin") Ui.fmt(need) else "${Ui.fmt(have)}/${Ui.fmt(need)}"
        card.add(ui.text(text, a.fontBig, if (have >= need) DARK else Color.valueOf("d8352a"))).width(158f).row()
        // A short tool gets the video button and, when friends can be asked, the ask button; every
        // other card gets a check or a cross.
        if (have < need && tool != null) {
            card.add(adToolButton(tool, a.font)).size(158f, 50f).padTop(4f).row()
            if (askable) {
                card.add(askToolButton(tool)).size(158f, 44f).padTop(4f)
            }
        } else {
            val st = ui.icon(if (have >= need) "ui_check" else "ui_cross", 34f)
            if (have < need) st.color.set(Color.valueOf("d8352a"))
            card.add(st).size(34f).padTop(4f)
        }
        // Card height matches the window's ask-able height.
        add(card).size(174f, if (askable) 266f else 216f).pad(6f)
    }

    /** Refresh key of the factory panel: jobs, shelf, slots, stock, level, cash and the shown shortage. */
    private fun openFactoryKey(placed: Placed): String =
        "${placed.jobs.size}/${placed.shelf.size}/${placed.slots}/${farm.stock.hashCode()}/${farm.level}/${farm.cash}/${shortage?.second?.product}"

    private fun openFactoryBody(placed: Placed): Actor {
        val current = shortage
        // A shortage belongs to one building; opening another building's panel drops it.
        if (current == null || current.first != placed.id) shortage = null
        val now = now()
        // The farm is updated first, so finished jobs have moved to the shelf before jobs and
        // shelf are read.
        farm.update(now)
        val (root, body) = win(I18n.building(placed.type), 820f, 330f)
        if (placed.tier > 1) {
            // Tier stars only for buildings above tier 1.
            body.add(stars(placed.tier, 26f)).padTop(-8f).row()
        }
        val shelfRow = Table()
        shelfRow.setBackground(ui.np("well"))
        if (placed.shelf.isEmpty()) {
            // An empty shelf keeps the row's height with a blank text.
            shelfRow.add(ui.text("")).height(56f)
        }
        // Shelf items are grouped into one icon and count each.
        for ((item, count) in placed.shelf.groupingBy { it }.eachCount()) {
            shelfRow.add(ui.itemIcon(item, 54f)).size(54f)
            shelfRow.add(ui.text("$count\u00d7")).padRight(10f)
        }
        if (placed.shelf.isNotEmpty()) {
            // Tapping the shelf collects everything on it through the HUD.
            ui.press(shelfRow) { openFactoryCollect(placed) }
        }
        body.add(shelfRow).width(740f).height(70f).row()
        val slotsRow = Table()
        // Jobs sorted by end time; the first is the running one.
        val jobs = placed.jobs.sortedBy { it.endAt }
        // A job count above the one last seen means a job was just queued; a building seen for the
        // first time defaults to its current count, so nothing pops. Going from 2 to 3 jobs pops
        // the third card.
        val grew = jobs.size > (jobsSeen[placed.id] ?: jobs.size)
        jobsSeen[placed.id] = jobs.size
        for (i in 0 until placed.slots) {
            val job = jobs.getOrNull(i)
            // The running job's card is highlighted, queued jobs use the plain card, empty slots
            // the dim one.
            val card = ui.card(if (i == 0 && job != null) "card_sel" else if (job != null) "card" else "card_dim")
            if (job != null) {
                val inner = Table()
                val icon = ui.itemIcon(job.product, 70f)
                inner.add(icon).size(70f).row()
                if (i == 0) {
                    // The running job bobs and gets a progress bar and a finish-for-cash button.
                    icon.setOrigin(35f, 35f)
                    val sine = Interpolation.sine
                    // The icon squashes and lifts for 0.35 s, then returns for 0.35 s, forever.
                    icon.addAction(Actions.forever(Actions.sequence(
                        Actions.parallel(Actions.scaleTo(1.1f, 0.92f, 0.35f, sine), Actions.moveBy(0f, 4f, 0.35f, sine)),
                        Actions.parallel(Actions.scaleTo(1f, 1f, 0.35f, sine), Actions.moveBy(0f, -4f, 0.35f, sine)))))
                    inner.add(ui.stack(
                        Bar(a.patch("bar_bg"), a.patch("bar_green")) { jobProgress(job) },
                        ui.live(a.fontSmall) { jobTimeLeft(job) })).size(104f, 26f).row()
                    val finish = ui.button("btn_green", ui.itemIcon("cash", 22f), null, a.fontSmall) { finishJob(placed) }
                    finish.pad(2f, 8f, 8f, 8f)
                    finish.add(ui.live(a.fontSmall) { jobSkipCost(job) })
                    inner.add(finish).height(40f)
                }
                card.add(inner)
                // Only the last job card pops, growing from 0.3 to full size with a swing.
                if (grew && i == jobs.size - 1) {
                    // A newly queued job pops in.
                    card.setTransform(true)
                    card.setOrigin(59f, 75f)
                    card.setScale(0.3f)
                    card.addAction(Actions.scaleTo(1f, 1f, 0.35f, Interpolation.swingOut))
                }
            }
            slotsRow.add(card).size(118f, 150f).pad(4f)
        }
        // A video card for the running job shows how much one video cuts.
        if (jobs.isNotEmpty()) {
            val job = jobs.first()
            val card = ui.card("card_sel")
            card.add(ui.icon("ui_clock", 46f)).size(46f).row()
            card.add(ui.live(a.fontSmall, DARK) { jobAdHint(job) }).width(104f).padTop(4f).padBottom(4f).row()
            adOffered("factory_speed")
            card.add(ui.video(46f) { watchJobAd(placed) }).size(104f, 46f)
            slotsRow.add(card).size(118f, 150f).pad(4f)
        }
        // Slots can be bought while fewer than seven exist.
        if (placed.slots < 7) {
            val card = ui.card("card_dim")
            card.add(ui.icon("ui_plus", 48f)).size(48f).row()
            card.add(ui.priceDark("cash", farm.slotCost(placed), farm.cash >= farm.slotCost(placed), 26f))
            ui.press(card) { openFactoryBuySlot(placed) }
            slotsRow.add(card).size(118f, 150f).pad(4f)
        }
        body.add(slotsRow).padTop(8f)
        // The window sits centred, 360 below the top; the returned group is full-screen, so show
        // leaves it at 0, 0.
        root.setPosition((w - 820f) / 2, h - 360f)
        val group = Group()
        group.setBounds(0f, 0f, w, h)
        group.addActor(root)
        val recipeRow = Table()
        recipeRow.setBackground(ui.np("pill_dark"))
        recipeRow.pad(10f, 20f, 10f, 20f)
        for (recipe in placed.def.recipes) {
            // A recipe above the farm's level is drawn dark with a lock; a makeable one gets a
            // check.
            val locked = recipe.level > farm.level
            val icon = ui.itemIcon(recipe.product, 84f)
            if (locked) {
                icon.color.set(0.35f, 0.35f, 0.35f, 1f)
            }
            val cell = Group()
            cell.setSize(100f, 100f)
            icon.setBounds(8f, 8f, 84f, 84f)
            cell.addActor(icon)
            if (locked) {
                val lock = ui.icon("ui_lock", 36f)
                lock.setPosition(60f, 4f)
                cell.addActor(lock)
            } else if (farm.missing(recipe).isEmpty()) {
                val check = ui.icon("ui_check", 30f)
                check.setPosition(66f, 4f)
                cell.addActor(check)
            }
            // A mutable holder shared by this cell's tap and hold callbacks, so a later call can
            // remove the tip an earlier call added.
            val tip = Ref.ObjectRef<Actor?>()
            // A tap tries to produce; holding shows the recipe tip and releasing hides it.
            ui.tapHold(cell, { produceRecipe(locked, recipe, placed) }) { showRecipeTip(tip, recipe, cell, it) }
            recipeRow.add(cell).size(100f).pad(0f, 6f, 0f, 6f)
        }
        recipeRow.pack()
        recipeRow.setPosition((w - recipeRow.width) / 2, 30f)
        group.addActor(recipeRow)
        val shown = shortage
        if (shown != null) {
            val recipe = shown.second
            // A shortage that has since been covered is cleared and the box is skipped.
            if (farm.missing(recipe).isEmpty()) {
                shortage = null
                return group
            }
            val box = shortBox(placed, recipe)
            box.pack()
            val x = (w - box.width) / 2
            val y = recipeRow.y
            // The box sits 14 above the recipe row, centred.
            box.setPosition(x, recipeRow.height + y + 14f)
            group.addActor(box)
        }
        return group
    }

    private fun openFactoryCollect(placed: Placed) {
        // The HUD collects the whole shelf of this building.
        hud.collect(placed)
    }

    private fun openFactoryBuySlot(placed: Placed) {
        val r = farm.buySlot(placed)
        if (r is Result.Fail) hud.fail(r)
    }

    // --- Factory -------------------------------------------------------

    private fun produceRecipe(locked: Boolean, recipe: Recipe, placed: Placed) {
        if (locked) {
            // Locked recipes only name the level they need.
            hud.toast(I18n.f("fail.level", recipe.level))
        } else {
            val result = farm.produce(placed, recipe, now())
            // Missing inputs set the shortage and rebuild at once, so the box with its remedies
            // appears in the same frame.
            if (result is Result.Fail && result.reason == "inputs") {
                Sfx.error()
                shortage = Pair(placed.id, recipe)
                rebuild()
            } else if (result is Result.Fail) {
                hud.fail(result)
            } else {
                // A successful start drops any shortage shown and reports "produce" to the
                // tutorial.
                shortage = null
                Sfx.factory()
                g.tutorial.event("produce")
            }
        }
    }

    /** Replaces the current recipe tooltip; shows a new one above [group] when [shown]. */
    private fun showRecipeTip(tip: Ref.ObjectRef<Actor?>, recipe: Recipe, group: Group, shown: Boolean) {
        // The previous tip is always removed first, so at most one tip per cell is on screen.
        tip.element?.remove()
        tip.element = null
        if (shown) {
            tip.element = recipeTip(recipe)
            hud.popupLayer.addActor(tip.element)
            // Point 50, 110 is the cell's horizontal centre, 10 above its 100-tall top; the tip is
            // centred there on the popup layer.
            val pos = group.localToStageCoordinates(Vector2(50f, 110f))
            tip.element!!.setPosition(pos.x - tip.element!!.width / 2, pos.y)
        }
    }

    /**
     * Elapsed time over duration, with a duration of at least 1 ms: start 0, end 60000, now 15000
     * gives 0.25.
     */
    private fun jobProgress(job: Job): Float =
        (now() - job.startAt).toFloat() / (job.endAt - job.startAt).coerceAtLeast(1L)

    private fun jobTimeLeft(job: Job): String = formatTimeLeft(job.endAt, I18n)

    private fun finishJob(placed: Placed) {
        val result = farm.finishJob(placed, now())
        if (result is Result.Fail) hud.fail(result)
    }

    /**
     * Cash price for the time left, recomputed by the live label.
     */
    private fun jobSkipCost(job: Job): String = Content.skipCash(job.endAt - now()).toString()

    private fun jobAdHint(job: Job): String {
        val left = job.endAt - now()
        // No hint when one video or fewer finishes the job.
        if (farm.videosToFinish(left) <= 1) return ""
        // Minutes the next video cuts, at least 1: a cut of 90000 ms reads 1 minute, 300000 reads
        // 5.
        return I18n.f("ad_speed", Math.max(1L, farm.adCut(left) / 60000L).toInt())
    }

    private fun watchLabel(): String = I18n.get("watch")

    private fun watchJobAd(placed: Placed) {
        // The job is sped up only after the video completed.
        watchAd("factory_speed") { adSkipJob(placed) }
    }

    private fun adSkipJob(placed: Placed) {
        // Plays the done sound only when the farm accepted the skip.
        if (farm.adSkip("job", placed, now()) is Result.Ok) Sfx.done()
    }

    // --- Animals -------------------------------------------------------

    /** Refresh key: fed flags, ready count and feed stock. */
    private fun farmStateKey(placed: Placed): String {
        // Whether each animal has been fed, how many are ready and the feed in stock: feeding,
        // collecting or gaining feed redraws the pen.
        val fed = placed.animals.map { it.fedAt > 0L }
        val ready = placed.animals.count { it.ready(now()) }
        // Animal buildings are expected to carry an animal definition; the !! assumes it.
        val feed = farm.count(placed.def.animal!!.feed)
        return "$fed/$ready/$feed"
    }

    private fun buildFarm(placed: Placed): Actor {
        val def = placed.def.animal!!
        // The building type picks the animal picture; any type not listed uses the pig.
        val kind = when (placed.type) {
            "goat_farm" -> "goat"
            "duck_pond" -> "duck"
            "sheep_farm" -> "sheep"
            "cow_barn" -> "cow"
            "chicken_coop" -> "chicken"
            "bee_farm" -> "bee"
            else -> "pig"
        }
        // 150 per animal, 200 of margin and 150 more for the buy card while below the maximum:
        // three animals with room gives 800, never less than 620.
        val width = placed.animals.size * 150f + 200f + (if (placed.animals.size < def.max) 150f else 0f)
        val (window, body) = win(I18n.building(placed.type), width.coerceAtLeast(620f), 330f)
        val row = Table()
        val now = now()
        val cards = ArrayList<Group>()
        placed.animals.forEachIndexed { index, animal ->
            val card = Group()
            cards.add(card)
            card.setSize(140f, 190f)
            // Three card states: ready shows the product, fed but growing shows the timer and two
            // skip buttons, hungry shows an exclamation mark.
            val bg = ui.card(if (animal.ready(now)) "card_sel" else "card")
            bg.setBounds(0f, 0f, 140f, 190f)
            card.addActor(bg)
            val icon = ui.icon("animal_$kind", 120f)
            icon.setBounds(10f, 40f, 120f, 120f)
            card.addActor(icon)
            if (animal.ready(now)) {
                val product = ui.itemIcon(def.product, 60f)
                product.setBounds(70f, 120f, 60f, 60f)
                card.addActor(product)
            } else if (!animal.hungry()) {
                val timer = ui.live(a.fontBodySmall, DARK) { animalTimeLeft(animal) }
                timer.setBounds(0f, 44f, 140f, 30f)
                card.addActor(timer)
                // The ad skip passes this animal's index to the farm.
                val skip = adSkipButton("animal_skip", { animalMsLeft(animal) }, a.fontSmall) { adSkipAnimal(placed, index) }
                skip.setBounds(8f, 4f, 124f, 40f)
                card.addActor(skip)
                val buy = ui.button("btn_green", ui.itemIcon("cash", 22f), null, a.fontSmall) { finishAnimal(placed, index) }
                buy.pad(2f, 6f, 8f, 8f)
                buy.add(ui.live(a.fontSmall) { animalSkipCost(animal) }).padLeft(2f)
                // The cash button is at least 78 wide and right-aligned at x 136.
                val buyWidth = Math.max(buy.prefWidth, 78f)
                buy.setBounds(136f - buyWidth, 148f, buyWidth, 40f)
                card.addActor(buy)
            } else {
                val excl = ui.icon("ui_excl", 30f)
                excl.setBounds(100f, 150f, 30f, 30f)
                card.addActor(excl)
            }
            // A tap collects, feeds or reports growth depending on the animal's state at tap time.
            ui.press(card) { pressAnimal(animal, placed, index, card, def, kind) }
            row.add(card).size(140f, 190f).pad(4f)
        }
        if (placed.animals.size < def.max) {
            val add = ui.card("card_dim")
            val ghost = ui.icon("animal_$kind", 70f)
            ghost.color.a = 0.5f
            add.add(ghost).size(70f).row()
            add.add(ui.icon("ui_plus", 40f)).size(40f).row()
            add.add(ui.priceDark("cash", farm.animalCost(placed), farm.cash >= farm.animalCost(placed), 24f))
            ui.press(add) { buyAnimal(placed) }
            row.add(add).size(140f, 190f).pad(4f)
        }
        body.add(row).row()
        // Hungry animals take precedence over ready ones for the hint, then busy.
        val hint = if (placed.animals.any { it.hungry() }) "feed_hint"
        else if (placed.animals.any { it.ready(now) }) "animals_ready"
        else "animals_busy"
        body.add(ui.text(I18n.get(hint), a.fontBodySmall)).padTop(4f)
        // Same placement as the factory window: centred, 360 below the top.
        window.setPosition((w - window.width) / 2, h - 360f)
        val root = Group()
        root.setBounds(0f, 0f, w, h)
        root.addActor(window)
        val feedBar = Table()
        feedBar.background = ui.np("pill_dark")
        feedBar.pad(10f, 24f, 10f, 24f)
        val countLabel = ui.label(farm.count(def.feed).toString(), a.fontBig)
        countLabel.setAlignment(Align.bottomRight)
        // Feed icon with its stock count; the touch listener gets the animal cards in index order,
        // the panel and the count label, which it can update during a drag.
        val feedIcon = ui.stack(ui.itemIcon(def.feed, 90f), countLabel)
        feedIcon.touchable = Touchable.enabled
        feedIcon.addListener(FarmTouchListener(this, def, cards, placed, kind, countLabel))
        feedBar.add(feedIcon).size(100f)
        feedBar.pack()
        feedBar.setPosition((w - feedBar.width) / 2, 30f)
        root.addActor(feedBar)
        return root
    }

    /**
     * Live countdown to this animal's ready time.
     */
    private fun animalTimeLeft(animal: Animal): String = formatTimeLeft(animal.readyAt, I18n)

    private fun animalMsLeft(animal: Animal): Long = animal.readyAt - now()

    private fun adSkipAnimal(placed: Placed, index: Int): Result = farm.adSkip("animal", placed, now(), index)

    private fun finishAnimal(placed: Placed, index: Int) {
        val result = farm.finishAnimal(placed, index, now())
        // The done sound plays only when the farm accepted the cash finish.
        if (result is Result.Fail) hud.fail(result) else Sfx.done()
    }

    private fun animalSkipCost(animal: Animal): String = Content.skipCash(animal.readyAt - now()).toString()

    /** Collects a ready animal, feeds a hungry one, otherwise reports it is still growing. */
    private fun pressAnimal(animal: Animal, placed: Placed, index: Int, card: Group, def: AnimalDef, kind: String) {
        val now = now()
        // State is read again at tap time, since the card may be older than the animal's current
        // state.
        if (animal.ready(now)) {
            val result = farm.collectAnimal(placed, index, now)
            if (result is Result.Ok) {
                // The card point 70, 100 is converted to stage and then screen coordinates, the
                // space rewardFx takes its origin in.
                val stagePos = card.localToStageCoordinates(Vector2(70f, 100f))
                val screenPos = hud.stage.stageToScreenCoordinates(stagePos)
                hud.rewardFx(screenPos.x, screenPos.y, mapOf(def.product to 1), 0,
                    Content.item(def.product).xp)
                g.tutorial.event("collect")
            } else {
                hud.fail(result)
            }
        } else if (animal.hungry()) {
            val result = farm.feed(placed, index, now)
            if (result is Result.Fail) {
                hud.fail(result)
            } else {
                Sfx.feed()
                Sfx.animal(kind)
                fedFx(card)
                g.tutorial.event("fed")
            }
        } else {
            // Neither ready nor hungry means the animal is still producing.
            hud.fail("growing")
        }
    }

    private fun buyAnimal(placed: Placed) {
        val result = farm.buyAnimal(placed)
        // Failures show through the HUD; a new animal appears through the pen's key.
        if (result is Result.Fail) hud.fail(result)
    }

    // --- Gifts ---------------------------------------------------------

    private fun giftsStateKey(): String {
        val giftStep = farm.giftStep
        val toolChest = farm.toolChest
        val cashChest = farm.cashChest
        // Coins per video, gift step and both chest counters.
        return "${farm.videoCoins()}/" + (
            StringBuilder().append(giftStep).append("/").append(toolChest).append("/").append(cashChest))
    }

    private fun buildGifts(): Actor {
        val root = Table()
        val track = Table()
        track.setBackground(ui.np("card"))
        track.pad(12f)
        val trackRule = ui.text(I18n.get("gift.track_rule"), a.fontBodySmall, DARK, 760f)
        val trackRuleCell = track.add(trackRule.apply { setAlignment(Align.center) }).width(760f)
        trackRuleCell.colspan(Content.gifts.size).padBottom(6f).row()
        for (step in Content.gifts.indices) {
            // Each step's reward comes from the farm, which may scale it.
            val reward = farm.giftReward(step)
            // The current step is highlighted, earlier steps get a check, later ones a tinted
            // disc.
            val current = step == farm.giftStep
            val card = ui.card(if (current) "card_sel" else "card_dim")
            card.pad(6f)
            card.add(ui.itemIcon(if (reward.cash > 0) "cash" else "coin", 56f)).size(56f).row()
            card.add(
                ui.text("+" + (if (reward.cash > 0) reward.cash else reward.coins), a.fontBig)).row()
            val mark = ui.icon(if (step < farm.giftStep) "ui_check" else "ui_disc", 26f)
            if (step >= farm.giftStep) mark.color.set(Color.valueOf("c9a06d"))
            card.add(mark).size(26f)
            track.add(card).size(120f, 140f).pad(0f, 8f, 0f, 8f)
        }
        track.row()
        // The video button shows what the next gift gives: cash when the reward has any, else
        // coins.
        val next = farm.giftReward(farm.giftStep)
        adOffered("gift")
        track.add(ui.video(64f,
            ui.gives(if (next.cash > 0) "cash" else "coin", if (next.cash > 0) next.cash else next.coins)) { watchGift() })
            .colspan(Content.gifts.size).height(64f).padTop(8f)
        root.add(track).row()
        val chests = Table()
        for (isTool in listOf(true, false)) {
            val progress = if (isTool) farm.toolChest else farm.cashChest
            // The tool chest needs Farm.TOOL_CHEST_VIDEOS videos and the cash chest needs Farm.CASH_CHEST_VIDEOS.
            val need = if (isTool) Farm.TOOL_CHEST_VIDEOS else Farm.CASH_CHEST_VIDEOS
            val chest = ui.card()
            chest.pad(10f)
            val title: Label = ui.text(I18n.get(if (isTool) "tool_chest" else "cash_chest"),
                a.fontBodySmall, DARK, 360f)
            title.setAlignment(Align.center)
            chest.add(title).width(360f).row()
            val prize = Table()
            prize.add(ui.icon(if (isTool) "ui_toolbox" else "icon_cash", 64f)).size(64f).padRight(8f)
            if (isTool) {
                prize.add(ui.text(I18n.get("gift.tool_prize"), a.fontBody, DARK, 250f)).width(250f)
            } else {
                prize.add(ui.text("+" + Farm.CASH_CHEST_CASH, a.fontBig))
            }
            chest.add(prize).row()
            // The rule text names the videos needed and, for the cash chest, the cash it pays.
            val rule = ui.text(if (isTool) I18n.f("gift.tool_rule", need) else I18n.f("gift.cash_rule", need, Farm.CASH_CHEST_CASH),
                a.fontBodySmall, DARK, 360f)
            chest.add(rule.apply { setAlignment(Align.center) }).width(360f).padTop(2f).row()
            // The bar's fill is progress over need, e.g. 2 of 5 fills 40 percent.
            chest.add(ui.stack(
                Bar(a.patch("bar_bg"), a.patch("bar_green")) { progress.toFloat() / need },
                ui.label("$progress/$need", a.fontSmall))).size(220f, 26f).padTop(4f).row()
            adOffered(if (isTool) "tool_chest" else "cash_chest")
            // One video advances the chest by one step through watchChest.
            chest.add(ui.video(58f, ui.gives(I18n.get("gives.step"))) { watchChest(isTool) }).height(58f).padTop(6f)
            chests.add(chest).width(390f).pad(10f)
        }
        root.add(chests).row()
        val rate = ui.text(I18n.f("gift.rate", Farm.VIDEO_CASH), a.fontBodySmall, DARK, 800f)
        root.add(rate.apply { setAlignment(Align.center) }).width(800f).padTop(2f)
        return winAround(I18n.get("gifts"), root)
    }


    /* ───────────────────────── MART ───────────────────────── */

    private fun openMartActor(): Actor {
        val win = win(I18n["mart"], 980f, 560f)
        val panel = win.second
        panel.add(ui.text(I18n["mart_info"], a.fontBodySmall)).row()
        val grid = Table()
        // Items sold today, six cards per row.
        farm.martItems(now()).forEachIndexed { i, id ->
            val item = ui.card()
            item.add(ui.itemIcon(id, 64f)).size(64f).row()
            item.add(ui.text(farm.count(id).toString(), a.font)).row()
            val buy = ui.button("btn_green", null, null, onClick = { openMartBuy(id) })
            // Tools are priced in cash, every other item in coins.
            buy.add(ui.price(if (Content.isItemCategory(id, "tool")) "cash" else "coin",
                farm.martPrice(id), a.fontSmall, size = 22f))
            item.add(buy).height(48f)
            grid.add(item).size(140f, 180f).pad(5f)
            if ((i + 1) % 6 == 0) grid.row()
        }
        val scroll = ScrollPane(grid)
        // Only vertical scrolling.
        scroll.setScrollingDisabled(true, false)
        panel.add(scroll).width(920f).height(420f)
        return win.first
    }

    private fun openMartBuy(id: String) {
        // Failures show through the HUD; success plays a pop and the mart key redraws counts.
        when (val r = farm.martBuy(id)) {
            is Result.Fail -> hud.fail(r)
            else -> Sfx.pop()
        }
    }

    /* ───────────────────────── SPECIAL OFFER ───────────────────────── */

    private fun openOfferTitle(key: String): String {
        // Including the bought flag switches the screen to the confirmation once the purchase
        // arrives.
        val bought = key in farm.bought
        return "$key/$bought"
    }

    private fun openOfferActor(key: String): Actor {
        // first throws when the key is not a cash pack id.
        val pack = Content.cashPacks.first { it.id == key }
        // Only "starter" uses the starter deadline; every other key uses the second offer's.
        val endsAt = if (key == "starter") farm.starterUntil else farm.secondUntil
        val win = win(I18n["special_offer"], 760f, 560f)
        val panel = win.second
        // Already bought: a check and a continue button only.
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
        // The cash picture follows the pack's store tier.
        right.add(ui.itemIcon("cash_t${Store.tier(pack)}", 120f))
            .size(120f).row()
        right.add(ui.priceDark("cash", pack.cash, size = 40f)).row()
        // Tool packs list each barn tool with the count the pack gives.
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
            !it.special && it.price == pack.price
        } ?: Content.cashPacks.first()
        // Tools at their cash worth: a toolCash of 10, three barn tools and 2 of each gives 60.
        val toolCash = Content.toolCash * (Content.barnTools.size * pack.tools)
        // With 60 in tools, a 100-cash pack and a 80-cash regular pack, this is 160 / 80 = 2.0;
        // the trimming turns "2.0" into "2", and 1.25 becomes "1.3".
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
        // The price label is live, since the store's localized price may arrive after the screen
        // opened.
        caption.add(ui.live(a.fontBig) { openOfferPrice(key) })
        actions.add(caption).size(240f, 72f)
        panel.add(actions).padTop(12f)
        return win.first
    }

    private fun openOfferClose() { close() }

    private fun openOfferEnds(endsAt: Long): String =
        I18n.f("ends_in", formatTimeLeft(endsAt, I18n))

    private fun openOfferCashShop() { openCashShop() }

    private fun openOfferBuy(key: String) {
        // Starts the purchase of the pack with this key.
        buy(key)
    }

    private fun openOfferPrice(key: String): String = Store.price(key)

    /* ───────────────────────── ORDERS ───────────────────────── */

    private var orderSel = 0

    /**
     * Orders whose balloon is still away are keyed with the odd value: id 3 waiting gives 7, id 3
     * ready gives 6.
     */
    private fun openOrdersKey(): String {
        // Rebuild while an order's balloon is waiting out so the panel
        // flips from the ticking balloon to the fillable order the
        // moment it arrives.
        val ready = farm.orders.map { it.id * 2 + if (it.readyAt > now()) 1 else 0 }
        // Stock and the selected index are included, so a selection or new goods redraw the panel.
        return "$ready/${farm.stock.hashCode()}/${orderSel}"
    }

    private fun openOrdersActor(): Actor {
        // One time value is used for every order's waiting check in this build.
        val t = now()
        val win = win(I18n["orders"], 1000f, 640f)
        val panel = win.second

        val grid = Table()
        // Three order cards per row.
        farm.orders.forEachIndexed { i, o ->
            // The selected order uses the highlighted card.
            val card = ui.card(if (i == orderSel) "card_sel" else "card")
            // A waiting order shows a balloon with its countdown.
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
                    // The check marks an order that can be filled right now.
                    if (farm.canFill(o)) add(ui.icon("ui_check", 30f))
                        .size(30f).expand().bottom().right()
                }
                val avatar = Table()
                avatar.add(ui.stack(face, check)).size(66f)
                // A bonus order shows its bonus item on a star beside the face.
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
                    farm.orderCoins(o, t), size = 22f))
            }
            // Selection only changes orderSel, part of the key.
            ui.press(card) { openOrdersSelect(i) }
            grid.add(card).size(136f, 150f).pad(5f)
            if (i % 3 == 2) grid.row()
        }
        grid.top()
        val scroll = ScrollPane(grid)
        scroll.setScrollingDisabled(true, false)
        panel.add(scroll).width(460f).expandY().fillY().top()

        // The selection is clamped to the last order; with no orders, size − 1 is −1 and getOrNull
        // returns null, so the side panel stays empty.
        val o = farm.orders.getOrNull(orderSel.coerceAtMost(farm.orders.size - 1))
        val side = Table().apply { background = ui.np("card"); pad(14f) }
        // A ready order shows its items, reward and actions; a waiting one shows the balloon and
        // skip buttons.
        if (o != null && o.readyAt <= t) {
            val items = Table()
            // Two item cells per row.
            o.items.entries.forEachIndexed { idx, (id, need) ->
                val have = farm.count(id)
                val cell = Table()
                cell.add(ui.itemIcon(id, 80f)).size(80f).row()
                cell.add(ui.text("$have/$need", a.fontBig,
                    Color.valueOf(if (have >= need) "3f9e3a" else "d8352a"))).row()
                if (have < need) {
                    // Missing: shortcuts to the maker and the market.
                    val row = Table()
                    // The arrow appears only when some building can make the item now.
                    if (farm.makerOf(id, t) != null) {
                        val arrow = ui.icon("ui_arrow", 26f)
                            .apply { setOrigin(13f, 13f); rotation = 90f }
                        val go = ui.button("btn_green", arrow, null,
                            onClick = { openAcquirePrompt(id) })
                        go.pad(2f, 8f, 8f, 8f)
                        row.add(go).size(52f, 44f).padRight(4f)
                    }
                    // The find-in-market button only while the market is open.
                    if (farm.market.open()) {
                        val find = ui.button("btn_blue", ui.icon("ui_market", 30f),
                            I18n["mk.find_btn"], a.fontSmall, onClick = {
                                findInMarket(id)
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
            // The side panel's coin reward, read without a time value.
            reward.add(ui.priceDark("coin",
                farm.orderCoins(o),
                size = 36f)).padRight(20f)
            reward.add(ui.priceDark("xp", o.xp, size = 36f))
            o.bonus?.let {
                reward.add(ui.priceDark(it, 1, size = 40f))
                    .padLeft(20f)
            }
            if (o.bonus != null)
                side.add(ui.text(I18n["bonus_order"], a.fontBodySmall,
                    Color.valueOf("c77800"))).padBottom(4f).row()
            side.add(reward).padBottom(10f).row()
            val actions = Table()
            // Discarding has no confirmation.
            actions.add(ui.press(ui.icon("ui_trash", 72f)) { discardOrder(o) })
                .size(72f).padRight(16f)
            // Missing items that have a recipe.
            val makeable = o.items.filter { (id, need) ->
                farm.count(id) < need && Content.recipeOf[id] != null
            }
            // Instant finish: pay the missing goods in cash.
            val need = farm.missingCash(o.items)
            // A positive missing-cash amount means at least one item is short, so the instant
            // finish is offered.
            if (need > 0) {
                val go = ui.button("btn_blue", null, I18n["finish_now"], a.font,
                    onClick = { openOrdersFillExpress(o) })
                go.add(ui.price("cash", need, a.fontSmall,
                    farm.cash >= need, 24f)).padLeft(6f)
                val buys = Table()
                buys.add(go).height(54f)
                // Goods via video, only where the order qualifies.
                if (farm.goodsByAd(o.items)) {
                    // The ad button's label uses the order's key as a format and the order's items
                    // as its argument.
                    buys.add(adGoodsButton("order_goods",
                        { openOrdersItems(o) },
                        farm.orderKey(o)) { fillOrderByAd(o) }).height(54f)
                        .padLeft(8f)
                }
                side.add(buys).padBottom(6f).row()
            }
            // Video reward once the order can be filled.
            if (farm.canFill(o)) {
                adOffered("order_double")
                side.add(ui.video(54f,
                    ui.gives("coin", farm.orderAdCoins(o, t),
                        a.fontSmall)) { watchOrderDouble(o) })
                    .height(54f).padBottom(6f).row()
            }
            // The make-missing button appears only when some short item has a recipe, and then the
            // send button narrows to 150.
            if (makeable.isNotEmpty()) actions.add(ui.button(
                "btn_orange", ui.icon("ui_clock", 30f), I18n["make_missing"], a.font,
                onClick = { queueOrder(o) })).height(70f).padRight(12f)
            // Send is grey when the order can't be filled but still calls fillOrderAction, where
            // the farm decides.
            actions.add(ui.button(
                if (farm.canFill(o)) "btn_green" else "btn_grey",
                null, I18n["send"], a.fontBig,
                onClick = { fillOrderAction(o) }))
                .height(70f).width(if (makeable.isNotEmpty()) 150f else 200f)
            side.add(actions)
        } else if (o != null) {
            // Waiting order in the side panel: balloon, countdown, cash skip and video skip.
            side.add(ui.icon("ui_balloon", 150f)).size(150f).row()
            side.add(ui.live(a.fontBig, DARK,
                { openOrdersTimeLeft(o) })).row()
            // Skip the wait with cash or a video.
            val skip = ui.button("btn_green", ui.itemIcon("cash", 30f), null,
                onClick = { openOrdersSkip(o) })
            skip.add(ui.live(a.font) { finishCostLabel(o) })
                .padLeft(4f)
            side.add(skip).width(340f).height(62f).padTop(10f).row()
            // The position is looked up when the video goal fires; openOrdersSkipFree
            // does nothing if the order is no longer in the list.
            side.add(adSkipButton("order_wait",
                { orderTimeLeft(o) }) { openOrdersSkipFree(farm.orders.indexOf(o)) }).width(340f)
                .height(62f).padTop(8f)
        }
        // The side panel fills the space to the right of the order grid.
        panel.add(side).expand().fill().padLeft(16f)
        return win.first
    }

    private fun openOrdersTimeLeft(o: Order): String =
        formatTimeLeft(o.readyAt, I18n)

    /**
     * Only the index changes; the key picks it up.
     */
    private fun openOrdersSelect(i: Int) {
        orderSel = i
    }

    private fun openOrdersFillFree(o: Order) {
        farm.orders.remove(o)
        farm.refillOrders(now())
        rebuild()
    }

    private fun openOrdersSkip(o: Order) {
        // A failed cash skip opens the need-cash prompt with the current skip price instead of the
        // failure reason.
        when (farm.finishOrderWait(o, now())) {
            is Result.Ok -> rebuild()
            is Result.Fail -> hud.needCash(Content.skipCash(o.readyAt - now()))
        }
    }

    private fun openOrdersSkipFree(pos: Int) {
        // indexOf gives −1 when the order is gone, and getOrNull then skips the skip.
        farm.orders.getOrNull(pos)?.let { adSkipOrder(pos) }
    }

    private fun openOrdersFill(o: Order) {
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
        when (val r = farm.fillWithAdBonus(o, now())) {
            is Result.Ok -> {
                // A new order may take that slot: keep the selection in range.
                if (orderSel >= farm.orders.size)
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
        when (farm.queueFor(o.items, now())) {
            0 -> Unit
            else -> { rebuild(); Sfx.pop() }
        }
    }

    /**
     * Missing item was tapped: items that can never be obtained say so,
     * otherwise offer acquire-or-use.
     */
    private fun openAcquirePrompt(item: String) {
        val info = acquireInfo(item)
        // An item with no source gets a message and no further prompt.
        if (info == AcquireInfo.UNOBTAINABLE) {
            hud.show(I18n["cant_obtain_title"], I18n["cant_obtain_msg"])
            return
        }
        // Yes leads to the acquire-or-use choice.
        hud.confirm(
            value = { info.name },
            yes = { openAcquirePrompt2(item) },
        )
    }

    /** After the acquire-or-use tap: acquire = make it or market it. */
    private fun openAcquirePrompt2(item: String) {
        // Two large buttons; each closes this screen before opening its follow-up.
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
                close(); openAcquireBuy(item)
            }
        ).size(360f, 260f).center()
        row.add(
            ui.button("btn_green", optUse, null) {
                close(); openAcquireUse(item)
            }
        ).size(360f, 260f).padLeft(24f)
        panel.add(row)
        // Back returns to the orders screen.
        show("buy_item", { item }, onBack = { openOrders() }) { win.first }
    }

    /** Acquire-only: the player has no source, so show how it is obtained. */
    private fun openAcquireBuy(item: String) {
        val info = acquireInfo(item)
        // Both the title and the text are i18n keys taken from the item's AcquireInfo.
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
            // Tools lead to the tool shelf, crafted items to their recipe, anything else to the
            // market.
            Content.isTool(item) -> PanelId.TOOLS to "tool/$item"
            Content.recipeOf.containsKey(item) -> PanelId.MATERIALS to item
            else -> PanelId.MARKET to item
        }
        val opt = Table().apply { background = ui.np("viole") }
        opt.add(ui.itemIcon(item, 64f)).row()
        opt.add(ui.text(I18n[item], a.fontSmall, DARK))
        row.add(ui.button("btn_green", opt, null) {
            close()
            // The market is told which item to find before its panel opens.
            if (target.first == PanelId.MARKET) MarketUi.find = item
            hud.openTarget = target.second
            // The target panel opens through the HUD with the target string in openTarget.
            hud.panelToggle(target.first)
        }).size(360f, 260f)
        panel.add(row)
        // Keyed by the item, with back to the orders.
        show("buy_item", { item }, onBack = { openOrders() }) { win.first }
    }

    /**
     * Items passed as the format argument of the goods-video label.
     */
    private fun openOrdersItems(o: Order) = o.items



    private fun fillOrderByAd(order: Order): Result {
        // Coins and xp are shown only when the farm accepted the video fill.
        val result = farm.fillByAd(order, now())
        if (result is Result.Ok) {
            hud.rewardFromCenter(emptyMap(), farm.orderCoins(order), order.xp)
            g.view.sendBalloon()
            Sfx.balloon()
        }
        return result
    }

    private fun watchOrderDouble(order: Order) {
        // The doubled reward is paid only after the video completed.
        watchAd("order_double") { fillOrderWithAdBonus(order) }
    }

    private fun fillOrderWithAdBonus(order: Order) {
        // The bonus is read before filling, since filling removes the order.
        val coins = farm.orderAdCoins(order, now())
        // The coins were read first; filling removes the order.
        val r = farm.fillWithAdBonus(order, now())
        if (r is Result.Ok) {
            hud.rewardFromCenter(emptyMap(), coins, order.xp)
            g.view.sendBalloon()
            Sfx.balloon()
            g.tutorial.event("sent")
        } else hud.fail(r)
    }

    private fun queueOrder(order: Order) {
        // queueFor returns how many jobs it queued; zero shows the need-inputs hint.
        val queued = farm.queueFor(order.items, now())
        if (queued > 0) {
            Sfx.pop()
            hud.toast(I18n.f("queued", queued))
        } else {
            hud.need("inputs")
        }
    }

    private fun fillOrderAction(order: Order) {
        // Success pays the order's coins and xp, sends the balloon and reports "sent" to the
        // tutorial.
        val result = farm.fill(order, now())
        if (result is Result.Ok) {
            hud.rewardFromCenter(emptyMap(), farm.orderCoins(order), order.xp)
            g.view.sendBalloon()
            Sfx.balloon()
            g.tutorial.event("sent")
        } else {
            hud.fail(result)
        }
    }

    private fun orderReadyText(order: Order): String {
        return I18n.time(order.readyAt - now())
    }

    private fun finishOrderAction(order: Order) {
        val result = farm.finishOrderWait(order, now())
        if (result is Result.Fail) {
            hud.fail(result)
        } else {
            Sfx.pop()
        }
    }

    private fun finishCostLabel(order: Order): String {
        // Cash price of ending the wait now, from the time left.
        return I18n.get("finish") + " " + Content.skipCash(order.readyAt - now())
    }

    private fun orderTimeLeft(order: Order): Long {
        // Milliseconds until the order's balloon returns.
        return order.readyAt - now()
    }

    private fun goTo(target: String) {
        hud.goTo(target)
    }

    private fun adSkipOrder(index: Int): Result {
        // Ad skip for the order at this index.
        return farm.adSkip("order", null, now(), index)
    }

    private fun findInMarket(item: String) {
        // Back from the market returns to the orders.
        openMarket("find", item) { openOrders() }
    }

    private fun showSource(item: String) {
        hud.toast(I18n.item(item) + " \u00b7 " + sourceText(item))
    }

    private fun discardOrder(order: Order) {
        // No rebuild here; the orders key changes when the order leaves the list.
        farm.discard(order, now())
    }

    // Changes whenever the plane panel has to be rebuilt.
    private fun planeKey(): String {
        // The plane order's id (or "null") and the stock hash.
        return farm.planeOrder?.id.toString() + "/" + farm.stock.hashCode()
    }

    private fun planePage(): Actor {
        now()
        val win = win(I18n.get("plane"), 760f, 460f)
        val root = win.first
        val body = win.second
        val o = farm.planeOrder
        // No plane order means the plane is away: picture and countdown.
        if (o == null) {
            body.add(ui.icon("seaplane_fly", 200f)).size(240f, 160f).row()
            body.add(ui.text(I18n.get("plane_away"), a.fontBig)).row()
            body.add(ui.live(a.fontBig, DARK) { planeBackText() })
            return root
        }
        val content = Table()
        // One cell per item with have/need.
        for ((id, n) in o.items) {
            val has = farm.count(id)
            content.add(Table().apply {
                add(ui.itemIcon(id, 90f)).size(90f).row()
                add(ui.text("$has/$n", a.fontBig, Color.valueOf(if (has >= n) "3f9e3a" else "d8352a")))
            }).pad(12f)
        }
        body.add(content).row()
        body.add(Table().apply {
            add(ui.priceDark("coin", o.coins, size = 36f)).padRight(16f)
            // The cash reward is the fixed Farm.PLANE_CASH for every order.
            add(ui.priceDark("cash", Farm.PLANE_CASH, size = 36f)).padRight(16f)
            add(ui.priceDark("xp", o.xp, size = 36f))
        }).row()
        // The send button is grey when unfillable but still calls fillPlaneAction.
        body.add(ui.button(if (farm.canFill(o)) "btn_green" else "btn_grey", null, I18n.get("send"), a.fontBig, { fillPlaneAction(o) })).height(70f).width(220f).padTop(10f)
        return root
    }

    private fun planeBackText(): String {
        // Time left until the plane returns.
        return I18n.time(farm.planeBackAt - now())
    }

    private fun fillPlaneAction(o: Order) {
        val result = farm.fillPlane(now())
        if (result is Result.Ok) {
            // The relic, if any, is read after the fill, which sets it.
            val lastRelic = farm.lastRelic
            // The coins and xp come from the order the panel was built with. The fixed Farm.PLANE_CASH cash
            // matches the cash price shown on the panel.
            hud.rewardFromCenter(if (lastRelic != null) mapOf(lastRelic to 1) else emptyMap(), o.coins, o.xp, Farm.PLANE_CASH)
        } else {
            hud.fail(result)
        }
    }

    // Changes whenever any of the quest book pages has to be rebuilt.
    private fun questsKey(): String {
        // Tab, quest progress, story, stats, stickers, isles and green missions: a change on any
        // page redraws the book.
        return questTab + "/" + farm.quests.map { it.id * 100 + farm.questProgress(it) } + "/" + farm.story.chapter + "/" + farm.story.achieved.hashCode() + "/" + farm.stats.hashCode() + "/" + stickerPage + "/" + farm.stickers.have.size + "/" + farm.stickers.stars + "/" + farm.stickers.claimed.size + "/" + isleTab + "/" + farm.isles.map { it.owned.toString() + it.chapter } + "/" + farm.green.stars + "/" + farm.green.ranksClaimed + "/" + farm.green.missions.map { it.done }
    }

    private fun questsPage(): Actor {
        val t = now()
        // Quests are refreshed before the key-relevant state is drawn.
        farm.refreshQuests(t)
        val title = I18n.get("quests")
        // The stickers and isle tabs need taller windows.
        val h = when (questTab) {
            "stickers" -> 640f
            "isle" -> 660f
            else -> 580f
        }
        val win = win(title, 1000f, h)
        val root = win.first
        val body = win.second
        body.top()
        val tabsBar = Table()
        val isleOwned = bookIsles().isNotEmpty()
        // An "isle" selection with no owned isle falls back to tasks.
        if (questTab == "isle" && !isleOwned) questTab = "tasks"
        // The isle tab exists only when an isle is owned.
        val tabList = listOf("tasks", "story", "achievements", "stickers") + if (isleOwned) listOf("isle") else emptyList()
        for (tab in tabList) {
            val tabTable = Table()
            var tabButton: Actor = tabTable
            tabTable.setBackground(ui.np(if (tab == questTab) "tab_sel" else "tab"))
            tabTable.add(ui.label(I18n.get("qt.$tab"), a.font, if (tab == questTab) DARK else Color.WHITE)).pad(0f, 20f, 4f, 20f)
            // Each tab's badge condition; tasks has none.
            val badge = when (tab) {
                "achievements" -> Story.ACHIEVEMENTS.any { farm.story.claimable(it) }
                "isle" -> farm.isles.any { it.pending(t) > 0 }
                "story" -> farm.story.ready(t)
                "stickers" -> farm.stickers.anyClaimable()
                else -> false
            }
            if (badge) {
                // The tab is packed before wrapping, so the badge gets its measured size.
                tabTable.pack()
                tabButton = ui.badge(tabButton) { true }
            }
            // Selecting a tab only changes questTab, which is in the key.
            ui.press(tabButton) { questTab = tab }
            tabsBar.add(tabButton).height(54f).padRight(6f)
        }
        body.add(tabsBar).left().colspan(2).row()
        // Every tab other than tasks draws its own page and returns; tasks falls through.
        when (questTab) {
            "achievements" -> {
                achievementsPage(body)
                return root
            }
            "isle" -> {
                islePage(body, t)
                return root
            }
            "story" -> {
                storyPage(body, t)
                return root
            }
            "stickers" -> {
                stickersPage(body, t)
                return root
            }
        }
        body.add(ui.icon("face_rosa", 240f)).size(240f).bottom().padRight(10f)
        val bubble = Table()
        bubble.add(ui.text(I18n.get("rosa.hello"), a.fontBodySmall, DARK, 620f)).width(620f).padBottom(8f).row()
        val goals = farm.quests
        for (q in goals) {
            val card = ui.card()
            card.pad(8f)
            // Each quest kind picks an icon and a description; any unknown kind reads as
            // harvesting.
            val (iconName, desc) = when (q.kind) {
                "make" -> "icon_${q.target}" to I18n.f("q.make", q.need, I18n.item(q.target))
                "sent" -> "ui_balloon" to I18n.f("q.sent", q.need)
                "build" -> q.target to I18n.f("q.build", I18n.building(q.target))
                else -> "icon_wheat" to I18n.f("q.harvest", q.need)
            }
            card.add(ui.icon(iconName, 64f)).size(70f, 64f)
            val info = Table()
            info.add(ui.text(desc)).left().row()
            val done = farm.questProgress(q)
            info.add(ui.stack(
                Bar(a.patch("bar_bg"), a.patch("bar_green")) { questRatio(done, q) },
                ui.label("$done/${q.need}", a.fontSmall)
            )).size(240f, 26f).left()
            card.add(info).expandX().left().padLeft(8f)
            val reward = Table()
            if (q.coins > 0) reward.add(ui.priceDark("coin", q.coins, size = 28f)).padRight(8f)
            if (q.cash > 0) reward.add(ui.priceDark("cash", q.cash, size = 28f))
            card.add(reward).padRight(8f)
            // The claim button is grey until done reaches need but still calls claimQuestAction.
            card.add(ui.button(if (done >= q.need) "btn_green" else "btn_grey", null, I18n.get("claim"), a.font, { claimQuestAction(q) })).height(56f)
            bubble.add(card).width(640f).height(96f).pad(4f).row()
        }
        body.add(bubble).expand().top()
        return root
    }

    private fun questRatio(done: Int, q: Quest): Float {
        // Done over need, e.g. 3 of 4 gives 0.75.
        return done.toFloat() / q.need
    }

    private fun claimQuestAction(q: Quest) {
        val result = farm.claimQuest(q, now())
        if (result is Result.Ok) {
            Sfx.quest()
            // The xp shown is level × 3 + 10 read after the claim: level 5 shows 25.
            hud.rewardFromCenter(emptyMap(), q.coins, farm.level * 3 + 10, q.cash)
        } else {
            hud.fail(result)
        }
    }

    // Changes whenever the science panel has to be rebuilt.
    private fun scienceKey(): String {
        // Coins, stock and the sum of research levels.
        return farm.coins.toString() + "/" + farm.stock.hashCode() + "/" + farm.research.values.sum()
    }


    // ---- Science ----
    private fun scienceWindow(): Actor {
        val window = win(I18n.get("science"), 980f, 540f)
        window.second.add(ui.text(I18n.get("science_info"), a.fontBodySmall)).row()
        // One row per research id, in the order of Content.research.
        for (id in Content.research.keys) {
            val row = ui.card().apply {
                this.add(
                    ui.icon(RESEARCH_ICON.getValue(id), 80f),
                ).size(90f)
                val info = Table().apply {
                    this.add(ui.text(I18n.get("research.$id"), a.fontBig)).left().row()
                    this.add(
                        ui.text(I18n.f("research.$id.d", Math.round(farm.researchEffect(id) * 100)), a.fontBodySmall),
                    ).left().row()
                    this.add(stars(farm.researchLevel(id))).left()
                }
                this.add(info).expandX().left().padLeft(10f)
                val cost = farm.researchCost(id)
                // A null cost means the research is at its maximum.
                if (cost == null) {
                    this.add(ui.text(I18n.get("fail.max"), a.fontBig)).padRight(20f)
                } else {
                    val researchCoins = farm.researchCoins(cost)
                    this.add(costRow(researchCoins, cost.bars)).padRight(10f)
                    // The button is green only with enough coins and every item; doResearch still
                    // decides when tapped.
                    val ok = farm.coins >= researchCoins && cost.bars.all { (r, n) -> farm.count(r) >= n }
                    this.add(
                        ui.button(
                            if (ok) "btn_green" else "btn_grey",
                            null,
                            I18n.get("research"),
                            a.font,
                        ) { research(id) },
                    ).height(60f).width(190f).padRight(10f)
                }
            }
            window.second.add(row).width(900f).height(130f).pad(4f).row()
        }
        return window.first
    }

    private fun research(id: String) {
        // Failures show through the HUD; success plays the done sound.
        val result = farm.doResearch(id, now())
        if (result is Result.Fail) {
            hud.fail(result)
        } else {
            Sfx.done()
        }
    }

    // ---- Settings ----
    // Joins the current state of all settings into one string.
    private fun settingsKey(): String {
        val prefs = g.prefs
        val notifyOn = prefs.getBoolean("notify", true)
        val lowPower = g.lowPower
        val cloud = Cloud
        // Sound, music, language, notifications, low power and cloud state.
        return "${Sfx.on}/${Music.on}/${I18n.lang}/$notifyOn/$lowPower/${cloud.online}/${cloud.google}"
    }

    private fun settingsWindow(): Actor {
        val root = Table().apply {
            val i18n = I18n
            val notificationsOn = g.prefs.getBoolean("notify", true)
            // Two toggle rows per line, four columns, so the other rows use colspan 4.
            this.settingsToggleRow(i18n.get("sound"), Sfx.on) { toggleSound() }
            this.settingsToggleRow(i18n.get("music"), Music.on) { toggleMusic() }
            row().padTop(10f)
            this.settingsToggleRow(i18n.get("notifications"), notificationsOn) { toggleNotify() }
            this.settingsToggleRow(i18n.get("low_power"), g.lowPower) { toggleLowPower() }
            row().padTop(10f)
            // The battery warning shows only on platforms with strict battery rules and with
            // notifications on.
            if (Host.platform.strictBattery && notificationsOn) {
                val warning = Table().apply {
                    this.add(
                        ui.multiline(i18n.get("notify.battery"), a.fontBodySmall, DARK, 500f),
                    ).width(500f).padRight(12f)
                    this.add(
                        ui.button("btn_blue", null, i18n.get("notify.open"), a.font) { Host.platform.openAppSettings() }.apply {
                            this.pad(2f, 14f, 8f, 14f)
                        },
                    ).height(58f)
                }
                this.add(warning).colspan(4).padBottom(6f).row()
            }
            this.add(ui.button("btn_blue", null, "${i18n.get("language")}: ${i18n.current.own}", a.font) { openLanguages() }).colspan(4).height(58f).row()
            // Privacy options appear only where the platform requires them.
            if (Host.platform.privacyOptionsRequired) {
                this.add(ui.button("btn_blue", null, i18n.get("privacy"), a.font) { Host.platform.showPrivacyOptions {} }).colspan(4).height(58f).padTop(8f).row()
            }
            this.add(cloudRow(500f)).colspan(4).padTop(10f).row()
            // Mail and support buttons side by side.
            val mailBtn = ui.button("btn_blue", ui.icon("ui_mail", 40f), i18n.get("mail"), a.font) { openMail() }
            val supportRow = Table().apply {
                // The mail badge shows while the journal has unseen entries.
                this.add(ui.badge(mailBtn) { mailUnread }).width(mailBtn.prefWidth).height(58f).padRight(12f)
                this.add(ui.button("btn_blue", null, i18n.get("support"), a.font) { openSupport() }).height(58f)
            }
            this.add(supportRow).colspan(4).padTop(8f).row()
            this.add(ui.button("btn_orange", null, i18n.get("rate"), a.font) { Host.platform.rate() }).colspan(4).height(58f).padTop(20f).row()
            // Footer: delete-account button (only with a cloud backend) and the version label.
            val footer = Table().apply {
                // The delete-account button needs the ACCOUNT_DELETION flag and a cloud backend.
                if (ACCOUNT_DELETION && com.zalrezo.Cloud.backend != null) {
                    this.add(
                        ui.button("btn_grey", null, i18n.get("account.delete"), a.font) { openDeleteAccount() }.apply {
                            this.pad(2f, 14f, 8f, 14f)
                        },
                    ).height(52f).left().expandX()
                }
                this.add(ui.text(i18n.f("version", Host.platform.version), a.fontBodySmall)).right().expandX()
            }
            this.add(footer).colspan(4).growX().padTop(20f)
        }
        return winAround(I18n.get("settings"), root)
    }

    private fun toggleSound() {
        Sfx.on = !Sfx.on
        // Each toggle is written and flushed right away.
        g.prefs.putBoolean("sound", Sfx.on)
        g.prefs.flush()
    }

    private fun toggleMusic() {
        Music.on = !Music.on
        g.prefs.putBoolean("music", Music.on)
        g.prefs.flush()
        // Music.update applies the new switch.
        Music.update()
    }

    // Toggles the notification consent. Turning it on asks for the OS permission; turning it off
    // stores the opt-out, stops following news and cancels reminders.
    private fun toggleNotify() {
        // The stored value defaults to on, matching settingsKey and settingsWindow.
        if (!g.prefs.getBoolean("notify", true)) {
            Host.platform.askNotifications { granted -> onNotifyAnswer(granted) }
        } else {
            g.prefs.putBoolean("notify", false)
            g.prefs.flush()
            Host.platform.followNews(false, I18n.lang)
            Host.platform.cancelReminders()
        }
    }

    // Result of the permission request, handled on the render thread.
    private fun onNotifyAnswer(granted: Boolean) {
        // The answer is applied through postRunnable, on the render thread.
        Gdx.app.postRunnable { applyNotify(granted) }
    }

    private fun applyNotify(granted: Boolean) {
        // The stored consent follows the answer, and news following is turned on or off to match.
        g.prefs.putBoolean("notify", granted)
        g.prefs.flush()
        Host.platform.followNews(granted, I18n.lang)
        if (!granted) {
            hud.toast(I18n.get("notify_denied"))
        }
    }

    private fun toggleLowPower() {
        // Flipped, stored and flushed.
        g.lowPower = !g.lowPower
        g.prefs.putBoolean("lowPower", g.lowPower)
        g.prefs.flush()
    }

    // A settings row: a label, then a button that is green when the setting is on and grey when it is off.
    private fun Table.settingsToggleRow(
        label: String,
        on: Boolean,
        action: () -> Unit,
    ) {
        // Label, then the on/off button; the button's colour and text follow the current value.
        this.add(ui.text(label, a.fontBig)).left().padRight(10f)
        this.add(
            ui.button(
                if (on) "btn_green" else "btn_grey",
                null,
                I18n.get(if (on) "on" else "off"),
                a.font,
            ) { action() },
        ).width(130f).height(58f).left().padRight(30f)
    }

    // ---- Short of cash ----
    private fun shortKey(): String {
        // Cash and the number of bought items in one line.
        return "${farm.cash}/${farm.bought.size}"
    }

    private fun shortWindow(
        cost: Int,
        pack: Pack,
    ): Actor {
        val window = win(I18n.get("fail.cash"), 640f, 540f)
        val content = window.second
        // Cash still missing for the cost: a cost of 120 with 50 cash gives 70.
        val need = cost - farm.cash
        if (need <= 0) { // cash now covers the cost
            content.add(ui.icon("ui_check", 120f)).size(120f).row()
            content.add(ui.label(I18n.get("purchased"), a.fontBig, DARK)).padTop(10f).row()
            content.add(
                ui.button("btn_green", null, I18n.get("continue"), a.fontBig) { close() },
            ).size(240f, 70f).padTop(20f)
            return window.first
        }
        val label = ui.multiline(I18n.f("short_cash", need), a.fontBody, DARK, 560f)
        label.setAlignment(Align.center)
        content.add(label).width(560f).row()

        val card = ui.card("card_sel").apply {
            this.pad(10f)
            // Cash icon; when the pack's bonus is at least 5%, a "+N%" burst sits top-right of the icon,
            // on a wrapper wide enough to hold it.
            val icon = Group().apply {
                this.setSize(180f, 100f)
                // The icon is offset 40 within a 180-wide wrapper, leaving room for the burst.
                val tex = ui.itemIcon("cash_t${Store.tier(pack)}", 100f).apply { this.setPosition(40f, 0f) }
                this.addActor(tex)
                val pct = Store.bonus(pack).takeIf { it >= 5 }
                if (pct != null) {
                    val burst = bonusBurst("+${pct}%", I18n.get("shop.more"), 80f).apply { this.setPosition(124f, 40f) }
                    this.addActor(burst)
                }
            }
            this.add(icon).size(180f, 100f).row()
            this.add(ui.priceDark("cash", pack.cash, size = 36f)).row()
            // The price label is live; the purchase goes through buy.
            val buy = ui.button("btn_green", null, null, a.fontBig) { buy(pack.id) }.apply {
                this.add(ui.live(a.fontBig) { Store.price(pack.id) })
            }
            this.add(buy).size(220f, 66f).padTop(6f)
        }
        content.add(card).size(280f, 260f).padTop(10f).row()
        content.add(
            ui.button("btn_grey", null, I18n.get("more_packs"), a.font) { openCashShop() },
        ).size(240f, 60f).padTop(10f)
        return window.first
    }

    // ---- Support ----
    private fun supportKey(): String = com.zalrezo.Cloud.uid ?: "-"

    /**
     * Back from support returns to settings.
     */
    private fun backToSettings() {
        openSettings()
    }

    private fun supportWindow(): Actor {
        val table = Table()
        // The same lines are shown, copied and e-mailed.
        val s = supportLines()
        table.add(ui.multiline(I18n.get("support.text"), a.fontBodySmall, DARK, 560f))
            .width(560f).colspan(2).padBottom(14f).row()
        table.add(ui.multiline(s, a.fontBodySmall, DARK, 560f))
            .width(560f).colspan(2).padBottom(16f).row()
        table.add(ui.button("btn_blue", null, I18n.get("support.copy"), a.font) { copySupport(s) })
            .width(270f).height(58f).padRight(10f)
        table.add(ui.button("btn_green", null, I18n.get("support.send"), a.font) { emailSupport(s) })
            .width(270f).height(58f).row()
        return winAround(I18n.get("support"), table)
    }

    private fun copySupport(s: String) {
        // Clipboard errors are swallowed; the toast shows either way.
        runCatching { Gdx.app.clipboard.contents = s }
        hud.toast(I18n.get("support.copied"))
    }

    /**
     * The support lines follow two blank lines in the mail body.
     */
    private fun emailSupport(s: String) = Host.platform.email(Remote.supportEmail, I18n.get("support.subject"), "\n\n$s") {}


    private fun showClearing() {
        // Nothing happens when the clearing plot has no map entry.
        val exp = WorldMap.plots.getOrNull(farm.expandingPlot) ?: return
        Sfx.error()
        Track.blocked("expanding", 0, farm.level)
        // The view focuses the plot's centre, then the expand screen opens with payerOk so its
        // header text shows.
        g.view.focus(exp.sx + 0.5f, exp.sy + 0.5f)
        openExpand(exp, true)
    }

    private fun stars(got: Int, size: Float = 28f) = Table().apply {
        // One star per tier up to Content.maxTier, dimmed above got: got 2 with three tiers dims
        // the third.
        for (t in 1..Content.maxTier)
            add(ui.icon("ui_star", size)).size(size).apply {
                if (t > got) actor.color.set(0.3f, 0.3f, 0.3f, 0.6f)
            }
    }

    private fun storyPage(table: Table, now: Long) {
        val story = farm.story
        val ch = story.current()
        // No current chapter means the story is over.
        if (ch == null) {
            table.add(ui.icon("face_rosa", 240f)).size(240f).padRight(10f)
            table.add(ui.text(I18n.get("story.end"), a.fontBig, DARK, 600f)).width(600f)
            return
        }
        // Chapters are shown one-based.
        val n = story.chapter + 1
        table.add(ui.icon("face_${ch.who}", 240f)).size(240f).bottom().padRight(10f)
        table.add(Table().apply {
            top()
            add(ui.text(I18n.f("story.chapter", n, Story.CHAPTERS.size), a.fontBodySmall, Color.valueOf("8a6a4a"))).left().row()
            add(ui.text(I18n.get("story.$n.t"), a.fontBig)).left().row()
            add(ui.text(I18n.get("story.$n.b"), a.fontBody, DARK, 620f).apply {
                setAlignment(Align.left)
            }).width(620f).left().padTop(6f).row()
            add(ui.card().apply {
                pad(10f)
                // Special targets have their own text; others use the kind's text, naming a
                // building for "restored" and "built".
                val goal = when (ch.target) {
                    "crates" -> I18n.f("plan.crates", ch.need)
                    "helped" -> I18n.f("plan.help", ch.need)
                    "sent" -> I18n.f("ach.orders", ch.need)
                    "fish" -> I18n.f("ach.fish", ch.need)
                    "market_sold" -> I18n.f("plan.market", ch.need)
                    else -> I18n.f("story.goal.${ch.kind}", ch.need, if (ch.kind == "restored" || ch.kind == "built") I18n.building(ch.target) else "")
                }
                add(ui.text(goal, a.fontBody)).left().expandX()
                // Progress against the chapter's need, shown as a bar and a formatted count.
                val p = story.progress(ch, now)
                add(ui.stack(
                    Bar(a.patch("bar_bg"), a.patch("bar_green")) { p.toFloat() / ch.need },
                    ui.label("${Ui.fmt(p)}/${Ui.fmt(ch.need)}", a.fontSmall))).size(220f, 28f)
            }).width(640f).padTop(10f).row()
            add(Table().apply {
                add(ui.text(I18n.get("reward"), a.fontBodySmall)).padRight(8f)
                add(ui.priceDark("coin", ch.coins, size = 30f)).padRight(10f)
                add(ui.priceDark("cash", ch.cash, size = 30f)).padRight(10f)
                // A chapter with a decor reward shows its sprite.
                ch.decor?.let { add(ui.icon(Content.building(it).sprite, 50f)).size(56f, 48f) }
            }).left().padTop(8f).row()
            add(ui.button(if (story.ready(now)) "btn_green" else "btn_grey",
                null, I18n.get("claim"), a.fontBig) {
                val won = story.claim(this@Panels.now())
                // A null claim means the chapter is not done.
                if (won == null) {
                    Ui.failHud(hud, "waiting")
                    return@button
                }
                // The xp shown is chapter × 25 + 50, read after the claim advanced the chapter.
                hud.rewardFromCenter(emptyMap(), won.coins, story.chapter * 25 + 50, won.cash)
                close()
                // The chapter's closing line is spoken, then the rating hook gets a "chapter"
                // moment.
                hud.say(won.who, I18n.get("story.$n.end")) { g.rating.moment("chapter", farm) }
            }).height(66f).width(240f).padTop(10f)
        }).expand().top().left()
    }

    /**
     * Player id, town name, level, app version and phone, one per line.
     */
    private fun supportLines() = listOf("id: ${Cloud.uid ?: "-"}", "town: ${farm.friends.name}", "level: ${farm.level}",
        "app: ${Host.platform.version}", "phone: ${Host.platform.phoneName}").joinToString("\n")

    // video button that gives goods
    internal fun adGoodsButton(placement: String, items: () -> Any, key: String, font: BitmapFont = a.font, act: () -> Unit): Table {
        // The offer is logged before the button is made.
        adOffered(placement)
        // The label formats the key with the items lambda's value.
        return ui.video(54f, ui.gives(I18n.get("gives.goods"), a.fontSmall), { I18n.f(key, items()) }) { watchAd(placement, act) }
    }

    internal fun adOffered(placement: String) {
        // Each placement is logged once, with the level and whether a video is ready.
        if (offered.add(placement)) Track.ev("ad_offer_shown", "placement" to placement, "level" to farm.level, "ready" to if (Host.platform.adReady) 1 else 0)
    }

    // video button that shortens a running countdown
    internal fun adSkipButton(placement: String, left: () -> Long, font: BitmapFont = a.font, act: () -> Unit): Table {
        adOffered(placement)
        // The small font gives a 46-tall button with only the text lambda; other fonts get a
        // 62-tall button with a live left-aligned label.
        val small = font == a.fontSmall
        if (small) return ui.video(46f, text = { adSkipText(left()) }) { watchAd(placement, act) }
        val label = ui.live(font) { adSkipText(left()) }
        label.setAlignment(Align.left)
        return ui.video(62f, label, { adSkipText(left()) }) { watchAd(placement, act) }
    }

    internal fun adSkipText(left: Long): String {
        // One video or fewer left means the next video finishes.
        if (farm.videosToFinish(left) <= 1) return I18n.get("ad_finish")
        return I18n.f("ad_skip", max(1L, farm.adCut(left) / 60_000L).toInt())   // minutes the next video cuts
    }

    internal fun adToolButton(tool: String, font: BitmapFont): Table {
        adOffered("tool")
        // The text names the tool; the tool arrives only after the video completed.
        return ui.video(50f, text = { ui.tool(tool) }) { watchTool(tool) }
    }

    // rewarded-video result: handled on the render thread
    private fun onAdResult(placement: String, reward: () -> Unit, completed: Boolean) {
        // The result is applied on the render thread.
        Gdx.app.postRunnable { applyAdResult(completed, placement, reward) }
    }

    private fun applyAdResult(completed: Boolean, placement: String, reward: () -> Unit) {
        // The pending flag clears and the quiet window starts, whatever the outcome.
        adPending = false
        adQuietUntil = Clock.now() + AD_QUIET_MS
        val shown = Host.platform.lastRewardedShown
        if (completed) {
            // Completed videos count in the farm's stats and the session before the event is
            // logged.
            farm.bump("videos")
            Track.session.videos += 1
            Track.videos(farm)
        }
        // Completed logs ad_rewarded; shown but not completed logs ad_skipped; not shown logs
        // ad_unavailable.
        Track.ev(if (completed) "ad_rewarded" else if (shown) "ad_skipped" else "ad_unavailable",
            "placement" to placement, "level" to farm.level, "videos" to (farm.stats["videos"] ?: 0))
        if (completed) {
            // The reward runs only for a completed video; every other outcome shows a toast.
            reward.invoke()
            return
        }
        hud.toast(I18n.get(if (shown) "ad_skipped" else "no_ad"))
    }

    // yes/no confirmation panel
    fun ask(title: String, text: String, yes: String, no: String, onNo: () -> Unit = {}, onYes: () -> Unit) {
        // The title is the screen key, and yesNo reads it back as its window title.
        show("ask", { title }) { yesNo(text, yes, no, onYes, onNo) }
    }

    fun back() {
        val to = parent
        // Runs the back target, else closes.
        if (to != null) to()
        else close()
    }

    // a tilted, pulsing starburst badge
    internal fun bonusBurst(big: String, sub: String?, size: Float): Group {
        val badge = Group().apply {
            // Transform is on so the badge can rotate and pulse about its centre.
            setSize(size, size); isTransform = true; setOrigin(Align.center); addActor(ui.icon("ui_burst", size))
        }
        // A large badge without a subtitle uses the title font at 1.25 scale.
        val large = sub == null && size >= 100f
        badge.addActor(Table().apply {
            setSize(size, size)
            add(ui.label(big, if (large) a.fontTitle else a.font).apply {
                bleed = false; if (large) setFontScale(1.25f)
            }).width(size * 0.7f).row()
            if (sub != null) add(ui.label(sub, a.fontSmall).apply { bleed = false; setFontScale(0.8f) }).width(size * 0.74f).padTop(-6f)
        })
        // Tilted by −10 degrees, pulsing to 1.09 and back every 0.55 s.
        badge.rotation = -10f
        badge.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.09f, 1.09f, 0.55f, Interpolation.sine), Actions.scaleTo(1f, 1f, 0.55f, Interpolation.sine))))
        return badge
    }

    // starts an in-app purchase and logs where it was started
    internal fun buy(id: String) {
        // The purchase start is logged with the screen it started from and the cash held.
        Track.ev("iap_start", "item_id" to id, "level" to farm.level, "screen_name" to Track.where, "cash" to farm.cash)
        Track.buying(id, Track.where)
        Host.platform.purchase(id) { ok ->
            Gdx.app.postRunnable {
                // Delivery runs on the render thread; a failed purchase does nothing here.
                if (ok) Host.deliver(id)
            }
        }
    }

    fun close(notify: Boolean = false, instant: Boolean = false) {
        current?.let {
            // An instant close disables touch and fades the old screen out over 0.12 s, so it
            // takes no taps while fading.
            if (instant) {
                it.touchable = Touchable.disabled
                it.addAction(Actions.sequence(Actions.fadeOut(0.12f), Actions.removeActor()))
            } else it.remove()
        }
        // All frame state is reset, so update stops checking keys until show runs again.
        current = null; parent = null; builder = null; name = ""
        hud.modal = false
        // The close is reported as user-initiated unless notify is set.
        Track.closedScreen(!notify)
        val done = onClose; onClose = null
        // With notify true, as show and yesNo use it, onClose is dropped without running.
        if (!notify) done?.invoke()
    }

    // cloud backup status line, with a link button while online and not linked
    internal fun cloudRow(w: Float, font: BitmapFont = a.font): Table = Table().apply {
        // Not linked, offline, linked to an account, or anonymous, in that order.
        val linked = Cloud.backend != null
        val text = if (!linked) I18n.get("backup_info")
            else if (!Cloud.online) I18n.get("cloud.offline")
            else if (Cloud.google != null) I18n.f("cloud.linked", Cloud.google!!)
            else I18n.get("cloud.anon")
        add(ui.text(text, a.fontBodySmall, DARK, w)).width(w).padRight(12f)
        // The link button shows only while online and not linked to an account.
        if (Cloud.online && Cloud.google == null) add(ui.button("btn_blue", null, I18n.get("cloud.link"), font) {
            linkCloud()
        }.apply { pad(2f, 14f, 8f, 14f) }).height(58f)
    }

    // ---- The frame: one screen at a time on the HUD's popup layer ----

    /** Set while a drag feeds the animals, so the panel is not rebuilt under the finger. */
    internal var holdRebuild = false
    /** Set once an offer popup showed this session, so a second one waits. */
    internal var offerPopped = false
    /**
     * Key string the open screen was last built with.
     */
    private var shownKey = ""

    /** Whether a screen is open. */
    val open: Boolean get() = current != null

    /**
     * One clock for every panel timer and comparison.
     */
    fun now(): Long = Clock.now()

    /**
     * Forwards to the HUD's toast.
     */
    fun toast(text: String) = hud.toast(text)

    /**
     * Opens the screen [name]: what [build] gives, centred over a backdrop dimmed by [dim]. The
     * screen is built again whenever [key] changes; [onBack] is where the back key leads, and
     * [onClose] runs when the screen is closed. A [modal] screen holds the map's input.
     */
    fun show(name: String, key: () -> String = { "" }, dim: Float = 0.55f, modal: Boolean = true,
             onBack: (() -> Unit)? = null, onClose: (() -> Unit)? = null, build: () -> Actor) {
        // The previous screen closes with notify, so its onClose does not run.
        close(true)
        val root = Group().apply { setSize(w, h) }
        current = root
        this.name = name; this.key = key; parent = onBack; this.onClose = onClose
        // Each build clears the root first, so every rebuild starts from nothing.
        builder = {
            root.clearChildren()
            if (dim > 0f || modal) root.addActor(Image(hud.white).apply {
                setSize(w, h); color.set(0f, 0f, 0f, dim)
                touchable = if (modal) Touchable.enabled else Touchable.disabled
            })
            val body = build()
            body.setPosition((w - body.width) / 2f, (h - body.height) / 2f)
            root.addActor(body)
        }
        // The key is stored before the first build, so update does not rebuild in the next frame.
        shownKey = key()
        builder?.invoke()
        hud.popupLayer.addActor(root)
        // Modal blocks the map's input through the HUD.
        hud.modal = modal
        Track.screen(name)
        Sfx.open()
    }

    /** Builds the open screen again. */
    fun rebuild() {
        // Closed screens and drags holding the rebuild skip it.
        if (current == null || holdRebuild) return
        // The key is stored again, so update sees no change afterwards.
        shownKey = key?.invoke() ?: ""
        builder?.invoke()
    }

    /** Each frame: the level-up screen once nothing else is open, and a rebuild when the key moved. */
    fun update(dt: Float) {
        // The level-up screen opens only when nothing is open, not visiting, not modal and not
        // placing a building.
        if (current == null) {
            if (farm.pendingLevelUps > 0 && !g.visiting && !hud.modal && g.view.ghostType == null) openLevelUp()
            return
        }
        // Any change in the key string rebuilds the screen.
        if (!holdRebuild && (key?.invoke() ?: "") != shownKey) rebuild()
    }

    /** A window with a title bar; its close button closes the screen. */
    fun win(title: String, width: Float, height: Float): Pair<Group, Table> = ui.window(title, width, height) { close() }

    /** A window sized around [body]. */
    fun winAround(title: String, body: Table): Group {
        // Packed first, so the window fits the body: at least 420 wide, body + 60; height body +
        // 130.
        body.pack()
        val (group, inner) = win(title, max(body.width + 60f, 420f), body.height + 130f)
        inner.add(body)
        return group
    }

    /** The close button of a bottom sheet whose top edge is at [top]. */
    fun sheetClose(top: Float): Actor = ui.closeButton { close() }.apply { setPosition(w - 96f, top - 30f) }

    /**
     * Packs the tabs so their size is known, then places them.
     */
    private fun placeTabs(tabs: Table, x: Float, y: Float) { tabs.pack(); tabs.setPosition(x, y) }

    /** The body of a yes/no question; the title is the one [ask] keys the screen with. */
    private fun yesNo(text: String, yes: String, no: String, onYes: () -> Unit, onNo: () -> Unit): Actor {
        val body = Table()
        body.add(ui.text(text, a.fontBody, DARK, 600f)).width(600f).colspan(2).padBottom(16f).row()
        // Both buttons close with notify before their callback, so the callback may open another
        // screen.
        body.add(ui.button("btn_grey", null, no, a.fontBig) { close(true); onNo() }).size(240f, 70f).padRight(20f)
        body.add(ui.button("btn_green", null, yes, a.fontBig) { close(true); onYes() }).size(240f, 70f)
        // The window title is the key string ask gave.
        return winAround(key?.invoke() ?: "", body)
    }

    /** Plays a rewarded video for [placement]; [reward] runs once it was watched to the end. */
    fun watchAd(placement: String, reward: () -> Unit) {
        // Ignored while a request is pending or in the quiet window after a result.
        if (adPending || Clock.now() < adQuietUntil) return
        adPending = true
        Track.adPlacement = placement
        // The platform reports completion through onAdResult.
        Host.platform.rewarded { completed -> onAdResult(placement, reward, completed) }
    }

    private fun watchGift() = watchAd("gift") {
        // The gift is claimed only after the video completed.
        val r = farm.claimGift(now())
        Sfx.reward()
        hud.rewardFromCenter(emptyMap(), r.coins, 0, r.cash)
    }

    /** One video toward the tool chest or the cash chest; the last one opens it. */
    private fun watchChest(isTool: Boolean) = watchAd(if (isTool) "tool_chest" else "cash_chest") {
        val need = if (isTool) Farm.TOOL_CHEST_VIDEOS else Farm.CASH_CHEST_VIDEOS
        // Example with a need of 3: a count of 2 becomes 3, resets to 0 and pays out; a count of 0
        // becomes 1 and only plays a pop.
        val got = (if (isTool) farm.toolChest else farm.cashChest) + 1
        val full = got >= need
        if (isTool) farm.toolChest = if (full) 0 else got else farm.cashChest = if (full) 0 else got
        if (!full) { Sfx.pop(); return@watchAd }
        Sfx.reward()
        // The tool chest gives one random tool, the cash chest CASH_CHEST_CASH cash.
        if (isTool) farm.randomTool().let { farm.add(it, 1); hud.rewardFromCenter(mapOf(it to 1), 0, 0) }
        else { farm.earnCash(Farm.CASH_CHEST_CASH, "cash_chest"); hud.rewardFromCenter(emptyMap(), 0, 0, Farm.CASH_CHEST_CASH) }
    }

    private fun watchTool(tool: String) = watchAd("tool") {
        // toolByAd returns false when more videos are needed; that plays a pop.
        if (farm.toolByAd(tool)) { Sfx.reward(); hud.rewardFromCenter(mapOf(tool to 1), 0, 0) } else Sfx.pop()
    }

    /**
     * The link result goes to googleResult.
     */
    private fun linkCloud() = Cloud.linkGoogle(farm) { r -> googleResult(r) }

    /**
     * Asking friends needs a connection and at least one friend.
     */
    private fun canAskFriends(): Boolean = Social.online && Social.friends.isNotEmpty()

    /** Asks friends for one [tool]. */
    private fun askToolButton(tool: String): Table =
        ui.button("btn_orange", null, I18n.get("fr.ask"), a.fontSmall) { Social.askItem(farm, tool, 1) { r -> askHelpResult(this, r) } }
            .apply { pad(0f, 6f, 6f, 6f) }

    /** The boat left with every crate filled: its trip reward, then the offer to double it. */
    private fun boatDone() {
        Sfx.horn()
        // Each tool the trip brought counts once, with the trip's coins.
        hud.rewardFromCenter(farm.lastBoatTools.associateWith { 1 }, farm.boatRewardCoins, 0)
        openBoatDouble()
    }

    /** The fed card hops; [delay] staggers the cards fed by one drag. */
    internal fun fedFx(card: Actor, delay: Float = 0f) {
        (card as? Group)?.isTransform = true
        // The card scales about its centre: up to 1.12 over 0.1 s, back over 0.15 s, after delay.
        card.setOrigin(Align.center)
        card.addAction(Actions.delay(delay, Actions.sequence(Actions.scaleTo(1.12f, 1.12f, 0.1f), Actions.scaleTo(1f, 1f, 0.15f))))
    }

    /**
     * Adds the icon to the card and returns its cell for sizing.
     */
    internal fun addIconCell(pic: String, size: Float, card: Table) = card.add(ui.icon(pic, size))

    /**
     * Remaining time from now; past times are passed to i18n.time as they are.
     */
    internal fun formatTimeLeft(at: Long, i18n: I18n): String = i18n.time(at - now())

    /** Coins and items with their counts, red where the barn is short. */
    private fun costRow(coins: Int, bars: Map<String, Int>): Table = Table().apply {
        // Coins, then each item with stock against need, each marked when short.
        add(ui.priceDark("coin", coins, farm.coins >= coins)).padRight(8f)
        for ((id, n) in bars) {
            add(ui.itemIcon(id, 34f)).size(34f)
            add(ui.text("${farm.count(id)}/$n", a.fontBodySmall, if (farm.count(id) >= n) DARK else RED)).padRight(8f)
        }
    }

    /** The selected barn item: how many to sell, for how much. */
    private fun sellBox(item: String): Table = Table().apply {
        background = ui.np("card")
        pad(12f)
        val have = farm.count(item)
        // Clamped on every build; the barn only builds the box with at least one in stock, so the
        // range 1..have is valid.
        sellQty = sellQty.coerceIn(1, have)
        add(ui.itemIcon(item, 56f)).size(56f)
        add(ui.text(I18n.item(item), a.fontBig)).colspan(2).left().row()
        // Minus and plus stay within 1 and the stack and rebuild right away.
        add(ui.button("btn_blue", null, "-", a.fontBig) { sellQty = (sellQty - 1).coerceAtLeast(1); rebuild() }).size(56f)
        add(ui.text("$sellQty/$have", a.fontBig)).width(100f)
        add(ui.button("btn_blue", null, "+", a.fontBig) { sellQty = (sellQty + 1).coerceAtMost(have); rebuild() }).size(56f).row()
        add(ui.button("btn_green", null, I18n.get("sell"), a.font) {
            val r = farm.sell(item, sellQty)
            // The coins shown are quantity times the item's sell price: 3 at 12 gives 36.
            if (r is Result.Fail) hud.fail(r) else { Sfx.sell(); hud.rewardFromCenter(emptyMap(), sellQty * Content.item(item).sell, 0) }
            // Selling the last one drops the selection.
            if (farm.count(item) == 0) barnSel = null
            rebuild()
        }.apply { add(ui.price("coin", sellQty * Content.item(item).sell, a.font)).padLeft(8f) }).colspan(3).height(58f).padTop(6f)
        pack()
    }

    /** The inputs a recipe takes, and its time. */
    private fun recipeTip(recipe: Recipe): Table = Table().apply {
        background = ui.np("pill_dark")
        pad(8f, 12f, 12f, 12f)
        for ((id, n) in recipe.inputs) {
            add(ui.itemIcon(id, 40f)).size(40f)
            add(ui.label("${farm.count(id)}/$n", a.fontSmall, if (farm.count(id) >= n) Color.WHITE else RED)).padRight(6f)
        }
        add(ui.icon("ui_clock", 30f)).size(30f)
        // Recipe minutes turned into milliseconds for the time text.
        add(ui.label(I18n.time((recipe.minutes * 60_000).toLong()), a.fontSmall))
        pack()
    }

    /** What a recipe lacks, with ways to get it: make the missing goods, buy them with cash, or a video. */
    private fun shortBox(placed: Placed, recipe: Recipe): Table = Table().apply {
        background = ui.np("card")
        pad(10f)
        // Each missing item with how many are short.
        val missing = farm.missing(recipe)
        for ((id, n) in missing) { add(ui.itemIcon(id, 50f)).size(50f); add(ui.text("-$n", a.fontBig, RED)).padRight(10f) }
        // Make-missing appears only when some missing item has a recipe.
        if (missing.keys.any { Content.recipeOf[it] != null })
            add(ui.button("btn_orange", ui.icon("ui_clock", 30f), I18n.get("make_missing"), a.font) { queueOrderItems(missing) }).height(58f).padLeft(8f)
        // Cash for all missing inputs, shown on the button.
        val cost = farm.missingCash(recipe.inputs)
        add(ui.button("btn_green", ui.itemIcon("cash", 26f), "$cost", a.font) { shortBoxResult(farm.produceWithCash(placed, recipe, now())) }).height(58f).padLeft(8f)
        // The goods video appears only when the farm allows these inputs by ad.
        if (farm.goodsByAd(recipe.inputs)) {
            adOffered("factory_goods")
            add(ui.video(58f) { watchAd("factory_goods") { shortBoxResult(farm.produceByAd(placed, recipe, now())) } }).height(58f).padLeft(8f)
        }
    }

    private fun shortBoxResult(r: Result) {
        // Success clears the shortage and rebuilds; "more" means more videos are needed and stays
        // silent.
        if (r is Result.Ok) { shortage = null; Sfx.factory(); rebuild() } else if (!(r is Result.Fail && r.reason == "more")) hud.fail(r)
    }

    private fun queueOrderItems(items: Map<String, Int>) {
        // queueFor returns how many jobs it queued; zero shows the need-inputs hint.
        val queued = farm.queueFor(items, now())
        if (queued > 0) { Sfx.pop(); hud.toast(I18n.f("queued", queued)) } else hud.need("inputs")
    }

    /** A cash pack: its cash, a bonus burst, [badge] above and the price to buy it. */
    private fun packCard(p: Pack, badge: String?): Table = ui.card(if (p.special) "card_sel" else "card").apply {
        pad(10f)
        // An empty label keeps the badge row's height on cards without a badge.
        add(if (badge != null) ui.label(I18n.get(badge), a.fontSmall, Color.valueOf("c77800")) else ui.label("", a.fontSmall)).height(24f).row()
        val icon = Group().apply {
            setSize(180f, 110f)
            addActor(ui.itemIcon("cash_t${Store.tier(p)}", 110f).apply { setPosition(35f, 0f) })
            // A bonus of 5 percent or more gets a burst at the icon's top right.
            Store.bonus(p).takeIf { it >= 5 }?.let { addActor(bonusBurst("+$it%", null, 70f).apply { setPosition(120f, 46f) }) }
        }
        add(icon).size(180f, 110f).row()
        add(ui.priceDark("cash", p.cash, size = 32f)).row()
        // Tool packs list each barn tool with its count.
        if (p.tools > 0) add(Table().apply { Content.barnTools.forEach { add(ui.itemIcon(it, 30f)).size(30f); add(ui.text("×${p.tools}", a.fontBodySmall)).padRight(4f) } }).row()
        add(ui.button("btn_green", null, null, a.fontBig) { buy(p.id) }.apply { add(ui.live(a.fontBig) { Store.price(p.id) }) }).size(200f, 62f).padTop(6f)
        // Tool packs are 330 tall, others 300; cashPackRow equalizes heights.
        setSize(220f, if (p.tools > 0) 330f else 300f)
    }

    /** The tile that turns to the other page of the cash shop, with the best bonus there. */
    private fun pageTile(more: Boolean, bonus: Int): Actor = ui.card("card_dim").apply {
        // The arrow points forward for the next page and back for the first.
        add(ui.icon("ui_arrow", 60f).apply { setOrigin(30f, 30f); rotation = if (more) 0f else 180f }).size(60f).row()
        add(ui.text(I18n.get(if (more) "shop.more" else "shop.back"), a.fontBig)).row()
        if (bonus > 0) add(ui.text("+$bonus%", a.fontBig, Color.valueOf("3f9e3a")))
        // Sets the page and rebuilds at once.
        ui.press(this) { cashMore = more; rebuild() }
        setSize(220f, 300f)
    }

    /** A building in the shop: its price or the level it needs; a tap starts placing it. */
    private fun buildCard(def: BuildingDef, now: Long): Actor {
        val free = farm.freeBuilds[def.id] ?: 0
        // Free builds bypass canBuild.
        val ok = free > 0 || farm.canBuild(def, now) is Result.Ok
        val card = ui.card(if (ok) "card" else "card_dim")
        card.add(ui.icon(def.sprite, 140f)).size(180f, 140f).row()
        card.add(ui.text(I18n.building(def.id), a.fontBig)).width(190f).row()
        // Free count, then a level lock, then the coin price.
        card.add(when {
            free > 0 -> ui.text(I18n.f("free_n", free), a.fontBig)
            farm.level < def.level -> ui.text(I18n.f("fail.level", def.level), a.fontBig, RED)
            else -> ui.priceDark("coin", def.cost, farm.coins >= def.cost)
        }).row()
        // Owned against the limit.
        card.add(ui.text("${farm.owned(def.id)}/${farm.limitFor(def)}", a.fontBodySmall))
        if (farm.isNew(def)) card.add(ui.icon("ui_excl", 30f)).size(30f)
        ui.press(card) {
            // The tap checks again with the current time; on success the panel closes before
            // placement starts.
            val r = if (free > 0) Result.Ok else farm.canBuild(def, now())
            if (r is Result.Fail) hud.fail(r) else { close(); g.ctl.startPlacement(def.id) }
        }
        return card
    }

    /** How an item is had, for the orders' missing-item prompt. */
    private fun acquireInfo(item: String): AcquireInfo = when {
        // Checked in order: made, raised, grown, picked, tool, else none.
        Content.recipeOf[item] != null -> AcquireInfo.MAKE
        Content.animalOf[item] != null -> AcquireInfo.RAISE
        Content.crops.containsKey(item) -> AcquireInfo.GROW
        Content.orchardOf[item] != null -> AcquireInfo.PICK
        Content.isTool(item) -> AcquireInfo.TOOL
        else -> AcquireInfo.UNOBTAINABLE
    }

    /** Where [item] comes from: the building that makes or grows it, else its kind. */
    internal fun sourceText(item: String): String =
        (Content.recipeOf[item]?.first ?: Content.animalOf[item] ?: Content.orchardOf[item])?.let { I18n.building(it.id) }
            ?: I18n.get(if (Content.crops.containsKey(item)) "src.field" else "src.${Content.item(item).cat}")

    /** The achievements tab of the quests book: each goal's next tier, its progress and its claim. */
    private fun achievementsPage(table: Table) {
        val story = farm.story
        val list = Table()
        for (ach in Story.ACHIEVEMENTS) {
            // Tiers claimed so far; the goal is clamped to the last tier once all are claimed.
            val n = story.claimed(ach)
            val goal = ach.tiers[minOf(n, ach.tiers.size - 1)]
            val card = ui.card()
            card.pad(8f)
            card.add(ui.icon(Story.ICONS[ach.id] ?: "ui_star", 56f)).size(56f).padRight(8f)
            card.add(ui.text(I18n.f("ach.${ach.id}", goal), a.fontBig)).left().expandX()
            card.add(stars(n, 24f)).padRight(10f)
            // Progress is capped at the goal.
            card.add(ui.text("${Ui.fmt(minOf(story.count(ach), goal))}/${Ui.fmt(goal)}", a.fontBody)).padRight(10f)
            // The claim button disappears once every tier is claimed; otherwise it shows the next
            // tier's cash.
            if (n < ach.tiers.size) card.add(ui.button(if (story.claimable(ach)) "btn_green" else "btn_grey", null, null, a.font) {
                val cash = story.claimAchievement(ach)
                // Zero cash means the tier is not reached.
                if (cash == 0) hud.fail("waiting") else { Sfx.quest(); hud.rewardFromCenter(emptyMap(), 0, 0, cash) }
            }.apply { add(ui.price("cash", ach.cash[n], a.font)) }).height(56f)
            list.add(card).width(900f).height(80f).pad(3f).row()
        }
        // The list scrolls vertically inside 940 by 420.
        table.add(ScrollPane(list).apply { setScrollingDisabled(true, false) }).width(940f).height(420f).colspan(2)
    }

    // ---- The openers ----

    fun openBarn() = show("barn", { "$barnTab/$barnSel/$sellQty/${farm.stock.hashCode()}/${farm.barnLevel}" }, 0.4f) { barnView() }

    /**
     * Back from the upgrade returns to the barn.
     */
    fun openBarnUpgrade() = show("barn_up", { barnUpgradeKey() }, onBack = { barnUpgradeBack() }) { barnUpgradeView() }

    /**
     * The boat key covers docking, crates and stock.
     */
    fun openBoat() = show("boat", { boatKey() }) { boatView() }

    /**
     * Back on the double-up screen drops the bank and closes.
     */
    fun openBoatDouble() = show("boat_double", onBack = { boatDoubleClose(this) }) { boatDoubleWindow(this) }

    /**
     * The build menu has no key; it is rebuilt only by taps.
     */
    fun openBuildMenu() = show("build") { buildMenuWindow(this) }

    /**
     * Category pages use a light 0.3 dim; back returns to the build menu.
     */
    fun openCategory(cat: Cat, isle: Int = 0) =
        show("category", { categoryStatus(this) }, 0.3f, onBack = { categoryBackAction(this) }) { categoryWindow(this, isle, cat) }

    /**
     * Keyed by the calendar day and the last claimed day.
     */
    fun openCalendar() = show("calendar", { calendarText(this) }) { calendarWindow(this) }

    fun openCashShop() {
        // The shop always opens on the first page.
        cashMore = false
        show("cash", { cashShopText(this) }, onBack = { cashShopClose(this) }) { cashShopWindow(this) }
    }

    /**
     * Keyed by cash, coins and level.
     */
    fun openCoinShop() = show("coins", { coinShopStatus(this) }) { coinShopWindow(this) }

    /**
     * Keyed by the stock hash.
     */
    fun openCollection() = show("collection", { collectionStatus(this) }) { collectionWindow(this) }

    /**
     * The exit key is constant, so the screen is never rebuilt by update.
     */
    fun openExit() = show("exit", { openExitText() }) { openExitBody() }

    /**
     * payerOk defaults to false; showClearing passes true.
     */
    fun openExpand(plot: Plot, payerOk: Boolean = false) = show("expand", { openExpandLabel() }) { openExpandBody(plot, payerOk) }

    /**
     * The factory key includes the shortage, so the short box appears after a failed produce.
     */
    fun openFactory(placed: Placed) = show("factory", { openFactoryKey(placed) }, 0.3f) { openFactoryBody(placed) }

    /**
     * The pen uses a 0.3 dim.
     */
    fun openFarm(placed: Placed) = show("farm", { farmStateKey(placed) }, 0.3f) { buildFarm(placed) }

    /**
     * Keyed by the gift and chest counters.
     */
    fun openGifts() = show("gifts", { giftsStateKey() }) { buildGifts() }

    /**
     * The offer key includes the bought flag.
     */
    fun openOffer(key: String) = show("offer", { openOfferTitle(key) }) { openOfferActor(key) }

    /**
     * The starter offer is the offer with key "starter".
     */
    fun openStarter() = openOffer("starter")

    /**
     * Keyed by order readiness, stock and selection.
     */
    fun openOrders() = show("orders", { openOrdersKey() }) { openOrdersActor() }

    /**
     * Keyed by everything the quest book draws.
     */
    fun openQuests() = show("quests", { questsKey() }) { questsPage() }

    /**
     * Keyed by every setting shown.
     */
    fun openSettings() = show("settings", { settingsKey() }) { settingsWindow() }

    /**
     * Keyed by cash and bought packs.
     */
    fun openShort(pack: Pack, cost: Int) = show("short", { shortKey() }) { shortWindow(cost, pack) }

    /**
     * Back returns to settings.
     */
    fun openSupport() = show("support", { supportKey() }, onBack = { backToSettings() }) { supportWindow() }

    /** The special buildings without their own route: science, the tool exchange, the seaplane, the lab, else the mart. */
    fun openSpecial(placed: Placed) = when (placed.type) {
        "science_center" -> show("science", { scienceKey() }) { scienceWindow() }
        "tool_exchange" -> show("exchange", { exchangeStatus(this) }) { exchangeWindow(this) }
        "seaplane" -> show("plane", { planeKey() }) { planePage() }
        "lab" -> show("lab", { "${farm.coins / 10}/${farm.stock.hashCode()}/${farm.placed.sumOf { it.tier }}" }) { labWindow() }
        else -> show("mart", { "${farm.coins}/${farm.cash}/${farm.stock.hashCode()}" }) { openMartActor() }
    }

    /** The language list; a pick reloads the strings and opens the settings again. */
    fun openLanguages() = show("languages", onBack = { openSettings() }) {
        // Three languages per row; the current one is green.
        val body = Table()
        I18n.langs.forEachIndexed { i, lang ->
            body.add(ui.button(if (lang === I18n.current) "btn_green" else "btn_blue", null, lang.own, a.font) { g.switchLanguage(lang.code) })
                .size(260f, 58f).pad(4f)
            if (i % 3 == 2) body.row()
        }
        // A pick switches the language through the game.
        winAround(I18n.get("language"), body)
    }

    /** Unread entries of the town's journal. */
    private val mailUnread: Boolean get() = farm.friends.journal.unseen() > 0

    /** The journal: who visited, liked, helped, gave or wrote; opening it marks it read. */
    fun openMail() {
        val journal = farm.friends.journal
        // The last seen time is read before marking everything seen, so entries newer than the
        // previous visit stay highlighted while the screen is open.
        val seen = journal.seenAt
        journal.markSeen()
        // Keyed by the entry count; back returns to settings.
        show("mail", { "${journal.entries.size}" }, onBack = { openSettings() }) {
            val list = Table().top()
            if (journal.entries.isEmpty()) list.add(ui.text(I18n.get("mail.empty"), a.fontBig))
            // Newest entries first.
            for (e in journal.entries.sortedByDescending { it.at }) {
                val row = ui.card(if (e.at > seen) "card_sel" else "card")
                row.add(ui.icon(e.face, 56f)).size(56f).padRight(8f)
                row.add(ui.text(e.text(), a.fontBody, DARK, 560f)).width(560f).left()
                row.add(ui.text(I18n.time(now() - e.at), a.fontBodySmall)).padLeft(8f)
                list.add(row).width(760f).pad(3f).row()
            }
            val (group, inner) = win(I18n.get("mail"), 820f, 560f)
            inner.add(ScrollPane(list).apply { setScrollingDisabled(true, false) }).width(780f).height(440f)
            group
        }
    }

    /** A plain note about a building: its picture and a text. */
    fun openInfo(title: String, id: String, text: String) = show("info_$id") {
        // The screen name includes the building id.
        val body = Table()
        body.add(ui.icon(Content.building(id).sprite, 140f)).size(160f, 140f).row()
        body.add(ui.text(text, a.fontBody, DARK, 560f)).width(560f).padTop(8f).row()
        body.add(ui.button("btn_green", null, I18n.get("continue"), a.fontBig) { close() }).size(240f, 66f).padTop(12f)
        winAround(title, body)
    }

    /** A ruined landmark: what restoring it costs. */
    fun openLandmark(placed: Placed) = show("landmark", { "${farm.coins / 10}/${farm.stock.hashCode()}/${placed.ruined}" }) {
        // Keyed by coins in tens, stock and the ruined flag.
        val body = Table()
        body.add(ui.icon(placed.def.sprite, 160f)).size(200f, 160f).row()
        body.add(ui.text(I18n.get("landmark.info"), a.fontBody, DARK, 560f)).width(560f).row()
        // The restore cost appears only when the building has one.
        placed.def.restore?.let { body.add(costRow(it.coins, it.bars)).padTop(8f).row() }
        body.add(ui.button("btn_green", null, I18n.get("restore"), a.fontBig) {
            val r = farm.restore(placed, now())
            // A successful restore plays the build sound and closes.
            if (r is Result.Fail) hud.fail(r) else { Sfx.build(); close() }
        }).size(260f, 70f).padTop(10f)
        winAround(I18n.building(placed.type), body)
    }

    /** The ancient city: clear its zones, send a trip, hurry it with cash, bring its finds home. */
    fun openAncient() = show("ancient", { "${farm.ancientZone()}/${farm.trip() != 0L && farm.trip() <= now()}/${farm.coins / 10}/${farm.stock.hashCode()}" }) {
        val (group, body) = win(I18n.building("ancient_city"), 860f, 520f)
        // The next zone to clear, if any.
        val zone = farm.nextZone()
        body.add(ui.text(I18n.f("ancient.zones", farm.ancientZone(), Content.ancient.zones.size), a.fontBig)).row()
        if (zone != null) {
            body.add(costRow(zone.cost.coins, zone.cost.bars)).padTop(6f).row()
            body.add(ui.button("btn_orange", null, I18n.get("ancient.clear"), a.font) {
                val r = farm.clearAncient()
                // The xp shown is the cleared zone count times 100, read after clearing.
                if (r is Result.Fail) hud.fail(r) else { Sfx.expand(); hud.rewardFromCenter(emptyMap(), 0, farm.ancientZone() * 100) }
            }).height(58f).padTop(4f).row()
        }
        // A trip value of 0 means no trip; a future time means it is running; a past time means
        // finds are waiting.
        val end = farm.trip()
        when {
            !farm.ancientCleared -> body.add(ui.text(I18n.get("ancient.locked"), a.fontBody)).padTop(16f)
            end == 0L -> body.add(ui.button("btn_green", null, I18n.get("ancient.trip"), a.fontBig) {
                val r = farm.startTrip(now())
                if (r is Result.Fail) hud.fail(r) else Sfx.horn()
            }.apply { add(ui.price("coin", Content.ancient.tripCoins, a.font)).padLeft(8f) }).height(70f).padTop(16f)
            end > now() -> {
                body.add(ui.live(a.fontBig, DARK) { formatTimeLeft(farm.trip(), I18n) }).padTop(16f).row()
                body.add(ui.button("btn_green", ui.itemIcon("cash", 30f), null) {
                    val r = farm.finishTrip(now())
                    if (r is Result.Fail) hud.fail(r)
                }.apply { add(ui.live(a.font) { I18n.get("finish") + " " + Content.skipCash(farm.trip() - now()) }).padLeft(4f) }).height(66f)
            }
            else -> body.add(ui.button("btn_green", null, I18n.get("collect"), a.fontBig) {
                val found = farm.collectTrip(now())
                // The finds are shown with 30 xp.
                Sfx.reward(); hud.rewardFromCenter(found, 0, 30)
            }).size(260f, 70f).padTop(16f)
        }
        group
    }

    /** The airport: fill the air crates; once all are in, the plane is away for a while. */
    fun openAirport() = show("airport", { "${farm.airCrates.map { it.filled }}/${farm.airBackAt}/${farm.stock.hashCode()}" }) {
        val (group, body) = win(I18n.building("airport"), 860f, 480f)
        // A nonzero return time or no crates means the plane is away.
        if (farm.airBackAt != 0L || farm.airCrates.isEmpty()) {
            body.add(ui.icon("seaplane_fly", 200f)).size(240f, 160f).row()
            body.add(ui.text(I18n.get("plane_away"), a.fontBig)).row()
            body.add(ui.live(a.fontBig, DARK) { formatTimeLeft(farm.airBackAt, I18n) })
            return@show group
        }
        for (c in farm.airCrates) {
            val box = ui.card(if (c.filled) "card_sel" else "card")
            box.add(ui.itemIcon(c.item, 64f)).size(64f).row()
            if (c.filled) box.add(ui.icon("ui_check", 36f)).size(36f)
            else {
                // Each unfilled crate shows stock against quantity.
                box.add(ui.text("${farm.count(c.item)}/${c.qty}", color = if (farm.count(c.item) >= c.qty) DARK else RED)).row()
                box.add(ui.button("btn_green", null, I18n.get("fill"), a.fontSmall) {
                    val r = farm.fillAirCrate(c, now())
                    // Tools are shown only when this fill sent the plane away.
                    if (r is Result.Fail) hud.fail(r) else { Sfx.crate(); hud.rewardFromCenter(farm.lastAirTools.takeIf { farm.airBackAt != 0L }?.groupingBy { it }?.eachCount() ?: emptyMap(), c.coins, c.xp) }
                }).height(46f)
            }
            body.add(box).size(170f, 170f).pad(6f)
        }
        group
    }

    /** The lab: each building that can be upgraded, with its next step's cost. */
    private fun labWindow(): Actor {
        val (group, body) = win(I18n.building("lab"), 980f, 560f)
        val list = Table().top()
        // Only upgradable buildings with a next step are listed.
        for (p in farm.placed.filter { it.upgradable }) {
            val up = farm.nextUpgrade(p) ?: continue
            val row = ui.card()
            row.add(ui.icon(p.def.sprite, 70f)).size(90f, 70f)
            row.add(ui.text(I18n.building(p.type), a.fontBig)).expandX().left()
            row.add(stars(p.tier, 24f)).padRight(10f)
            row.add(costRow(farm.upgradeCoins(up), up.bars)).padRight(10f)
            row.add(ui.button("btn_green", null, I18n.get("upgrade"), a.font) {
                val r = farm.upgrade(p, now())
                // Failures show through the HUD; success plays the done sound.
                if (r is Result.Fail) hud.fail(r) else Sfx.done()
            }).height(56f).padRight(8f)
            list.add(row).width(900f).height(100f).pad(3f).row()
        }
        body.add(ScrollPane(list).apply { setScrollingDisabled(true, false) }).width(920f).height(440f)
        return group
    }

    /** The level reached: its rewards and what it unlocks; each unlock opens its shop. */
    fun openLevelUp() {
        // Pending level-ups are shown oldest first: level 7 with 2 pending shows level 6.
        val level = (farm.level - farm.pendingLevelUps + 1).coerceAtLeast(1)
        val def = Content.levels.getOrNull(level - 1)
        Sfx.levelUp()
        // Closing counts one level-up as shown; update opens the next while any remain, and the
        // sale popup waits for a free screen.
        show("levelup", { "$level" }, 0.72f, onClose = {
            farm.pendingLevelUps = (farm.pendingLevelUps - 1).coerceAtLeast(0)
            // A sale popup follows onto a free screen: not over the next level or an unlock's shop.
            Gdx.app.postRunnable { if (!open) offerSales("level") }
        }) {
            val body = Table()
            body.add(ui.stack(ui.icon("ui_star", 150f), ui.label("$level", a.fontTitle))).size(150f).row()
            body.add(Table().apply {
                if (def != null && def.coins > 0) add(ui.priceDark("coin", def.coins, size = 36f)).padRight(16f)
                if (def != null && def.cash > 0) add(ui.priceDark("cash", def.cash, size = 36f))
            }).padTop(8f).row()
            val unlocks = Table()
            // Non-event buildings unlocked at this level.
            for (b in Content.buildings.values.filter { it.level == level && !it.event }) {
                // Tapping an unlock closes this screen and opens its category or isle page.
                unlocks.add(ui.press(ui.icon(b.sprite, 80f)) { close(); openCategory(b.cat, b.isle) }).size(90f).pad(4f)
            }
            // The unlocked heading only when something unlocks.
            if (unlocks.hasChildren()) body.add(ui.text(I18n.get("unlocked"), a.fontBodySmall)).padTop(8f).row()
            body.add(unlocks).row()
            body.add(ui.button("btn_green", null, I18n.get("continue"), a.fontBig) { close() }).size(260f, 70f).padTop(12f)
            winAround(I18n.get("level_up"), body)
        }
    }
}

/** How the orders' missing-item prompt says an item is had; [desc] is its text. */
enum class AcquireInfo(val desc: String) {
    /**
     * acquireInfo picks the constant in this order of checks, and each constant's desc is an i18n
     * key.
     */
    MAKE("acquire.make"), RAISE("acquire.raise"), GROW("acquire.grow"), PICK("acquire.pick"), TOOL("acquire.tool"), UNOBTAINABLE("acquire.none")
}
