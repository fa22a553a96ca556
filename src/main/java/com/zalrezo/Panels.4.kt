/*
 * Builds the farm game's pop-up panels: exchange trades, the exit prompt, the land expansion panel
 * and the factory panel, all in scene2d. Each panel has a body builder that lays out actors and
 * wires their taps to small handler methods, plus a key method that returns a string summarising
 * the state the panel shows. Handlers call into `farm`, report a `Result.Fail` through `hud.fail`
 * and close the panel on success where needed. The factory panel keeps two pieces of state between
 * rebuilds: `jobsSeen`, per-building job counts that drive the pop-in animation, and `shortage`,
 * the recipe whose missing inputs are shown.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.google.android.gms.internal.ads.rw
import kotlin.math.max

class Panels {
    private val hud: Hud
    /** The item the exchange gives; cleared once fewer than two of it are left. */
    private var exchangeGive: String? = null
    private var key: (() -> String)? = null

    /** Job count last shown per building, so a newly queued job can pop in. */
    private val jobsSeen = HashMap<Int, Int>()
    /** Building id and the recipe whose missing items are shown under the factory panel. */
    private var shortage: Pair<Int, Recipe>? = null

    /** Trades the picked giving item for [item]; without a pick it asks for one first. */
    private fun openExchangeTrade(item: String) {
        val give = exchangeGive
        if (give == null) { hud.toast(I18n.get("exchange_pick")); return }
        val r = farm.exchange(give, item)
        // On success it plays a sound, then drops the pick once the stock of the giving item falls
        // below `Farm.EXCHANGE_RATE`, so the next tap asks for a new pick instead of failing.
        if (r is Result.Fail) hud.fail(r) else { Sfx.pop(); if (farm.count(give) < Farm.EXCHANGE_RATE) exchangeGive = null }
    }

    /** Refresh key of the exit panel: its content never changes. */
    private fun openExitText(): String = ""

    private fun openExitBody(): Actor {
        val (root, body) = win(I18n.get("app"), 620f, 380f)
        val title = rw.r("<get-DARK>(...)", ui, I18n.get("exit_title"), a.fontBig, 540f)
        rw.p(title, 1, body, title, 540f).colspan(2).row()
        body.add(ui.icon("animal_cow", 120f)).size(120f).colspan(2).row()
        body.add(ui.button("btn_red", null, I18n.get("yes"), a.fontBig) { openExitYes() }).size(180f, 70f).padRight(20f)
        body.add(ui.button("btn_green", null, I18n.get("no"), a.fontBig) { openExitNo() }).size(180f, 70f)
        return root
    }

    private fun openExitYes() {
        // Saves before asking the platform to exit, so the exit does not lose progress.
        g.save()
        Host.platform.exit()
    }

    private fun openExitNo() = close()

    /** Refresh key of the expand panel: the clearing plot, coins in tens and cash. */
    private fun openExpandLabel(): String {
        // Coins are divided by ten, so small changes do not alter the key: 123 and 129 coins both
        // give 12.
        return "${farm.expandingPlot}/${farm.coins / 10}/${farm.cash}"
    }

    private fun openExpandBody(plot: Plot, payerOk: Boolean): Actor {
        val now = now()
        // There is one card per land tool only when the plot needs tools, plus two cards for coins
        // and people.
        val cards = (if (plot.tools > 0) Content.landTools.size else 0) + 2
        // Friends can be asked only when some land tool is still short.
        val askable = plot.tools > 0 && canAskFriends() && Content.landTools.any { farm.count(it) < plot.tools }
        val wantBuy = payerOk && plot.id == farm.expandingPlot
        // Example: three land tools give five cards and a width of 80 + 5·190 = 1030; with no
        // tools, two cards give 460, which is raised to the 640 minimum.
        val w = max(640f, 80f + cards * 190f)
        val h = when {
            plot.id == farm.expandingPlot -> if (wantBuy) 500f else 440f
            askable -> 530f
            else -> 480f
        }
        val (root, body) = win(I18n.get("expand"), w, h)
        // A plot that is already being cleared gets a progress view with finish and ad-skip
        // buttons and returns early, never reaching the requirements grid.
        if (plot.id == farm.expandingPlot) {
            if (wantBuy) {
                val label = rw.r("<get-DARK>(...)", ui, I18n.get("expand.clearing"), a.fontBody, 560f)
                rw.p(label, 1, body, label, 560f).padBottom(4f).row()
            }
            body.add(ui.icon("bulldozer", 140f)).size(160f, 120f).row()
            body.add(ui.live(a.fontBig, DARK) { openExpandSub() }).row()
            val finishButton = ui.button("btn_green", ui.itemIcon("cash", 30f), null) { openExpandFinish() }
            finishButton.add(ui.live(a.font) { openExpandFinishText() }).padLeft(4f)
            val finishRow = Table()
            finishRow.add(finishButton).height(66f).padRight(10f)
            rw.o(finishRow, adSkipButton("expand_skip", { openExpandRemaining() }) { openExpandSkip() },
                66f, body, finishRow).padTop(10f)
            return root
        }
        body.add(ui.text(I18n.get("requirements"), a.fontBodySmall)).row()
        val grid = Table()
        grid.openExpandReq(askable, "icon_coin", farm.coins, plot.coins)
        grid.openExpandReq(askable, "ui_people", farm.popNow(now), plot.pop)
        if (plot.tools > 0) for (t in Content.landTools) grid.openExpandReq(askable, "icon_$t", farm.count(t), plot.tools, tool = t)
        body.add(grid).row()
        // The green expand button is chained onto the "plus plot" text built here, and it calls
        // `openExpandBuy` with this plot.
        body.add(rw.t(body, ui.text(I18n.get("plus_plot"), a.fontBig, Color.valueOf("3f9e3a")), this)
            .button("btn_green", null, I18n.get("expand_btn"), a.fontBig) { openExpandBuy(plot) })
            .height(70f).width(240f)
        return root
    }

    /** The time left on the clearing. */
    private fun openExpandSub(): String =
        PanelHelpers.timeLeft(this, farm.expandEnd, I18n)

    /** Finishes the clearing for cash. */
    private fun openExpandFinish() {
        val r = farm.finishExpand(now())
        if (r is Result.Fail) hud.fail(r) else { close(); g.ambient.populate() }
    }

    private fun openExpandFinishText(): String =
        rw.v(I18n.get("finish"), Content.skipCash(farm.expandEnd - now()), " ")

    private fun openExpandRemaining(): Long = farm.expandEnd - now()

    /** Skips the clearing by ad; closes once the plot is done. */
    private fun openExpandSkip(): Result {
        val r = farm.adSkip("expand", null, now())
        // It closes only when the ad skip succeeded and no plot is left clearing; otherwise the
        // panel stays open. The result is returned to the ad-skip button's callback.
        if (r is Result.Ok && farm.expandingPlot < 0) { close(); g.ambient.populate() }
        return r
    }

    private fun openExpandBuy(plot: Plot) {
        val r = farm.expand(plot, now())
        // A "busy" failure while another plot is clearing switches to that clearing view instead
        // of showing the failure.
        if (r is Result.Fail && r.reason == "busy" && farm.expandingPlot >= 0) showClearing()
        else if (r is Result.Fail) hud.fail(r)
        else { Sfx.expand(); close() }
    }

    /** One requirement card: icon, have/need and a check, a cross or ways to get a missing tool. */
    private fun Table.openExpandReq(askable: Boolean, icon: String, have: Int, need: Int, tool: String? = null) {
        val card = ui.card()
        card.add(ui.icon(icon, 70f)).size(70f).row()
        // The coin card shows only the price, while the other cards show have/need.
        val text = if (icon == "icon_coin") Ui.fmt(need) else "${Ui.fmt(have)}/${Ui.fmt(need)}"
        card.add(ui.text(text, a.fontBig, if (have >= need) DARK else Color.valueOf("d8352a"))).width(158f).row()
        // A short tool offers an ad button, plus an ask-friends button when `askable`. A short
        // coin or people count has no tool, so it falls to the else branch and shows a red cross.
        if (have < need && tool != null) {
            card.add(adToolButton(tool, a.font)).size(158f, 50f).padTop(4f).row()
            if (askable) {
                card.add(askToolButton(this@Panels, tool)).size(158f, 44f).padTop(4f)
            }
        } else {
            val st = ui.icon(if (have >= need) "ui_check" else "ui_cross", 34f)
            if (have < need) st.color.set(Color.valueOf("d8352a"))
            card.add(st).size(34f).padTop(4f)
        }
        // All cards take the taller height when `askable`, so the grid rows line up even when only
        // some cards carry the extra button.
        add(card).size(174f, if (askable) 266f else 216f).pad(6f)
    }

    /** Refresh key of the factory panel: jobs, shelf, slots, stock, level, cash and the shown shortage. */
    private fun openFactoryKey(placed: Placed): String =
        "${placed.jobs.size}/${placed.shelf.size}/${placed.slots}/${farm.stock.hashCode()}/${farm.level}/${farm.cash}/${shortage?.second?.product}"

    private fun openFactoryBody(placed: Placed): Actor {
        val current = shortage
        // Drops a shortage that belongs to another building, so it is not shown under this one.
        if (current == null || current.first != placed.id) shortage = null
        val now = now()
        // Brings the farm up to the current time before its jobs and shelf are read.
        farm.update(now)
        val (root, body) = win(I18n.building(placed.type), 820f, 330f)
        if (placed.tier > 1) {
            body.add(stars(placed.tier, 26f)).padTop(-8f).row()
        }
        val shelfRow = Table()
        shelfRow.setBackground(ui.np("well"))
        if (placed.shelf.isEmpty()) {
            // An empty text cell keeps the row at its height when the shelf is empty.
            shelfRow.add(ui.text("")).height(56f)
        }
        // Equal shelf items are grouped into counts: a shelf of egg, egg, milk shows "2×" for egg
        // and "1×" for milk.
        for ((item, count) in placed.shelf.groupingBy { it }.eachCount()) {
            shelfRow.add(ui.itemIcon(item, 54f)).size(54f)
            shelfRow.add(ui.text("$count\u00d7")).padRight(10f)
        }
        if (placed.shelf.isNotEmpty()) {
            ui.press(shelfRow) { openFactoryCollect(placed) }
        }
        body.add(shelfRow).width(740f).height(70f).row()
        val slotsRow = Table()
        val jobs = placed.jobs.sortedBy { it.end }
        // With no stored count, the current count is used, so the first view of a building never
        // pops. Example: 2 jobs seen earlier and 3 now gives `grew`.
        val grew = jobs.size > (jobsSeen[placed.id] ?: jobs.size)
        jobsSeen[placed.id] = jobs.size
        for (i in 0 until placed.slots) {
            val job = jobs.getOrNull(i)
            // Only the first slot, which holds the job that ends soonest, gets the selected style;
            // empty slots are dimmed.
            val card = ui.card(if (i == 0 && job != null) "card_sel" else if (job != null) "card" else "card_dim")
            if (job != null) {
                val inner = Table()
                val icon = ui.itemIcon(job.product, 70f)
                inner.add(icon).size(70f).row()
                if (i == 0) {
                    // The running job bobs and gets a progress bar and a finish-for-cash button.
                    icon.setOrigin(35f, 35f)
                    val sine = Interpolation.sine
                    icon.addAction(Actions.forever(Actions.sequence(
                        Actions.parallel(Actions.scaleTo(1.1f, 0.92f, 0.35f, sine), Actions.moveBy(0f, 4f, 0.35f, sine)),
                        Actions.parallel(Actions.scaleTo(1f, 1f, 0.35f, sine), Actions.moveBy(0f, -4f, 0.35f, sine)))))
                    inner.add(ui.stack(
                        Bar(a.patch("bar_bg"), a.patch("bar_green")) { openFactoryProgress(job) },
                        ui.live(a.fontSmall) { openFactoryTimeText(job) })).size(104f, 26f).row()
                    val finish = ui.button("btn_green", ui.itemIcon("cash", 22f), null, a.fontSmall) { openFactoryFinish(placed) }
                    finish.pad(2f, 8f, 8f, 8f)
                    finish.add(ui.live(a.fontSmall) { openFactoryFinishCost(job) })
                    inner.add(finish).height(40f)
                }
                card.add(inner)
                // The pop goes on the last card in end order, which is the job that ends latest.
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
        // The speed-up card appears only when there is a job and always acts on the one that ends
        // soonest.
        if (jobs.isNotEmpty()) {
            val job = jobs.first()
            val card = ui.card("card_sel")
            card.add(ui.icon("ui_clock", 46f)).size(46f).row()
            card.add(ui.live(a.fontSmall, DARK) { openFactorySpeedText(job) }).width(104f).padTop(4f).padBottom(4f).row()
            // Reports the ad offer before the video button for it is added.
            adOffered("factory_speed")
            card.add(ui.video(46f, ready = { true }) { openFactorySpeed(placed) }).size(104f, 46f)
            slotsRow.add(card).size(118f, 150f).pad(4f)
        }
        // The buy-slot card is offered only while the building has fewer than seven slots.
        if (placed.slots < 7) {
            val card = ui.card("card_dim")
            card.add(ui.icon("ui_plus", 48f)).size(48f).row()
            card.add(ui.priceDark("cash", farm.slotCost(placed), farm.cash >= farm.slotCost(placed), 26f))
            ui.press(card) { openFactoryBuySlot(placed) }
            slotsRow.add(card).size(118f, 150f).pad(4f)
        }
        body.add(slotsRow).padTop(8f)
        // Centres the 820-wide window horizontally within `w` and sets its bottom 360 below `h`.
        // The window and the recipe row share one Group, so the row can sit outside the window.
        root.setPosition((w - 820f) / 2, h - 360f)
        val group = Group()
        group.setBounds(0f, 0f, w, h)
        group.addActor(root)
        val recipeRow = Table()
        recipeRow.setBackground(ui.np("pill_dark"))
        recipeRow.pad(10f, 20f, 10f, 20f)
        for (recipe in placed.def.recipes) {
            // A recipe is locked while its level is above the farm level; it is greyed out and
            // badged with a lock. An unlocked recipe gets a check when nothing is missing for it.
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
            // Each cell keeps its own tooltip; `openFactoryTip` receives the previous one and
            // returns the replacement.
            var tip: Actor? = null
            ui.tapHold(cell, { openFactoryPick(recipe, placed, locked) }) { tip = openFactoryTip(tip, recipe, cell) }
            recipeRow.add(cell).size(100f).pad(0f, 6f, 0f, 6f)
        }
        recipeRow.pack()
        recipeRow.setPosition((w - recipeRow.width) / 2, 30f)
        group.addActor(recipeRow)
        val shown = shortage
        if (shown != null) {
            val recipe = shown.second
            // Once nothing is missing for the shown recipe, the shortage is cleared and the panel
            // returns without the box.
            if (farm.missing(recipe).isEmpty()) {
                shortage = null
                return group
            }
            val box = shortBox(placed, recipe)
            box.pack()
            val x = (w - box.width) / 2
            val y = recipeRow.y
            // Centres the shortage box and places it 14 pixels above the top of the recipe row.
            box.setPosition(x, recipeRow.height + y + 14f)
            group.addActor(box)
        }
        return group
    }

    private fun openFactoryCollect(placed: Placed) {
        hud.collect(placed)
    }

    private fun openFactoryBuySlot(placed: Placed) {
        val r = farm.buySlot(placed)
        if (r is Result.Fail) hud.fail(r)
    }
}
