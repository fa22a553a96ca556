/*
 * Companion helpers build and drive several game windows for a Panels instance: crate filling by
 * cash or video ads, help requests, boat timers and the boat double-coins window, the build menu,
 * the 30-day calendar and cash-shop state. Each helper takes the Panels p and reads or changes
 * game state through p.farm. It builds scene2d tables with p.ui and wraps finished bodies with
 * p.winAround. Actions usually call a farm method that returns a Result, then either show a reward
 * through p.hud.rewardFromCenter or pass the failure to p.hud.fail. Ad flows go through p.watchAd
 * with a placement string and apply their reward in a later callback.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

class Panels {

    /**
     * When true, cashShopClose clears this flag and rebuilds the panel instead of closing it.
     */
    private var cashMore = false
    private val hud: Hud
    private var isleTab: String? = null

    companion object {
        /**
         * The crate's coins and xp are shown only after the farm accepts the fill at the current
         * time; if the boat is gone afterwards, boatDone runs.
         */
        private fun crateCashAction(p: Panels, c: Crate) {
            val r = p.farm.fillCrateWithCash(c, p.now())
            if (r is Result.Ok) {
                p.hud.rewardFromCenter(mapOf(), c.coins, c.xp)
                if (!p.farm.boatHere) p.boatDone()
            } else p.hud.fail(r)
        }

        // label of the crate's video button: "watch" or the ad progress "step/total"
        private fun crateAdText(p: Panels, c: Crate, placement: String): String {
            val videos = p.farm.goodsVideos(mapOf(c.item to c.qty))
            // With 0 or 1 videos the label is plain "watch"; otherwise it shows the step, capped
            // at the total, so adStep 0 with 3 videos gives "1/3" and adStep 5 gives "3/3".
            if (videos <= 1) return I18n.get("watch")
            return "${minOf(p.farm.adStep(placement) + 1, videos)}/$videos"
        }

        private fun crateAdClick(p: Panels, c: Crate) { p.watchAd("crate_goods") { crateAdReward(p, c) } }

        /**
         * Runs only after the ad placement "crate_goods" completes and fills the crate through the
         * ad path.
         */
        private fun crateAdReward(p: Panels, c: Crate) {
            val r = p.farm.fillCrateByAd(c, p.now())
            if (r is Result.Ok) {
                Sfx.crate()
                p.hud.rewardFromCenter(mapOf(), c.coins, c.xp)
                if (!p.farm.boatHere) p.boatDone()
            } else if (r is Result.Fail && r.reason == "more") Sfx.pop()
            else p.hud.fail(r)
        }

        private fun askHelpIfNeeded(asked: Boolean, p: Panels, idx: Int) {
            // Help is requested only when asked is false.
            if (!asked) Social.askHelp(p.farm, idx) { r -> askHelpResult(p, r) }
        }

        /**
         * The result code r selects the toast text key "fr.ask.<r>", and only "ok" also plays a
         * sound.
         */
        private fun askHelpResult(p: Panels, r: String) {
            p.hud.toast(I18n.get("fr.ask.$r"))
            if (r == "ok") Sfx.pop()
        }

        private fun boatLeavesText(p: Panels): String = I18n.get("boat_leaves") + " " + p.formatTimeLeft(p.farm.boatLeaveAt, I18n)

        private fun boatBackText(p: Panels): String = p.formatTimeLeft(p.farm.boatBackAt, I18n)

        private fun callBoatNowAction(p: Panels) {
            val r = p.farm.callBoatNow(p.now())
            if (r is Result.Fail) p.hud.fail(r)
        }

        /**
         * The cash price comes from Content.skipCash applied to the time still left until
         * boatBackAt.
         */
        private fun callNowText(p: Panels): String = I18n.get("call_now") + " " + Content.skipCash(p.farm.boatBackAt - p.now())

        /**
         * Goes to zero or below once boatBackAt has passed.
         */
        private fun boatTimeLeft(p: Panels): Long = p.farm.boatBackAt - p.now()

        private fun boatSkipAd(p: Panels): Result = p.farm.adSkip("boat", null, p.now())

        private fun boatDoubleText(p: Panels): String = "" + p.farm.boatDoubleCoins

        private fun boatDoubleWindow(p: Panels): Actor {
            val body = Table()
            // Falls back to the check icon at a smaller size when the atlas has no "ship" region.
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
            // The banked coins are read once while building, so the video button shows boatAdCoins
            // plus the bank, for example 50 + 100 = 150.
            val bank = p.farm.boatDoubleCoins
            // The offer is recorded when the window is built, before the player clicks anything.
            p.adOffered("boat_double")
            buttons.add(p.ui.video(70f, p.ui.gives("coin", p.farm.boatAdCoins() + bank, big = false)) {
                boatDoubleAd(p)
            }).height(70f)
            body.add(buttons).padTop(14f)
            return p.winAround(I18n.get("boat"), body)
        }

        /**
         * Continuing zeroes the banked double coins before closing, so they are not kept for a
         * later window.
         */
        private fun boatDoubleClose(p: Panels) { p.farm.boatDoubleCoins = 0; p.close() }

        private fun boatDoubleAd(p: Panels) { p.watchAd("boat_double") { boatDoubleAdDone(p) } }

        /**
         * The reward and sound appear only when boatAdBonus returns a positive amount; the window
         * closes either way.
         */
        private fun boatDoubleAdDone(p: Panels) {
            val extra = p.farm.boatAdBonus()
            if (extra > 0) { p.hud.rewardFromCenter(mapOf(), extra, 0); Sfx.done() }
            p.close()
        }

        private fun buildMenuWindow(p: Panels): Actor {
            val body = Table()
            val cats = listOf(Cat.HOUSE to "cottage", Cat.COMMUNITY to "school",
                Cat.FACTORY to "dairy", Cat.FARM to "cow_barn",
                Cat.DECOR to "flower_fountain", Cat.SPECIAL to "balloon_house")
            // After every third card (i % 3 == 2) a new row starts, so the six categories fill two
            // rows of three.
            cats.forEachIndexed { i, (cat, pic) ->
                val card = p.ui.card()
                p.addIconCell(pic, 128f, card).size(150f, 100f).row()
                card.add(p.ui.text(I18n.get("cat.$cat"), p.a.fontBig)).padBottom(6f)
                // badge: new buildings of this category outside the isles
                val dot = Content.buildings.values.count { it.cat == cat && it.isle == 0 && p.farm.isNew(it) }
                card.setSize(250f, 160f)
                val b = p.ui.badge(card) { dot }
                p.ui.press(b) { openCategoryAction(p, cat) }
                body.add(b).size(250f, 160f).pad(8f)
                if (i % 3 == 2) body.row()
            }
            // second row: the owned isles card (if any) and the road card
            val side = Table()
            // The isles card and its badge count only consider isles the player owns.
            val isles = p.farm.isles.filter { it.owned }
            if (isles.isNotEmpty()) {
                val card = p.ui.card()
                card.add(p.ui.icon(islePicture(isles.first()), 128f)).size(150f, 100f).row()
                card.add(p.ui.text(I18n.get("cat.isle"), p.a.fontBig)).padBottom(6f)
                // badge: new buildings on any owned isle
                val dot = Content.buildings.values.count { it.isle > 0 && isles.any { q -> q.index == it.isle }
                    && p.farm.isNew(it) }
                card.setSize(250f, 160f)
                val b = p.ui.badge(card) { dot }
                p.ui.press(b) { openSpecialOnIsle(p, isles) }
                side.add(b).size(250f, 160f).pad(8f)
            }
            val road = p.ui.card()
            p.addIconCell("road_3", 128f, road).size(150f, 100f).row()
            road.add(p.ui.text(I18n.get("cat.road"), p.a.fontBig)).padBottom(6f)
            road.setSize(250f, 160f)
            p.ui.press(road) { roadAction(p) }
            side.add(road).size(250f, 160f).pad(8f)
            // The side table spans all three category columns, so the isles and road cards sit in
            // a row below the grid.
            body.add(side).colspan(3)
            return p.winAround(I18n.get("build_menu"), body)
        }

        private fun openCategoryAction(p: Panels, cat: Cat) { p.openCategory(cat) }

        // special buildings of the isle in view, else of the selected isle tab, else of the first owned isle
        private fun openSpecialOnIsle(p: Panels, isles: List<Isle>) {
            val cat = Cat.SPECIAL
            val isle = p.isleInView(isles) ?: isles.firstOrNull { it.id == p.isleTab } ?: isles.first()
            p.openCategory(cat, isle.index)
        }

        /**
         * The window closes before road placement starts.
         */
        private fun roadAction(p: Panels) { p.close(); p.g.ctl.startRoads(1) }

        private fun calendarText(p: Panels): String = "" + p.farm.calendarDay + "/" + p.farm.calendarLast

        private fun calendarWindow(p: Panels): Actor {
            val body = Table()
            val rail = Table()
            rail.add(p.ui.label(I18n.f("calendar_progress", p.farm.calendarDay), p.a.font))
                .padRight(10f)
            rail.add(Bar(p.a.patch("bar_bg"), p.a.patch("bar_green")) { calendarProgress(p) }).size(520f, 26f)
            // The milestone gift markers are fixed labels for days 8, 15, 22 and 30 and do not
            // depend on what has been claimed.
            for (milestone in listOf(8, 15, 22, 30)) rail.add(p.ui.stack(
                p.ui.icon("ui_gift_box", 50f), p.ui.label("$milestone", p.a.fontSmall))
            ).size(50f).padLeft(6f)
            body.add(rail).padTop(8f).row()
            // the current week of the 30-day calendar
            val grid = Table()
            // Integer division picks the week: calendarDay 10 gives week 1 and cells for days 7 to
            // 13; calendarDay 28 gives days 28 and 29, then the loop stops at 30.
            val week = p.farm.calendarDay / 7
            for (i in 0 until 7) {
                val d = week * 7 + i
                if (d >= 30) break
                val reward = Content.calendar[d]
                // Days before calendarDay show a check. The current day is highlighted and
                // clickable only if canClaimCalendar allows it for today; otherwise it is drawn as
                // a normal reward card.
                val done = d < p.farm.calendarDay
                val today = d == p.farm.calendarDay && p.farm.canClaimCalendar(p.g.today())
                val cell = p.ui.card(if (today) "card_sel" else "card")
                cell.top()
                val tag = Table()
                tag.background = p.ui.np(if (today) "tab_sel" else "tab")
                tag.add(p.ui.label(if (today) I18n.get("today") else I18n.f("day", d + 1),
                    p.a.font, if (today) DARK else Color.WHITE)).pad(0f, 10f, 4f, 10f)
                // The negative top padding lifts the day tag over the card's upper edge.
                cell.add(tag).growX().padTop(-22f).row()
                if (done) cell.add(p.ui.icon("ui_check", 70f)).size(70f).expand()
                else {
                    val inner = Table()
                    val icons = Table()
                    if (reward.coins > 0) icons.add(p.ui.itemIcon("coin", 50f)).size(50f)
                    if (reward.cash > 0) icons.add(p.ui.itemIcon("cash", 50f)).size(50f)
                    if (reward.tool) icons.add(p.ui.itemIcon("hammer", 46f)).size(46f).padLeft(6f)
                    inner.add(icons).row()
                    // Coins take precedence over cash for the shown amount; a tool-only reward
                    // shows just the hammer icon with no number.
                    val amt = if (reward.coins > 0) reward.coins else reward.cash
                    if (amt > 0) inner.add(p.ui.text("$amt", p.a.fontBig))
                    cell.add(inner).expand()
                }
                if (today) p.ui.press(cell) { claimCalendarAction(p) }
                // The seventh cell is wider, and the row breaks after the fourth cell, giving four
                // cells and then three.
                grid.add(cell).size(if (i == 6) 240f else 150f, 190f).pad(5f)
                if (i == 3) grid.row()
            }
            body.add(grid).padTop(10f).row()
            body.add(p.ui.button("btn_green", null, I18n.get("continue"), p.a.fontBig) { calendarClose(p) })
                .size(240f, 66f).padTop(8f)
            return p.winAround(I18n.get("calendar"), body)
        }

        /**
         * Fraction of the 30 days reached; calendarDay 15 gives 0.5.
         */
        private fun calendarProgress(p: Panels): Float = p.farm.calendarDay / 30f

        private fun claimCalendarAction(p: Panels) {
            val r = p.farm.claimCalendar(p.g.today())
            // A null result means nothing was claimed, so no sound or reward is shown.
            if (r != null) {
                Sfx.reward()
                p.hud.rewardFromCenter(
                    if (r.tool) mapOf("hammer" to 1) else mapOf(), r.coins, 0, r.cash)
            }
        }

        private fun calendarClose(p: Panels) { p.close() }

        /**
         * Joins the cash amount, the bought count and the cashMore flag into one slash-separated
         * string.
         */
        private fun cashShopText(p: Panels): String = "" + p.farm.cash + "/" + p.farm.bought.size + "/" + p.cashMore

        private fun cashShopClose(p: Panels) { if (p.cashMore) { p.cashMore = false; p.rebuild() } else p.close() }
    }
}
