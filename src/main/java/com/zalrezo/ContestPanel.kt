/*
 * Builds the monthly contest window on Panels. openContest checks farm level and then
 * availability, loads the ballot only if it is empty, refreshes results and prizes, and hands show
 * a key plus a builder for contestWindow. The window has a header with the month's theme and a
 * countdown, then three columns: the farm's own entry, the ballot of other towns, and the last
 * winners with the first pending prize. Buttons call into Contest, and its callbacks answer with a
 * sound and a toast.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

/**
 * Muted colour for secondary text: the empty-ballot note, the winners' theme line and vote counts.
 */
private val SOFT_TXT = Color.valueOf("8a6a4a")

internal fun Panels.openContest() {
    // Contest is gated at farm level Contest.LEVEL, checked before availability so low-level farms get the
    // level message.
    if (farm.level < Contest.LEVEL) { hud.toast(I18n.f("fail.level", Contest.LEVEL)); return }
    if (!Contest.available(farm)) { hud.toast(I18n.get("contest.offline")); return }
    // An existing ballot is kept when the panel is reopened, so only the "more" button reloads a
    // non-empty ballot.
    if (Contest.ballot.isEmpty()) Contest.loadBallot(farm)
    Contest.loadResults()
    Contest.pollPrizes(farm)
    // key built from the current contest state
    show("contest", {
        "${Contest.version}/${farm.contest.enteredMonth}/${farm.contest.votesToday}/${farm.contest.voteDay}/${Contest.visited.size}/${now() / 60000}"
    }) { contestWindow() }
}

private fun Panels.contestWindow(): Actor {
    // Width is w minus 40, capped at 1240. For example, w = 1000 gives 960, which leaves a 320
    // ballot column (960 - 640) and 480 for the header text.
    val winWidth = minOf(w - 40f, 1240f)
    // win returns a pair. The first part is the actor this function returns, and the second is the
    // table filled below.
    val inner = win(I18n.get("contest"), winWidth, 640f)
    val root = inner.first
    val body = inner.second
    body.top()
    // Captured once, so the entry and ballot cards judge entry status and votes left at the same
    // instant.
    val now = now()
    val m = Contest.month(now)

    body.add(Table().also { head ->
        head.add(ui.icon("ui_trophy", 60f)).size(66f)
        head.add(Table().also { info ->
            info.add(ui.text(I18n.f("contest.theme", I18n.get("contest.t." + Contest.theme(m))), a.fontBig)).left().row()
            info.add(ui.text(I18n.get("contest.how"), a.fontBodySmall, DARK, winWidth - 480f)
                .apply { setAlignment(Align.left) }).width(winWidth - 480f).left()
        }).left().padLeft(8f).expandX()
        // Text comes from a lambda that calls contestEndsText, not from a fixed string.
        head.add(ui.live(a.fontBody, DARK) { contestEndsText() }).right().padRight(12f)
    }).growX().row()

    body.add(Table().also { cols ->
        cols.top()
        cols.add(entryCard(now)).width(270f).height(410f).top().padRight(10f)
        cols.add(ballotCard(now)).width(winWidth - 640f).height(410f).top().padRight(10f)
        cols.add(winnersCard()).width(300f).height(410f).top()
    }).padTop(8f)

    return root
}

/**
 * Takes a fresh now() rather than the window's captured time, finds that month's end and formats
 * the time left.
 */
private fun Panels.contestEndsText(): String = I18n.f("ends_in", formatTimeLeft(Contest.monthEnds(Contest.month(now())), I18n))

private fun Panels.ballotCard(now: Long): Actor = ui.card("card").also { card ->
    card.top().pad(12f)
    card.add(Table().also { head ->
        head.add(ui.text(I18n.get("contest.vote"), a.fontBig)).left().expandX()
        head.add(ui.text(I18n.f("contest.votes_left", farm.contest.votesLeft(now), Contest.VOTES_A_DAY), a.fontBody, DARK)).right()
    }).growX().row()
    card.add(Table().also { grid ->
        if (Contest.ballot.isEmpty()) {
            grid.add(ui.text(I18n.get("contest.none"), a.fontBodySmall, SOFT_TXT, 400f).apply { setAlignment(Align.center) }).width(400f).padTop(40f)
        } else for (e in Contest.ballot) grid.add(ballotTown(e, now)).width(166f).height(270f).pad(4f)
    }).expand().row()
    card.add(ui.button("btn_orange", ui.icon("ui_rotate", 28f), I18n.get("contest.more"), a.font) { Contest.loadBallot(farm) }).height(54f)
}

/**
 * The card style shows whether this town's uid is already in Contest.visited.
 */
private fun Panels.ballotTown(e: ContestEntry, now: Long): Actor = ui.card(if (e.uid in Contest.visited) "card_sel" else "card_dim").also { t ->
    t.top().pad(6f)
    t.add(ui.stack(ui.icon(e.face, 88f), Table().also { it.add(ui.stack(ui.icon("ui_star", 38f), ui.label(e.level.toString(), a.fontSmall))).size(38f).expand().bottom().right() })).size(92f).row()
    t.add(ui.text(e.name, a.fontBody, DARK, 150f).apply { setAlignment(Align.center) }).width(150f).row()
    t.add().expandY().row()
    // Closes the panel before visiting. The month is read from Clock.now() at click time, not from
    // the captured now.
    t.add(ui.button("btn_blue", null, I18n.get("visit"), a.fontSmall) { close(); g.visitEntry(e, Contest.month(Clock.now())) }.apply { pad(2f, 10f, 8f, 10f) }).height(46f).width(146f).row()
    // The button is green only when the town was visited and votes remain, and grey otherwise.
    // Every click still calls castVote, and the result code decides what happens.
    t.add(ui.button(if (e.uid in Contest.visited && farm.contest.votesLeft(now) > 0) "btn_green" else "btn_grey", ui.icon("ui_new", 24f), I18n.get("contest.vote_btn"), a.fontSmall) { castVote(e) }.apply { pad(2f, 10f, 8f, 10f) }).height(46f).width(146f).padTop(4f)
}

/**
 * Entry status is checked here for the card style and again below with the same now, so both
 * agree.
 */
private fun Panels.entryCard(now: Long): Actor = ui.card(if (Contest.entered(farm, now)) "card_sel" else "card").also { card ->
    card.top().pad(12f)
    card.add(ui.text(I18n.get("contest.yours"), a.fontBig)).row()
    val entered = Contest.entered(farm, now)
    card.add(ui.text(I18n.get(if (entered) "contest.entered" else "contest.enter_info"), a.fontBodySmall, DARK, 260f).apply { setAlignment(Align.center) }).width(260f).padTop(8f).row()
    card.add().expandY().row()
    // The same button enters or updates the entry. Contest.enter reports a boolean that picks the
    // success or error sound and toast.
    card.add(ui.button(if (entered) "btn_blue" else "btn_green", ui.icon("ui_camera", 30f), I18n.get(if (entered) "contest.update" else "contest.enter"), a.font) {
        Contest.enter(farm) { ok ->
            if (ok) { Sfx.done(); hud.toast(I18n.get("contest.entered_toast")) } else { Sfx.error(); hud.toast(I18n.get("contest.error")) }
        }
    }).height(60f).width(250f)
}

private fun Panels.winnersCard(): Actor = ui.card("card").also { card ->
    card.top().pad(12f)
    // Only the first pending prize gets a card, above the winners list.
    Contest.prizes.firstOrNull()?.let { p -> card.add(contestPrizeCard(p)).width(276f).padBottom(8f).row() }
    card.add(ui.text(I18n.get("contest.last"), a.fontBig)).row()
    if (Contest.winners.isEmpty()) {
        card.add(ui.text(I18n.get("contest.last_none"), a.fontBodySmall, SOFT_TXT, 260f).apply { setAlignment(Align.center) }).width(260f).padTop(30f)
    }
    else {
        card.add(ui.text(I18n.get("contest.t." + Contest.theme(Contest.winnersMonth)), a.fontBodySmall, SOFT_TXT)).padBottom(6f).row()
        // Lists at most 3 winners, or 2 when prizes is not empty. TROPHIES is indexed by position,
        // so it must hold at least that many ids.
        Contest.winners.take(if (Contest.prizes.isEmpty()) 3 else 2).forEachIndexed { i, e ->
            card.add(Table().also { row ->
                row.add(ui.icon(Content.buildings[Contest.TROPHIES[i]]?.sprite ?: "ui_trophy", 34f)).size(36f)
                row.add(ui.icon(e.face, 42f)).size(44f).padLeft(2f)
                row.add(Table().also { txt ->
                    txt.add(ui.label(if (e.name.length > 13) e.name.take(12) + "…" else e.name, a.fontBodySmall, DARK)).left().row()
                    txt.add(ui.label(I18n.f("contest.votes", e.votes), a.fontSmall, SOFT_TXT)).left()
                }).padLeft(6f).expandX().left()
                // Visits use winnersMonth, the month the winners came from, not the current month.
                row.add(ui.button("btn_blue", null, I18n.get("visit"), a.fontSmall) { close(); g.visitEntry(e, Contest.winnersMonth) }.apply { pad(2f, 8f, 8f, 8f) }).height(40f)
            }).growX().padTop(4f).row()
        }
    }
}

private fun Panels.contestPrizeCard(p: ContestPrize): Actor = ui.card("card_sel").also { c ->
    c.pad(6f)
    c.add(ui.icon(p.decor?.let { Content.buildings[it]?.sprite } ?: "ui_trophy", 52f)).size(56f)
    // Rank text appears only when rank is in 1..of and votes > 0. For example, rank 2 of 50 with
    // 10 votes shows the rank, while rank 0 or 0 votes shows the participation text.
    c.add(ui.text(if (p.rank in 1..p.of && p.votes > 0) I18n.f("contest.prize_rank", p.rank, p.of) else I18n.get("contest.prize_part"), a.fontBody, DARK, 190f)).width(190f).padLeft(6f).left().row()
    c.add(Table().also { pr ->
        if (p.cash > 0) pr.add(ui.priceDark("cash", p.cash, size = 28f)).padRight(10f)
        pr.add(ui.button("btn_green", null, I18n.get("claim"), a.font) { claimPrize(p) }).height(50f)
    }).colspan(2).padTop(4f)
}

/**
 * Rewards play only when Contest.claim returns true. The cash goes to rewardFromCenter with an
 * empty map and zeros, and a decor prize adds a toast naming the building.
 */
private fun Panels.claimPrize(p: ContestPrize) { if (Contest.claim(farm, p)) { hud.rewardFromCenter(emptyMap(), 0, 0, p.cash); p.decor?.let { hud.toast(I18n.f("free_decor", I18n.building(it))) }; Sfx.reward() } }

/**
 * after runs on every result. "ok" toasts the voted name, and any other code r selects the message
 * key contest.vote.r.
 */
fun Panels.castVote(e: ContestEntry, after: () -> Unit = {}) {
    Contest.vote(g.home, e) { r ->
        if (r == "ok") { Sfx.pop(); hud.toast(I18n.f("contest.voted", e.name)) } else { Sfx.error(); hud.toast(I18n.get("contest.vote." + r)) }
        after()
    }
}
