/*
 * Builds the ranking window: a header of board and scope tabs, a left card with the player's own
 * standing and any unclaimed prize, and a right card with a scrolling leaderboard. Panels.openRank
 * is the entry point: it checks availability, starts loading boards, the prize and the scoped
 * list, then passes rankWindow and a cache key to show. The selected board and scope live in
 * RankUi.board and RankUi.scope. Tabs change them and reopen the window, so every card is rebuilt
 * from the Rank data present at that moment. Rows open another farm when pressed or offer a
 * report, and the prize card claims rewards and saves.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.min

/**
 * SOFT is used for secondary captions and hints, and WARM for score and points values.
 */
private val SOFT = Color.valueOf("8a6a4a")
private val WARM = Color.valueOf("7a3a16")

/** Card for last week's unclaimed prize, with a claim button. */
private fun prizeCard(p: Panels, prize: RankPrize): Actor {
    val c = p.ui.card("card_gold"); c.pad(8f)
    // A decor id that has no building, or a building without a sprite, falls back to the band
    // icon, the same as a prize with no decor.
    val deco = prize.decor?.let { id -> Content.buildings[id]?.sprite
        ?.let { p.ui.icon(it, 60f) } } ?: bandIcon(p, prize.band, 56f)
    c.add(deco).size(62f)
    val info = Table()
    // Places 1 to 3 are named directly; any other place is described by its band, so prize.band
    // must be a valid index into Rank.BAND_NAMES.
    val place = if (prize.place in 1..3)
        I18n.f("rank.prize_place", prize.place)
    else I18n.f("rank.prize_band", I18n.get("rank.band." + Rank.BAND_NAMES[prize.band]))
    info.add(p.ui.text(I18n.get("rank.last_week"), p.a.fontBodySmall, SOFT)).left().row()
    info.add(p.ui.text(place, p.a.fontBody, DARK, 240f)).width(240f).left().row()
    val money = Table()
    // Each reward part is added only when it is positive, so a prize with all parts at zero shows
    // an empty money row.
    if (prize.cash > 0) money.add(p.ui.priceDark("cash", prize.cash, size = 26f)).padRight(8f)
    if (prize.tools > 0) money.add(p.ui.text("+${prize.tools} ${I18n.get("rank.tools")}",
        p.a.fontBodySmall, DARK)).padRight(8f)
    if (prize.coins > 0) money.add(p.ui.priceDark("coin", prize.coins, size = 26f))
    info.add(money).left().row()
    c.add(info).padLeft(8f).expandX().left().row()
    // colspan(2) puts the button on its own row under both the decor column and the info column.
    c.add(p.ui.button("btn_green", null, I18n.get("claim"),
        p.a.font) { claimPrize(p, prize) })
        .colspan(2).height(52f).width(220f).padTop(6f)
    return c
}

private fun claimPrize(p: Panels, prize: RankPrize) {
    // When Rank.claim returns null the claim stops here, with no sound, reward animation or save.
    val rewards = Rank.claim(p.farm, prize) ?: return
    Sfx.cash()
    p.hud.rewardFromCenter(rewards, prize.coins, 0, prize.cash)
    p.hud.toast(I18n.get("rank.claimed"))
    p.g.save(true)
}

private fun showReportResult(p: Panels, reported: Boolean) {
    p.hud.toast(I18n.get(if (reported) "rank.reported" else "rank.offline"))
}

private fun bandIcon(p: Panels, b: Int, size: Float): Actor = p.ui.bandMark(b, size)

/**
 * Measures the time left until the start of the week after nowWeek. The header captures nowWeek
 * once, so the live label keeps counting toward that boundary until the window is rebuilt.
 */
private fun endsInText(nowWeek: Int): String =
    I18n.f("ends_in", I18n.time(Rank.weekStart(nowWeek + 1) - Rank.serverNow()))

private fun selectLevelBoard() {
    RankUi.board = "level"
}

private fun selectWeekBoard() {
    RankUi.board = "week"
}

/**
 * The world scope needs no load here. Other scopes load the board for "friends" or the country
 * code, passing a trailing true that openRank's own call leaves out.
 */
private fun selectScope(scope: String, p: Panels, country: String) {
    RankUi.scope = scope
    if (scope != "world")
        Rank.loadList(p.farm, RankUi.board, if (scope == "friends") "friends" else country, true)
}

private fun rankWindow(p: Panels, country: String): Actor {
    // The window is 40 narrower than the panel, capped at 1240. For example, p.w 1000 gives w 960
    // and a list card of 520 beside the 360-wide standing card.
    val w = min(p.w - 40f, 1240f)
    val (win, inner) = p.win(I18n.get("rank"), w, 650f)
    inner.top()
    // header: board and scope tabs
    inner.add(header(p, w, country)).width(w - 60f).row()
    // main block
    val body = Table()
    body.top()
    body.add(standingCard(p)).width(360f).height(450f).top().padRight(12f)
    body.add(listCard(p, country, w - 440f)).width(w - 440f).height(450f).top()
    inner.add(body).padTop(6f).row()
    val howLabel = if (RankUi.board == "week") "rank.how_week" else "rank.how_level"
    val how = p.ui.text(I18n.get(howLabel), p.a.fontBodySmall, SOFT, w - 80f)
    how.setAlignment(Align.center)
    inner.add(how).width(w - 80f).padTop(4f)
    return win
}

private fun header(p: Panels, w: Float, country: String): Actor {
    val t = Table()
    t.add(headerTab(p, "level", I18n.get("rank.board_level"), RankUi.board == "level") { selectLevelBoard() })
        .height(54f).padRight(6f)
    t.add(headerTab(p, "week", I18n.get("rank.board_week"), RankUi.board == "week") { selectWeekBoard() })
        .height(54f).padRight(24f)
    // The country tab is offered only for a two-character country code. openRank also drops a
    // country scope back to world in that case.
    val scopes = listOfNotNull("world", if (country.length == 2) "country" else null, "friends")
    for (s in scopes) {
        val ttl = when (s) {
            "country" -> Rank.country(country)
            "friends" -> I18n.get("rank.friends")
            else -> I18n.get("rank.world")
        }
        t.add(headerTab(p, s, ttl, RankUi.scope == s) {
                selectScope(s, p, country) }).height(54f).padRight(6f)
    }
    // The monthly town contest opens from the boards while it runs.
    if (Contest.on) t.add(p.small("btn_green", "contest", "ui_trophy") { p.openContest() }).height(54f).padRight(6f)
    // This empty expanding cell pushes the countdown to the right edge.
    t.add().expandX()
    if (RankUi.board == "week") {
        val week = Rank.week(Rank.serverNow())
        t.add(p.ui.live(p.a.fontBody, DARK) { endsInText(week) }).right()
    }
    // pack computes prefWidth before the fit check. For example, a prefWidth of 1200 in a span of
    // 900 scales the header to 0.75. setTransform is needed for the scale to affect how the
    // children draw.
    t.pack()
    // scale the header down when it doesn't fit into the panel
    val span = w - 60f
    if (t.prefWidth > span) {
        t.setTransform(true)
        t.setScale(span / t.prefWidth)
    }
    return t
}

private fun headerTab(p: Panels, key: String, label: String, active: Boolean, click: () -> Unit): Actor {
    val box = Table()
    box.setBackground(p.ui.np(if (active) "tab_sel" else "tab"))
    box.add(p.ui.label(label, p.a.font,
            if (active) DARK else Color.WHITE)).pad(0f, 14f, 4f, 14f)
    val btn = p.ui.press(box) { onTabPressed(click, p, active) }
    btn.name = key
    return btn
}

/**
 * Pressing the tab that is already active does nothing. Otherwise click runs first so RankUi holds
 * the new choice, and only then does openRank rebuild the window with it.
 */
private fun onTabPressed(click: () -> Unit, p: Panels, active: Boolean) {
    if (active) return
    Sfx.pop()
    click()
    p.openRank()
}

// ─── right card: the list itself ───────────────────────────────────────────
private fun listCard(p: Panels, country: String, width: Float): Actor {
    val card = p.ui.card("card")
    card.top().pad(8f)
    // a cached week board only counts for the current week
    val week = RankUi.board == "week"
    val world = RankUi.scope == "world"
    // World scope uses the global cached boards, and the week top counts only if weekTopWeek is
    // the current server week. Other scopes use Rank.list only when Rank.listFor matches
    // "board:key", for example "week:friends". A list loaded for a different board or scope shows
    // as empty until the matching one arrives.
    val list: List<RankRow> = if (world) {
        (if (week) (Rank.weekTop.takeIf { Rank.weekTopWeek == Rank.week(Rank.serverNow()) } ?: emptyList<RankRow>())
        else Rank.levelTop) } else if (Rank.listFor ==
        "${RankUi.board}:${if (RankUi.scope == "friends") "friends" else country}") Rank.list else emptyList<RankRow>()
    // A member count is known only for the world scope. A value of 0 gives a title without the
    // count.
    val members = if (RankUi.scope == "world")
        (if (week) Rank.weekOf else Rank.levelOf) else 0
    val ttl = when (RankUi.scope) {
        "world" -> if (members > 0) I18n.f("rank.world_of", grouped(members))
        else I18n.get("rank.world")
        "country" -> Rank.country(country)
        else -> I18n.get("rank.friends")
    }
    card.add(p.ui.text(ttl, p.a.fontBody, SOFT)).left().padLeft(6f).row()
    val content = Table()
    content.top()
    if (list.isEmpty()) {
        val empty = p.ui.text(I18n.get("rank.empty"), p.a.fontBody, SOFT, width - 60f)
        empty.setAlignment(Align.center)
        content.add(empty).width(width - 60f).padTop(80f)
    }
    // identical scores share one place number
    var place = 0
    var lastScore = Double.NaN
    for ((i, r) in list.withIndex()) {
        if (r.score != lastScore) {
            place = i + 1
            lastScore = r.score
        }
        content.add(listRow(p, r, place, week, width - 40f)).width(width - 40f).height(58f).pad(2f).row()
    }
    // Scrolling is vertical only, with overscroll allowed only vertically.
    val pane = ScrollPane(content)
    pane.setScrollingDisabled(true, false)
    pane.setOverscroll(false, true)
    card.add(pane).grow()
    return card
}

private fun listRow(p: Panels, r: RankRow, place: Int, week: Boolean, width: Float): Actor {
    // The player's own row is highlighted, gets no report flag and cannot be pressed to visit.
    val mine = r.uid == Cloud.uid
    val row = p.ui.card(if (mine) "card_sel" else "card_dim")
    row.pad(2f, 8f, 2f, 10f)
    // the first three get a trophy icon instead of a number
    val lead: Actor
    if (place in 1..3) {
        // Rank.TROPHIES is indexed by place minus one. A missing building or sprite falls back to
        // the generic trophy icon.
        val trophy = Content.buildings[Rank.TROPHIES[place - 1]]?.sprite
        lead = (trophy
            ?.let { p.ui.icon(it, 46f) } ?: p.ui.icon("ui_trophy", 42f))
    } else {
        lead = p.ui.text(grouped(place), p.a.fontBody, DARK)
    }
    row.add(lead).width(66f)
    row.add(p.ui.avatar(r.face, 46f, r.pass)).size(46f).padLeft(4f)
    val who = Table()
    who.add(p.ui.text(shorten(Rank.nameOf(r.name), 22), p.a.fontBody, DARK)).left().row()
    val line1 = I18n.f("rank.level_n", r.level)
    // The country is left out when the code is empty and in the country scope, where every row
    // shares it.
    val country = r.cc.takeIf { it.isNotEmpty() && RankUi.scope != "country" }?.let { Rank.country(it) }
    val line2 = listOfNotNull(line1, country).joinToString("  ·  ")
    who.add(p.ui.text(line2, p.a.fontBodySmall, SOFT)).left()
    row.add(who).expandX().left().padLeft(10f)
    // Weekly scores show as whole points, truncated by toInt. The level board formats the raw
    // score through Rank.levelText.
    val value = if (week) I18n.f("rank.pts_short", grouped(r.score.toInt())) else Rank.levelText(r.score)
    row.add(p.ui.text(value, p.a.fontBody, WARM)).right()
    // report a suspicious player
    if (!mine && !r.name.isBlank() && r.uid !in p.farm.rank.reported) {
        val flag = p.ui.icon("ui_excl", 24f).apply { color.set(0.55f, 0.5f, 0.45f, 0.45f) }
        row.add(p.ui.press(Table().also { it.add(flag).size(24f) }) {
            askReport(p, r)
        }).size(40f).padLeft(8f)
    }
    if (!mine) p.ui.press(row) { visitMiniRow(p, r) }
    return row
}

private fun visitMiniRow(p: Panels, r: RankRow) {
    p.close()
    p.g.visit(r.ref())
}

/**
 * A null r means the player's own row, which uses the profile name and the given score. A place of
 * 0 or less leaves the place cell blank.
 */
private fun miniRow(p: Panels, r: RankRow?, place: Int, week: Boolean, mine: Boolean, score: Double = 0.0): Actor {
    val row = p.ui.card(if (mine) "card_sel" else "card_dim")
    row.pad(1f, 6f, 1f, 6f)
    row.add(p.ui.text(if (place > 0) grouped(place) else "", p.a.fontBodySmall, SOFT))
        .width(58f).left()
    val who = if (r != null) Rank.nameOf(r.name) else Profile.name(p.farm)
    row.add(p.ui.text(shorten(who, 13), p.a.fontBodySmall, DARK)).expandX().left().padRight(8f)
    val num = r?.score ?: score
    val value = if (week) grouped(num.toInt()) else Rank.levelText(num)
    row.add(p.ui.text(value, p.a.fontBodySmall, WARM)).right()
    // Only rows of other players can be pressed, and pressing one closes the panel and visits that
    // farm.
    if (r != null && r.uid != Cloud.uid) p.ui.press(row) { visitMiniRow(p, r) }
    return row
}

/**
 * Both answers reopen the ranking window. A confirm first sends the report, and its outcome
 * arrives later through the callback as a toast.
 */
private fun askReport(p: Panels, row: RankRow) {
    p.ask(I18n.get("rank.report"), I18n.f("rank.report_q", row.name),
        I18n.get("rank.report"), I18n.get("no"),
        { p.openRank() }) {
        Rank.report(p.farm, row) { showReportResult(p, it) }
        p.openRank()
    }
}

private fun standingCard(p: Panels): Actor {
    val card = p.ui.card("card")
    card.top().pad(10f, 6f, 10f, 6f)
    val content = Table()
    content.top()
    val pane = ScrollPane(content)
    pane.setScrollingDisabled(true, false)
    pane.setOverscroll(false, true)
    card.add(pane).grow()
    // An unclaimed prize, if any, sits at the top of the standing card.
    Rank.prize?.let { content.add(prizeCard(p, it)).width(336f).padBottom(8f).row() }
    val week = RankUi.board == "week"
    val head = Table()
    head.add(p.ui.avatar(Profile.face(p.farm, p.a), 64f, p.farm.member(p.now()))).size(64f)
    head.add(p.ui.text(Profile.name(p.farm), p.a.fontBody, DARK, 240f)).width(240f).padLeft(10f).left()
    content.add(head).left().row()
    // The weekly board stays locked below level Rank.WEEK_LEVEL.
    if (week && p.farm.level < Rank.WEEK_LEVEL) {
        val locked = p.ui.text(I18n.f("rank.week_locked", Rank.WEEK_LEVEL),
                p.a.fontBody, SOFT, 320f)
        locked.setAlignment(Align.center)
        content.add(locked).width(320f)
            .padTop(40f).row()
        return card
    }
    val mine = if (week) {
        // A weekly standing stored for an earlier week is treated as missing.
        if (Rank.now != null && Rank.nowWeek == Rank.week(Rank.serverNow())) Rank.now else null
    } else Rank.level
    // Weekly points come from the farm's own record for the current week. For the level board this
    // is null.
    val score = if (week) (p.farm.rank.weekPoints(Rank.week(Rank.serverNow())).toDouble()) else null
    if (mine == null || mine.place <= 0) {
        // "rank.week_start" is shown when the player has no points this week; otherwise the place
        // is treated as still being looked up.
        val hint = if (week && (score ?: 0.0) <= 0.0) "rank.week_start" else "rank.finding"
        val hintLabel = p.ui.text(I18n.get(hint), p.a.fontBody, SOFT, 320f)
        hintLabel.setAlignment(Align.center)
        content.add(hintLabel).width(320f)
            .padTop(30f).row()
        if (week) content.add(p.ui.label(
            I18n.f("rank.points", grouped((score ?: 0.0).toInt())), p.a.fontBig)).padTop(10f).row()
        return card
    }
    // An inexact place is shown with the approximate wording.
    val place = if (mine.exact) I18n.f("rank.place", grouped(mine.place))
    else I18n.f("rank.place_about", grouped(mine.place))
    val placeRow = Table()
    // the band the current place falls into, shown next to the place
    if (week) Rank.bandOf(mine.place, mine.of).takeIf { it >= 0 }?.let {
        placeRow.add(bandIcon(p, it, 54f)).size(56f).padRight(6f)
    }
    placeRow.add(p.ui.label(place, p.a.fontBig))
    content.add(placeRow).padTop(6f).row()
    content.add(p.ui.text(I18n.f("rank.of_top", grouped(mine.of), Rank.share(mine.place, mine.of)),
        p.a.fontBodySmall, SOFT)).row()
    // For the weekly board the local points take precedence over the server's mine.score.
    val pts = if (week) I18n.f("rank.points", grouped((score ?: mine.score).toInt())) else Rank.levelText(mine.score)
    content.add(p.ui.text(pts, p.a.fontBody, WARM)).padTop(2f).row()
    if (week) Rank.bandOf(mine.place, mine.of).takeIf { it >= 0 }?.let { band ->
        val now = p.ui.text(I18n.f("rank.band_now", I18n.get("rank.band." + Rank.BAND_NAMES[band])),
            p.a.fontBodySmall, SOFT, 320f)
        now.setAlignment(Align.center)
        content.add(now).width(320f).row()
    }
    // who is next to pass, then the neighbours around the player's place
    // (up to two above, the player, up to two below)
    val next = mine.above.firstOrNull()
    val ahead = when {
        // The gap is truncated and then raised by one, so passing is a strict lead. For example,
        // 1200 against 1150 asks for 51 points.
        next != null && week -> I18n.f("rank.pass_week",
            grouped((next.score - mine.score).toInt() + 1), Rank.nameOf(next.name))
        next != null -> I18n.f("rank.pass_level", Rank.nameOf(next.name), Rank.levelText(next.score))
        // With nobody above, only place 1 gets a message; any other place shows none.
        mine.place == 1 -> I18n.get("rank.first")
        else -> null
    }
    ahead?.let {
        val aheadLabel = p.ui.text(it, p.a.fontBodySmall, if (next != null) DARK else WARM, 320f)
        aheadLabel.setAlignment(Align.center)
        content.add(aheadLabel).width(320f).padTop(8f).row()
    }
    val column = Table()
    // mine.above lists the nearest player first, the same one used as next. Two entries are taken
    // and reversed so the farther one is drawn on top. For example, place 10 with three above
    // gives places 8 and 9; with one above it gives 9.
    for ((i, r) in mine.above.take(2).reversed().withIndex())
        column.add(miniRow(p, r, mine.place - min(2, mine.above.size) + i, week, false))
            .width(330f).height(38f).pad(1f).row()
    column.add(miniRow(p, null, mine.place, week, true, mine.score)).width(330f).height(38f).pad(1f).row()
    for ((i, r) in mine.below.take(2).withIndex())
        // Players below get places place+1 and place+2.
        column.add(miniRow(p, r, mine.place + 1 + i, week, false)).width(330f).height(38f).pad(1f).row()
    content.add(column).padTop(6f).row()
    return card
}

/**
 * The key changes with Rank.version, the board, the scope, and each time p.now() crosses a
 * multiple of 60000.
 */
private fun cacheKey(p: Panels): String =
    "${Rank.version}/${RankUi.board}/${RankUi.scope}/${p.now() / 60000}"

fun Panels.openRank() {
    if (!Rank.available(farm)) {
        hud.toast(I18n.get("rank.offline"))
        return
    }
    val country = Rank.myCountry
    // no known country: fall back to the world board
    if (RankUi.scope == "country" && country.length != 2) RankUi.scope = "world"
    // Loading starts before show, so the first build uses whatever data is cached and the cache
    // key picks up later changes.
    Rank.loadBoards()
    Rank.checkPrize(farm)
    if (RankUi.scope != "world")
        Rank.loadList(farm, RankUi.board, if (RankUi.scope == "friends") "friends" else country)
    show("rank", { cacheKey(this) }) { rankWindow(this, country) }
}

/**
 * Groups digits in the I18n.lang locale and turns narrow and regular no-break spaces into plain
 * spaces. Any exception falls back to plain toString.
 */
private fun grouped(n: Int): String =
    runCatching {
        NumberFormat.getIntegerInstance(Locale.forLanguageTag(I18n.lang))
            .format(n).replace('\u202F', ' ').replace('\u00A0', ' ')
    }.getOrDefault(n.toString())

/**
 * Keeps len-1 characters plus an ellipsis, so the result is exactly len long. For example, a
 * 20-character name with len 13 becomes 12 characters and "…".
 */
private fun shorten(s: String, len: Int): String =
    if (s.length > len) s.substring(0, len - 1) + "\u2026" else s
