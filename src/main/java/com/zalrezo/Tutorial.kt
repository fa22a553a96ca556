/*
 * Runs a step-numbered tutorial whose current step is stored in farm.tutorial, with DONE marking
 * completion. Each update first asks reached whether the farm state already satisfies a later step
 * and jumps there. Otherwise it shows the step's hint, pointer or dialogue once, tracked by shown.
 * Gameplay calls event with action strings to advance particular steps, and dialogue callbacks
 * advance the talk steps. After FOLD_AFTER seconds on a non-dialogue step the guide collapses to a
 * pill, and unfold restores it.
 */
package com.zalrezo

class Tutorial(private val game: ZalreZoGame) {
    /**
     * Grows only while on step 2, and is reset whenever the harvest condition lapses.
     */
    private var harvestHeld = 0f
    private var stepTime = 0f
    /**
     * Step whose guide was last displayed; -1 forces the next update to display it again.
     */
    private var shown = -1

    /** True while the guide is collapsed to the guide pill. */
    var folded = false
        private set

    private val farm get() = game.farm
    private val hud get() = game.hud
    val active: Boolean get() = farm.tutorial < DONE

    /** Restore the collapsed guide for the current step. */
    fun unfold() {
        // Resetting shown and stepTime makes the next update re-show the guide and restart the
        // fold countdown.
        folded = false; stepTime = 0f; shown = -1; hud.guidePill(false)
    }
    private fun go(step: Int) {
        farm.tutorial = step; shown = -1; stepTime = 0f
        folded = false; hud.guidePill(false)
        // Only go(DONE) logs skipped as 0; skip logs 1 itself because it does not call go.
        if (step >= DONE) Track.ev("tutorial_complete", "skipped" to 0)
        else Track.ev("tutorial_step", "step" to step)
    }

    /** Advances the current step when gameplay reports the action it asks for. */
    fun event(e: String) {
        if (!active) return
        // Unlisted steps ignore events and advance through dialogue callbacks or reached instead.
        when (farm.tutorial) {
            3 -> if (e == "sent") go(4)
            5 -> if (e == "placing:cow_barn") go(6)
            6 -> if (e == "built:cow_barn") go(7)
            7 -> if (e == "finished") go(8)
            8 -> if (e == "unwrap") go(9)
            // The open panel is closed first, because the step 10 pointer stays hidden while a
            // panel is open.
            9 -> if (e == "fed") { hud.panels.close(); go(10) }
            10 -> if (e == "collect") go(11)
            12 -> if (e == "placing:cottage") go(13)
            13 -> if (e == "built:cottage") go(14)
            14 -> if (e == "unwrap") go(15)
        }
    }

    /** The step the farm state has already reached from [step], or null to stay on it. */
    private fun reached(step: Int): Int? {
        val now = Clock.now()
        val barn = farm.find("cow_barn")
        val cottage = farm.placed.firstOrNull { it.type == "cottage" }
        // Reaching level 6 ends the tutorial from any step, before any step-specific rule is
        // checked.
        if (farm.level >= 6) return DONE
        // Step 2 also moves on if something was already sent, even before the harvest is
        // confirmed.
        if (step == 2 && (farm.stats["sent"] ?: 0) > 0) return 3
        if (step == 2 && harvested(now)) return 3
        if (step == 3 && (farm.stats["sent"] ?: 0) > 0) return 4
        // Owning a cow_barn while still at shop or placement steps skips straight to step 7.
        if (step in 5..6 && barn != null) return 7
        if (step == 7 && barn != null && !barn.building(now)) return 8
        if (step == 8 && barn != null && barn.active(now)) return 9
        if (step == 9 && barn != null && barn.animals.any { !it.hungry() }) return 10
        if (step == 10 && (farm.count("milk") > 0 || (farm.stats["made:milk"] ?: 0) > 0)) return 11
        if (step in 12..13 && cottage != null) return 14
        if (step == 14 && cottage != null && cottage.active(now)) return 15
        return null
    }

    // True once enough wheat is in and no field is ripe, held for HARVEST_HOLD seconds.
    private fun harvested(now: Long): Boolean {
        val harvestedDone = farm.count("wheat") >= 5
        val nothingRipe = farm.placed.none { it.def.isField && it.isRipe(now) }
        val ready = harvestedDone && nothingRipe && !hud.transientOpen
        if (!ready) harvestHeld = 0f
        // With dt of 0.016 per frame, about 50 consecutive ready frames must pass before 0.8
        // seconds is reached.
        return ready && harvestHeld >= HARVEST_HOLD
    }

    /**
     * This is called from the final rosa dialogue callback. It refreshes the HUD and triggers the
     * rating moment after completing.
     */
    private fun finishTutorial() {
        go(DONE)
        hud.refreshHud(); game.rating.moment("tutorial", farm)
    }

    /** Collapses the guide to the guide pill. */
    fun fold() {
        if (!active) return
        folded = true
        hud.hint(null); hud.point(false, null); hud.guidePill(true)
    }

    /** Ends the tutorial early. */
    fun skip() {
        // Sets the step directly rather than through go, so only the skipped-1 event is logged.
        farm.tutorial = DONE
        hud.hint(null); hud.point(false, null)
        hud.guidePill(false)
        folded = false
        Track.ev("tutorial_complete", "skipped" to 1)
    }

    fun update(dt: Float = 0f) {
        if (!active || game.visiting) return
        val step = farm.tutorial
        // Time is added before reached runs, so harvested sees the held duration including this
        // frame.
        if (step == 2) harvestHeld += dt
        // A player just doing the thing ends the step however it happened.
        reached(step)?.let {
            if (it == DONE) {
                go(DONE)
                // go does not clear the hint or pointer, so the DONE path clears them here.
                hud.hint(null); hud.point(false, null); hud.refreshHud()
            } else go(it)
            // Returning here means the new step's guide appears on the next update, not this one.
            return
        }
        stepTime += dt
        // stepTime is reset by go, so the 120-second fold counts from entry into the current step.
        if (!folded && stepTime > FOLD_AFTER && step !in TALK_STEPS) fold()
        // Don't interrupt an open panel; wait for it to close & retry.
        if (folded || shown == step || (hud.panels.open && step !in POPUP_STEPS)) return
        // Marking the step as shown keeps the guide from being rebuilt every frame.
        shown = step
        hud.hint(null); hud.point(false, null)
        when (step) {
            0 -> hud.say("mia", I18n.get("tut.hello")) { go(1) }
            1 -> hud.say("mia", I18n.get("tut.order")) { go(2) }
            2 -> {
                val now = Clock.now()
                // Prefers a ripe field to focus on, and falls back to any planted field.
                val target = farm.placed.firstOrNull { it.def.isField && it.isRipe(now) }
                    ?: farm.placed.firstOrNull { it.def.isField && it.crop != null }
                hud.hint(I18n.get("tut.harvest"))
                if (target != null) {
                    game.view.focus(target.x + 1f, target.y + 1f)
                    hud.point(false) {
                        // Uses a fresh Clock.now rather than the captured now, and yields null
                        // when nothing is ripe or a transient panel is open.
                        val ripe = farm.placed.firstOrNull { it.def.isField && it.isRipe(Clock.now()) }
                        if (ripe != null && !hud.transientOpen) hud.worldPoint(ripe.x + 1f, ripe.y + 1f, 40f) else null
                    }
                }
            }
            3 -> {
                val port = farm.find("balloon_port")
                if (port != null) {
                    hud.hint(I18n.get("tut.send"))
                    game.view.focus(port.x + 1.5f, port.y + 1.5f)
                    hud.point(false) { if (hud.panels.open) null else hud.worldPoint(port.x + 1.5f, port.y + 1.5f, 200f) }
                }
            }
            4 -> hud.say("mia", I18n.get("tut.cowbarn")) { go(5) }
            5 -> { hud.hint(I18n.get("tut.cowbarn2")); hud.point(true) { if (hud.panels.open) null else hud.actorPoint(hud.shopButton) } }
            6 -> hud.hint(I18n.get("tut.place"))
            7 -> farm.find("cow_barn")?.let {
                hud.hint(I18n.get("tut.speed")); hud.point(false) { hud.worldPoint(it.x + 2f, it.y + 2f, 80f) }
            }
            8 -> farm.find("cow_barn")?.let {
                hud.hint(I18n.get("tut.unwrap")); hud.point(false) { hud.worldPoint(it.x + 2f, it.y + 2f, 160f) }
            }
            9 -> farm.find("cow_barn")?.let {
                hud.hint(I18n.get("tut.feed")); hud.point(false) { if (hud.panels.open) null else hud.worldPoint(it.x + 2f, it.y + 2f, 120f) }
            }
            10 -> farm.find("cow_barn")?.let {
                hud.hint(I18n.get("tut.collect")); hud.point(false) { if (hud.panels.open) null else hud.worldPoint(it.x + 2f, it.y + 2f, 120f) }
            }
            11 -> hud.say("mia", I18n.get("tut.houses")) { go(12) }
            12 -> { hud.hint(I18n.get("tut.houses2")); hud.point(true) { if (hud.panels.open) null else hud.actorPoint(hud.shopButton) } }
            13 -> hud.hint(I18n.get("tut.place"))
            14 -> farm.find("cottage")?.let {
                hud.hint(if (it.building(Clock.now())) I18n.get("tut.speed") else I18n.get("tut.unwrap"))
                hud.point(false) { hud.worldPoint(it.x + 1f, it.y + 1f, 120f) }
                // Clearing shown re-displays this step on every update, so the hint switches from
                // speed to unwrap once the cottage finishes building.
                shown = -1
            }
            15 -> hud.say("rosa", I18n.get("tut.done")) { finishTutorial() }
        }
    }

    companion object {
        /**
         * Sentinel above every real step number, which runs from 0 to 15.
         */
        const val DONE = 99

        // Steps whose guide still shows while a panel is open.
        val POPUP_STEPS = setOf(5, 12)
        // Dialogue steps: never folded automatically.
        val TALK_STEPS = setOf(0, 1, 4, 11, 15)

        /** Folds the full guide to the pill after this many seconds per step. */
        const val FOLD_AFTER = 120f

        /**
         * Seconds that the harvest condition must hold continuously before step 2 advances.
         */
        const val HARVEST_HOLD = 0.8f
    }
}
