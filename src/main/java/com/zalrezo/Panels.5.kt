/*
 * Builds the scene2d panels players use on a farm building: factory recipe controls, the animal
 * pen and the video gift screen. Each builder reads live values from Farm and attaches press
 * callbacks that call a Farm action, then report the Result through Hud toasts, sounds, reward
 * effects or tutorial events. The state-key functions turn the values a panel shows into strings,
 * so a change in the key marks when the panel is out of date. The only mutable field is shortage,
 * written by produceRecipe and read back when the panel rebuilds.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.google.android.gms.internal.ads.rw
import kotlin.jvm.internal.Ref

/** Interactive tile panels. */
class Panels(
    internal val g: ZalreZoGame,
    internal val ui: Ui,
    private val hud: Hud,
    internal val farm: Farm,
    internal val a: Assets,
    internal val w: Float,
    internal val h: Float
) {

    /** Building id and recipe whose inputs ran short on the last produce attempt. */
    private var shortage: Pair<Int, Recipe>? = null

    // --- Factory -------------------------------------------------------

    private fun produceRecipe(locked: Boolean, recipe: Recipe, placed: Placed) {
        // A locked recipe never reaches Farm; the toast shows the level the recipe needs.
        if (locked) {
            hud.toast(I18n.f("fail.level", recipe.level))
        } else {
            val result = farm.produce(placed, recipe, now())
            // An input shortage is the one failure handled here rather than by hud.fail. shortage
            // is set before rebuild() is called, so the rebuild already sees this building and
            // recipe.
            if (result is Result.Fail && result.reason == "inputs") {
                Sfx.error()
                shortage = Pair(placed.id, recipe)
                rebuild()
            } else if (result is Result.Fail) {
                hud.fail(result)
            } else {
                // Only a successful produce clears the remembered shortage. Failures other than
                // "inputs" leave it unchanged.
                shortage = null
                Sfx.factory()
                g.tutorial.event("produce")
            }
        }
    }

    /** Replaces the current recipe tooltip; shows a new one above [group] when [shown]. */
    private fun showRecipeTip(tip: Ref.ObjectRef<Actor?>, recipe: Recipe, group: Group, shown: Boolean) {
        // The old tip is always removed first, so a call with shown false just hides it. The
        // shared Ref lets several callbacks replace one tip.
        tip.element?.remove()
        tip.element = null
        if (shown) {
            tip.element = recipeTip(recipe)
            hud.popupLayer.addActor(tip.element)
            val pos = group.localToStageCoordinates(Vector2(50f, 110f))
            // Centers the tip horizontally over the group-local point (50, 110) once it is
            // converted to stage coordinates.
            tip.element!!.setPosition(pos.x - tip.element!!.width / 2, pos.y)
        }
    }

    /**
     * Elapsed time over duration, e.g. start 0, end 10000, now 2500 gives 0.25. The divisor is at
     * least 1 so a zero-length job can't divide by zero, and the result isn't clamped, so it can
     * pass 1 after the job ends.
     */
    private fun jobProgress(job: Job): Float =
        (now() - job.startAt).toFloat() / (job.endAt - job.startAt).coerceAtLeast(1L)

    private fun jobTimeLeft(job: Job): String = PanelHelpers.timeLeft(this, job.endAt, I18n)

    private fun finishJob(placed: Placed) {
        val result = farm.finishJob(placed, now())
        if (result is Result.Fail) hud.fail(result)
    }

    private fun jobSkipCost(job: Job): String = Content.skipCash(job.endAt - now()).toString()

    private fun jobAdHint(job: Job): String {
        val left = job.endAt - now()
        // No hint when one video or fewer would finish the job.
        if (farm.videosToFinish(left) <= 1) return ""
        // Turns the milliseconds one ad cuts into whole minutes, at least 1: 150000 ms gives 2,
        // and 30000 ms gives 0, raised to 1.
        return I18n.f("ad_speed", Math.max(1L, farm.adCut(left) / 60000L).toInt())
    }

    private fun watchLabel(): String = I18n.get("watch")

    private fun watchJobAd(placed: Placed) {
        watchAd("factory_speed") { adSkipJob(placed) }
    }

    private fun adSkipJob(placed: Placed) {
        // Only a successful skip plays the sound. Failures make no sound and no toast.
        if (farm.adSkip("job", placed, now()) is Result.Ok) Sfx.done()
    }

    // --- Animals -------------------------------------------------------

    /** Refresh key: fed flags, ready count and feed stock. */
    private fun farmStateKey(placed: Placed): String {
        // The key reads "[true, false]/1/4" for two animals, one fed, one ready and four feed, so
        // feeding, collecting or a change in stock each changes it. The !! means it is for animal
        // buildings only.
        val fed = placed.animals.map { it.fedAt > 0L }
        val ready = placed.animals.count { it.ready(now()) }
        val feed = farm.count(placed.def.animal!!.feed)
        return "$fed/$ready/$feed"
    }

    private fun buildFarm(placed: Placed): Actor {
        val def = placed.def.animal!!
        // Any type not listed falls through to "pig", and kind then picks the animal_ icon and the
        // animal sound.
        val kind = when (placed.type) {
            "goat_farm" -> "goat"
            "duck_pond" -> "duck"
            "sheep_farm" -> "sheep"
            "cow_barn" -> "cow"
            "chicken_coop" -> "chicken"
            "bee_farm" -> "bee"
            else -> "pig"
        }
        // 150 per animal plus 200, plus one more slot while below max: 3 animals with max 5 give
        // 800. A full pen of 1 gives 350, raised to the 620 minimum.
        val width = placed.animals.size * 150f + 200f + (if (placed.animals.size < def.max) 150f else 0f)
        val (window, body) = win(I18n.building(placed.type), width.coerceAtLeast(620f), 330f)
        val row = Table()
        val now = now()
        val cards = ArrayList<Group>()
        // Callbacks capture the animal's index at build time, so they refer to list positions as
        // they were when the panel was built.
        placed.animals.forEachIndexed { index, animal ->
            val card = Group()
            cards.add(card)
            card.setSize(140f, 190f)
            // Ready is tested before hunger, so a ready animal always gets the highlighted card
            // and product icon.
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
                val skip = adSkipButton("animal_skip", { animalMsLeft(animal) }, a.fontSmall) { adSkipAnimal(placed, index) }
                skip.setBounds(8f, 4f, 124f, 40f)
                card.addActor(skip)
                val buy = ui.button("btn_green", ui.itemIcon("cash", 22f), null, a.fontSmall) { finishAnimal(placed, index) }
                buy.pad(2f, 6f, 8f, 8f)
                buy.add(ui.live(a.fontSmall) { animalSkipCost(animal) }).padLeft(2f)
                val buyWidth = Math.max(buy.prefWidth, 78f)
                // Width is at least 78 and the button is right-aligned to x 136: a prefWidth of 60
                // becomes 78 and starts at x 58.
                buy.setBounds(136f - buyWidth, 148f, buyWidth, 40f)
                card.addActor(buy)
            } else {
                val excl = ui.icon("ui_excl", 30f)
                excl.setBounds(100f, 150f, 30f, 30f)
                card.addActor(excl)
            }
            ui.press(card) { pressAnimal(animal, placed, index, card, def, kind) }
            row.add(card).size(140f, 190f).pad(4f)
        }
        // The buy slot appears only while the pen is below def.max. Its price is drawn as
        // affordable when cash covers animalCost.
        if (placed.animals.size < def.max) {
            val add = ui.card("card_dim")
            val ghost = ui.icon("animal_$kind", 70f)
            ghost.color.a = 0.5f
            add.add(ghost).size(70f).row()
            add.add(ui.icon("ui_plus", 40f)).size(40f).row()
            add.add(ui.priceDark("cash", farm.animalCost(placed), farm.cash >= farm.animalCost(placed), 24f))
            ui.press(add) { buyAnimal(placed) }
            rw.x(row, add, 140f, 190f, 4f)
        }
        body.add(row).row()
        // Hungry animals take priority over ready ones for the hint, and "animals_busy" covers
        // everything else.
        val hint = if (placed.animals.any { it.hungry() }) "feed_hint"
        else if (placed.animals.any { it.ready(now) }) "animals_ready"
        else "animals_busy"
        body.add(ui.text(I18n.get(hint), a.fontBodySmall)).padTop(4f)
        window.setPosition((w - window.width) / 2, h - 360f)
        val root = Group()
        root.setBounds(0f, 0f, w, h)
        root.addActor(window)
        val feedBar = Table()
        PanelHelpers.setBackground(feedBar, this, "pill_dark")
        feedBar.pad(10f, 24f, 10f, 24f)
        val countLabel = ui.label(farm.count(def.feed).toString(), a.fontBig)
        countLabel.setAlignment(Align.bottomRight)
        val feedIcon = ui.stack(ui.itemIcon(def.feed, 90f), countLabel)
        feedIcon.touchable = Touchable.enabled
        // The listener gets the same card list and count label that are built here, so it can act
        // on these cards and update the shown feed count.
        feedIcon.addListener(FeedListener(this, def, cards, placed, kind, countLabel))
        feedBar.add(feedIcon).size(100f)
        feedBar.pack()
        // Centers the feed bar horizontally, 30 units above the bottom of the root group.
        feedBar.setPosition((w - feedBar.width) / 2, 30f)
        root.addActor(feedBar)
        return root
    }

    private fun animalTimeLeft(animal: Animal): String = PanelHelpers.timeLeft(this, animal.readyAt, I18n)

    private fun animalMsLeft(animal: Animal): Long = animal.readyAt - now()

    private fun adSkipAnimal(placed: Placed, index: Int): Result = farm.adSkip("animal", placed, now(), index)

    private fun finishAnimal(placed: Placed, index: Int) {
        val result = farm.finishAnimal(placed, index, now())
        if (result is Result.Fail) hud.fail(result) else Sfx.done()
    }

    private fun animalSkipCost(animal: Animal): String = Content.skipCash(animal.readyAt - now()).toString()

    /** Collects a ready animal, feeds a hungry one, otherwise reports it is still growing. */
    private fun pressAnimal(animal: Animal, placed: Placed, index: Int, card: Group, def: AnimalDef, kind: String) {
        val now = now()
        // Same order as the cards: collect if ready, else feed if hungry, else show the growing
        // toast.
        if (animal.ready(now)) {
            val result = farm.collectAnimal(placed, index, now)
            if (result is Result.Ok) {
                val stagePos = card.localToStageCoordinates(Vector2(70f, 100f))
                // Converts the card point (70, 100) to stage and then screen coordinates, so the
                // reward effect starts on the pressed card.
                val screenPos = hud.stage.stageToScreenCoordinates(stagePos)
                hud.rewardFx(screenPos.x, screenPos.y, PanelHelpers.singleItem(def.product, 1), 0,
                    Content.item(def.product).xp)
                g.tutorial.event("collect")
            } else {
                hud.fail(result)
            }
        } else if (animal.hungry()) {
            // The feed effect, sounds and tutorial event run only when feeding doesn't fail.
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
            PanelHelpers.toast("growing", 0, 2, null, hud)
        }
    }

    private fun buyAnimal(placed: Placed) {
        val result = farm.buyAnimal(placed)
        if (result is Result.Fail) hud.fail(result)
    }

    // --- Gifts ---------------------------------------------------------

    private fun giftsStateKey(): String {
        // The StringBuilder holds giftStep, toolChest and cashChest separated by slashes.
        // farm.videoCoins() and a slash are passed with it.
        val giftStep = farm.giftStep
        val toolChest = farm.toolChest
        val cashChest = farm.cashChest
        return androidx.datastore.preferences.protobuf.U_2.p(farm.videoCoins(), "/",
            StringBuilder().append(giftStep).append("/").append(toolChest).append("/").append(cashChest))
    }

    private fun buildGifts(): Actor {
        val root = Table()
        val track = Table()
        track.setBackground(ui.np("card"))
        track.pad(12f)
        val trackRule = rw.r("<get-DARK>(...)", ui, I18n.get("gift.track_rule"), a.fontBodySmall, 760f)
        val trackRuleCell = rw.p(trackRule, 1, track, trackRule, 760f)
        trackRuleCell.colspan(Content.gifts.size).padBottom(6f).row()
        for (step in Content.gifts.indices) {
            val reward = farm.giftReward(step)
            // Only the current step gets the "card_sel" background. Other steps are dimmed.
            val current = step == farm.giftStep
            val card = ui.card(if (current) "card_sel" else "card_dim")
            card.pad(6f)
            // A reward with cash above zero shows the cash icon and amount. Otherwise it shows
            // coins.
            card.add(ui.itemIcon(if (reward.cash > 0) "cash" else "coin", 56f)).size(56f).row()
            val mark = rw.t(card,
                ui.text(PanelHelpers.prefixed(if (reward.cash > 0) reward.cash else reward.coins, "+"), a.fontBig), this)
                .icon(if (step < farm.giftStep) "ui_check" else "ui_disc", 26f)
            // Steps already claimed (below giftStep) get a check. The current and later steps get
            // a tinted disc.
            if (step >= farm.giftStep) mark.color.set(Color.valueOf("c9a06d"))
            card.add(mark).size(26f)
            track.add(card).size(120f, 140f).pad(0f, 8f, 0f, 8f)
        }
        track.row()
        // The video button offers the reward of the current step, giftReward(giftStep).
        val next = farm.giftReward(farm.giftStep)
        adOffered("gift")
        track.add(ui.video(64f,
            ui.gives(if (next.cash > 0) "cash" else "coin", if (next.cash > 0) next.cash else next.coins)) { watchGift() })
            .colspan(Content.gifts.size).height(64f).padTop(8f)
        root.add(track).row()
        val chests = Table()
        // Builds the tool chest first, then the cash chest, each with its own progress counter.
        for (isTool in listOf(true, false)) {
            val progress = if (isTool) farm.toolChest else farm.cashChest
            // The tool chest needs Farm.TOOL_CHEST_VIDEOS videos and the cash chest needs Farm.CASH_CHEST_VIDEOS.
            val need = if (isTool) Farm.TOOL_CHEST_VIDEOS else Farm.CASH_CHEST_VIDEOS
            val chest = ui.card()
            chest.pad(10f)
            val title: Label = rw.r("<get-DARK>(...)", ui, I18n.get(if (isTool) "tool_chest" else "cash_chest"),
                a.fontBodySmall, 360f)
            title.setAlignment(Align.center)
            chest.add(title).width(360f).row()
            val prize = Table()
            prize.add(ui.icon(if (isTool) "ui_toolbox" else "icon_cash", 64f)).size(64f).padRight(8f)
            if (isTool) {
                prize.add(rw.r("<get-DARK>(...)", ui, I18n.get("gift.tool_prize"), a.fontBody, 250f)).width(250f)
            } else {
                prize.add(ui.text(PanelHelpers.prefixed(Farm.CASH_CHEST_CASH, "+"), a.fontBig))
            }
            chest.add(prize).row()
            val rule = rw.r("<get-DARK>(...)", ui,
                if (isTool) I18n.f("gift.tool_rule", need) else I18n.f("gift.cash_rule", need, Farm.CASH_CHEST_CASH),
                a.fontBodySmall, 360f)
            rw.p(rule, 1, chest, rule, 360f).padTop(2f).row()
            // The bar fills progress/need, e.g. 3 of 5 videos gives 0.6, beside a "progress/need"
            // style count label.
            chest.add(ui.stack(
                Bar(a.patch("bar_bg"), a.patch("bar_green")) { progress.toFloat() / need },
                ui.label(rw.u(progress, need, "/"), a.fontSmall))).size(220f, 26f).padTop(4f).row()
            // adOffered runs before each video button is added, as it does for the gift track
            // above.
            adOffered(if (isTool) "tool_chest" else "cash_chest")
            chest.add(ui.video(58f, ui.gives(I18n.get("gives.step"))) { watchChest(isTool) }).height(58f).padTop(6f)
            chests.add(chest).width(390f).pad(10f)
        }
        root.add(chests).row()
        val rate = rw.r("<get-DARK>(...)", ui, I18n.f("gift.rate", Farm.VIDEO_CASH), a.fontBodySmall, 800f)
        rw.p(rate, 1, root, rate, 800f).padTop(2f)
        // The track, both chests and the rate note are wrapped in one titled window.
        return winAround(I18n.get("gifts"), root)
    }

}
