/*
 * Builds the club screen as extensions and helpers on Panels. openClub checks that the club is
 * open, advances it to now, reloads the online club unless in demo mode, then shows a window built
 * by buildClubWindow and keyed by clubStateKey. The window has a fixed challenge column on the
 * left and, on the right, either the join list or one of the race, members and chat tabs chosen by
 * ClubUi.tab. Button handlers either change that state (ClubUi.tab, chatSay, chatEmo) or call
 * Social and, in many callbacks, reopen the club panel or the mate profile.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

// The club screen: the weekly challenge beside the race and league, the members and the chat;
// joining, creating and leaving a club; a club mate's card.

private val CLUB_TABS = listOf("race", "members", "chat")
/** The phrase and emoji of the chat line being written (-1: no emoji). */
private var chatSay = Asks.CLUB_PHRASES.first()
/**
 * Top-level state, so the chosen phrase and emoji persist when the window is closed and reopened.
 * onSayResult clears only the emoji after a successful post, so the phrase stays selected for the
 * next line.
 */
private var chatEmo = -1

/**
 * When club.open() is false, nothing is built; the toast names Club.LEVEL. club.tick(now()) runs
 * before the window is shown, so the values the builders read reflect the current time.
 */
fun Panels.openClub() {
    val club = farm.club
    if (!club.open()) { hud.toast(I18n.f("fail.level", Club.LEVEL)); return }
    club.tick(now())
    // The dev shortcuts fill the club by hand; a load would clear it again.
    if (!ClubUi.demo) Social.loadClub(farm)
    show("club", { clubStateKey(club, this) }) { buildClubWindow(club, this) }
}

/**
 * A plain function reference to openClub, used as the cancel or back target of the dialogs and
 * callbacks below.
 */
private fun openClubPanel(p: Panels) = p.openClub()

/**
 * Joins, with slashes, every value the window displays, including the tab, the chat choice and the
 * sizes of the Social lists. A value shown in the window but left out of this key does not change
 * the key when it changes.
 */
private fun clubStateKey(club: Club, p: Panels): String {
    val c = Social.club
    return "${ClubUi.tab}/${Social.version}/${p.farm.friends.club}/${club.myPoints}/${club.done}/${club.board.size}/" +
        "${club.active?.let { club.progress(it) }}/${club.lastClaimed}/${c?.weekPoints}/${c?.members}/${Social.members.size}/" +
        "${Social.clubChat.size}/${Social.race.size}/${Social.league.size}/${Social.openClubs.size}/${Social.clubPrizes.size}/" +
        "$chatSay/$chatEmo"
}

/**
 * The width is 30 less than the screen, capped at 1220. The list column gets width minus 470,
 * which is the 390 challenge column plus padding. For example, p.w = 1000 gives width 970 and a
 * 500-wide list, while p.w = 1400 gives width 1220 and a 750-wide list.
 */
private fun buildClubWindow(club: Club, p: Panels): Actor {
    val width = minOf(p.w - 30f, 1220f)
    val (root, body) = p.win(I18n.get("club"), width, 650f)
    body.top()
    val mine = Social.club
    body.add(Table().also { head ->
        if (mine != null) head.add(clubHead(p, mine)).left().expandX()
        else head.add(p.ui.label(I18n.get("club.none"), p.a.fontBody, DARK)).left().expandX()
        head.add(p.socialTabs("club.tab.", CLUB_TABS, ClubUi.tab, { false }) { selectClubTab(p, it) }).right()
    }).width(width - 60f).row()
    body.add(Table().also { cols ->
        cols.top()
        cols.add(ScrollPane(challenge(club, p)).apply { setScrollingDisabled(true, false) }).width(390f).height(470f).top()
        val list = Table().top()
        // The order matters. Without a club, every tab except race shows the join list. The race
        // tab without a club still reaches raceTab, which then shows the neighbour teams.
        when {
            mine == null && ClubUi.tab != "race" -> joinList(p, list)
            ClubUi.tab == "members" -> membersTab(club, p, list)
            ClubUi.tab == "chat" -> chatTab(p, list)
            else -> raceTab(club, p, list)
        }
        cols.add(ScrollPane(list).apply { setScrollingDisabled(true, false); setOverscroll(false, true) })
            .width(width - 470f).height(470f).top().padLeft(12f)
    }).padTop(8f)
    return root
}

/**
 * Only ClubUi.tab changes here; the tab is part of clubStateKey, and that is how the new tab
 * reaches the window. p is unused.
 */
private fun selectClubTab(p: Panels, tab: String) {
    ClubUi.tab = tab
}

/**
 * The league is stored zero-based and shown plus one. The member cap of 30 is written out here and
 * again in clubRow, membersTab and joinList.
 */
private fun clubHead(p: Panels, c: OnlineClub): Actor = p.ui.card("card_sel").also { t ->
    t.pad(4f, 10f, 4f, 10f)
    t.add(p.ui.icon("ui_people", 52f)).size(56f)
    t.add(Table().also { x ->
        x.add(p.ui.label(c.name, p.a.fontBig, DARK, Align.left)).left().row()
        x.add(p.ui.label(I18n.f("club.line", c.members, 30, c.weekPoints, c.league + 1), p.a.fontSmall, FAINT, Align.left)).left()
    }).padLeft(8f).padRight(12f)
    t.add(p.small("btn_grey", "club.leave") { confirmLeaveOnlineClub(p, c) }).height(48f)
}

private fun header(p: Panels, list: Table, key: String, vararg args: Any) {
    list.add(p.ui.label(I18n.f(key, *args), p.a.fontBig, DARK, Align.left)).left().padTop(6f).row()
}

// ---- the weekly challenge ----

private fun challenge(club: Club, p: Panels): Table = Table().top().also { col ->
    col.add(p.ui.label(I18n.get("club.week"), p.a.fontBig, DARK)).row()
    // Given weekEndsText as a lambda, unlike the fixed labels around it, so the remaining time is
    // not fixed at build time.
    col.add(p.ui.live(p.a.fontSmall, DARK) { weekEndsText(club, p) }).row()
    col.add(p.ui.label(I18n.f("club.my_points", club.myPoints, club.done, Club.MIN_TASKS), p.a.fontBody, DARK)).padTop(4f).row()
    // The last-rank reward card appears only when it is unclaimed and lastRank is positive. The
    // third part of the reward, the decor, is ignored here; claimLastReward uses it.
    if (!club.lastClaimed && club.lastRank > 0) col.add(p.ui.card("card_gold").also { c ->
        val (cash, tools, _) = club.reward(club.lastRank)
        c.pad(8f)
        c.add(p.ui.label(I18n.f("club.last_rank", club.lastRank), p.a.fontBody, DARK)).colspan(2).row()
        c.add(p.ui.priceDark("cash", cash, size = 24f)).padRight(8f)
        c.add(p.ui.label(I18n.f("fr.tools_n", tools), p.a.fontSmall, DARK)).row()
        c.add(p.small("btn_green", "claim") { claimLastReward(club, p) }).colspan(2).height(50f).padTop(4f)
    }).width(370f).padTop(6f).row()
    // Each Social list is copied with toList before the loop, so rows are built from a snapshot of
    // the list.
    for (prize in Social.clubPrizes.toList()) col.add(p.ui.card("card_gold").also { c ->
        c.pad(8f)
        c.add(p.ui.label(I18n.f("club.prize", prize.rank, prize.of, prize.league + 1), p.a.fontBody, DARK)).colspan(3).row()
        c.add(p.ui.priceDark("cash", prize.cash, size = 24f)).padRight(6f)
        c.add(p.ui.priceDark("coin", prize.coins, size = 24f)).padRight(6f)
        c.add(p.ui.label(I18n.f("fr.tools_n", prize.tools), p.a.fontSmall, DARK)).row()
        c.add(p.small("btn_green", "claim") { takePrize(p, prize) }).colspan(3).height(50f).padTop(4f)
    }).width(370f).padTop(6f).row()
    val active = club.active
    // The bar fraction is done / need; for example, 3 of 5 gives 0.6. The finish button turns
    // green only when done >= need but can always be pressed; finishClubTask handles the not-ready
    // case.
    if (active != null) col.add(p.ui.card("card_sel").also { c ->
        val done = club.progress(active)
        c.pad(8f)
        c.add(taskIcon(p, active)).size(52f)
        c.add(p.ui.text(taskText(active), p.a.fontBodySmall, DARK, 230f)).width(230f).padLeft(6f)
        c.add(p.ui.label(I18n.f("club.points", active.points), p.a.fontSmall, DARK)).row()
        c.add(p.ui.stack(Bar(p.a.patch("bar_bg"), p.a.patch("bar_green")) { done.toFloat() / active.need },
            p.ui.label("$done/${active.need}", p.a.fontSmall))).colspan(3).size(330f, 24f).padTop(4f).row()
        c.add(Table().also { b ->
            b.add(p.small("btn_grey", "club.drop") { club.drop() }).height(50f).padRight(8f)
            b.add(p.small(if (done >= active.need) "btn_green" else "btn_grey", "club.finish", "ui_check") {
                finishClubTask(club, active, p)
            }).height(50f)
        }).colspan(3).padTop(4f)
    }).width(370f).padTop(6f).row()
    // When a task is active, the board cards are dimmed and their take buttons grey, but they
    // still call takeClubTask, which reports club.take's Fail result.
    club.board.toList().forEachIndexed { i, t ->
        col.add(p.ui.card(if (active == null) "card" else "card_dim").also { c ->
            c.pad(6f)
            c.add(taskIcon(p, t)).size(46f)
            c.add(p.ui.text(taskLine(i, t), p.a.fontBodySmall, DARK, 170f)).width(170f).padLeft(6f)
            c.add(p.ui.label(I18n.f("club.points", t.points), p.a.fontSmall, DARK)).padRight(4f)
            c.add(p.small(if (active == null) "btn_blue" else "btn_grey", "club.take") { takeClubTask(club, t, p) }).height(46f)
        }).width(370f).padTop(4f).row()
    }
}

private fun weekEndsText(club: Club, p: Panels): String = I18n.f("ends_in", p.formatTimeLeft(club.weekEnds(p.now()), I18n))

/**
 * Any kind not listed falls to the make-an-item text, which reads t.target; taskIcon uses the same
 * fallback.
 */
private fun taskText(t: ClubTask): String = when (t.kind) {
    "crates" -> I18n.f("plan.crates", t.need)
    "helped" -> I18n.f("plan.help", t.need)
    "fish" -> I18n.f("club.fish", t.need)
    "sent" -> I18n.f("q.sent", t.need)
    "market_sold" -> I18n.f("plan.market", t.need)
    "harvest" -> I18n.f("q.harvest", t.need)
    else -> I18n.f("q.make", t.need, I18n.item(t.target))
}

private fun taskIcon(p: Panels, t: ClubTask): Actor = when (t.kind) {
    "crates" -> p.ui.icon("boat", 46f)
    "helped" -> p.ui.icon("ui_friends", 46f)
    "fish" -> p.ui.itemIcon("carp", 46f)
    "sent" -> p.ui.icon("ui_balloon", 46f)
    "market_sold" -> p.ui.icon("ui_market", 46f)
    "harvest" -> p.ui.itemIcon("wheat", 46f)
    else -> p.ui.itemIcon(t.target, 46f)
}

/** The line of the board's task [i]. */
private fun taskLine(i: Int, t: ClubTask): String = "${i + 1}. " + taskText(t)

/** Takes a task from the board; one is worked on at a time. */
private fun takeClubTask(club: Club, t: ClubTask, p: Panels) {
    // A Result.Fail goes to the HUD as an error; any other result only plays the select sound.
    val r = club.take(t)
    if (r is Result.Fail) p.hud.fail(r) else Sfx.select()
}

/** A finished task's points go to me and, in a club, to the club's week. */
private fun finishClubTask(club: Club, t: ClubTask, p: Panels) {
    // A return of 0 is taken as not ready: the "waiting" message is shown, and nothing is sent to
    // Social or rewarded.
    val points = club.finish()
    if (points == 0) { p.hud.fail("waiting"); return }
    Social.clubPoints(p.farm, points, t.kind)
    Sfx.reward()
    p.hud.rewardFromCenter(emptyMap(), 0, 20)
    p.toast(I18n.f("club.points_got", points))
}

private fun claimLastReward(club: Club, p: Panels) {
    // A null from claimLast ends here silently. The cash is always flown in, and the toast names
    // the decor when there is one, otherwise the tools count.
    val (cash, tools, decor) = club.claimLast() ?: return
    Sfx.reward()
    p.hud.rewardFromCenter(emptyMap(), 0, 0, cash)
    p.toast(if (decor != null) I18n.f("club.decor", I18n.building(decor)) else I18n.f("fr.tools_n", tools))
}

private fun takePrize(p: Panels, prize: ClubPrize) {
    // When Social.takeClubPrize returns false, there is no sound, reward or toast. On success,
    // coins and cash are flown in, and a toast appears only when the prize carries a decor.
    if (!Social.takeClubPrize(p.farm, prize)) return
    Sfx.reward()
    p.hud.rewardFromCenter(emptyMap(), prize.coins, 0, prize.cash)
    prize.decor?.let { p.toast(I18n.f("club.decor", I18n.building(it))) }
}

// ---- race and league ----

private fun raceTab(club: Club, p: Panels, list: Table) {
    val mine = Social.club
    // Without a club, the teams come from club.teams(), and the team marked mine gets the selected
    // card. The button switches to the members tab, which without a club shows the join list.
    if (mine == null) {
        // Without a club the week is raced with the neighbours.
        header(p, list, "club.teams")
        club.teams().forEachIndexed { i, team ->
            list.add(p.ui.card(if (team.mine) "card_sel" else "card").also { r ->
                r.pad(6f, 10f, 6f, 10f)
                r.add(p.ui.label("${i + 1}", p.a.fontBig, DARK)).width(40f)
                r.add(p.ui.label(team.name, p.a.fontBody, DARK, Align.left)).width(200f).left()
                r.add(Table().also { faces -> for ((_, face) in team.members) faces.add(p.ui.icon(face, 34f)).size(36f) }).expandX().left()
                r.add(p.ui.label(Ui.fmt(team.points), p.a.fontBody, DARK))
            }).growX().padTop(4f).row()
        }
        list.add(p.small("btn_green", "club.join_or_create", "ui_people") { selectClubTab(p, "members") }).height(54f).padTop(8f).row()
        return
    }
    header(p, list, "club.race")
    // The race rows are ranked by week points in the order Social.race holds them. The league rows
    // show each club's average, and the best three members are sorted here by points.
    Social.race.toList().forEachIndexed { i, c -> list.add(clubRow(p, i + 1, c, Ui.fmt(c.weekPoints))).growX().padTop(4f).row() }
    if (Social.league.isNotEmpty()) {
        header(p, list, "club.league", mine.league + 1)
        Social.league.toList().forEachIndexed { i, c -> list.add(clubRow(p, i + 1, c, Ui.fmt(c.avg))).growX().padTop(4f).row() }
    }
    header(p, list, "club.best")
    for (m in Social.members.sortedByDescending { it.points }.take(3)) list.add(p.personRow(m.uid, m.face, m.name, I18n.f("club.points", m.points)) {
        add(p.small("btn_blue", "club.mate") { openMemberFromScored(m, p) })
    }).growX().padTop(4f).row()
}

private fun clubRow(p: Panels, place: Int, c: OnlineClub, score: String): Table =
    p.ui.card(if (c.id == p.farm.friends.club) "card_sel" else "card").also { r ->
        r.pad(6f, 10f, 6f, 10f)
        r.add(p.ui.label("$place", p.a.fontBig, DARK)).width(40f)
        r.add(p.ui.label(c.name, p.a.fontBody, DARK, Align.left)).expandX().left()
        r.add(p.ui.label(I18n.f("club.members_n", c.members, 30), p.a.fontSmall, FAINT)).padRight(12f)
        r.add(p.ui.label(score, p.a.fontBody, DARK))
    }

// ---- members ----

private fun membersTab(club: Club, p: Panels, list: Table) {
    // True when the loaded club's owner equals Cloud.uid; it decides whether remove buttons are
    // offered.
    val owner = Social.club?.owner == Cloud.uid
    header(p, list, "club.members_n", Social.members.size, 30)
    for (m in Social.members.toList()) {
        val row = p.personRow(m.uid, m.face, m.name, I18n.f("club.member_line", m.level, m.points, m.tasks)) {
            // The player's own row gets a leave button. Other rows get a remove button only for
            // the owner, and a visit button always. Pressing anywhere on a row opens that mate's
            // card.
            when {
                m.uid == Cloud.uid -> add(p.small("btn_grey", "club.leave") { Social.club?.let { confirmLeaveClub(p, it) } })
                owner -> add(p.small("btn_red", "club.remove", "ui_trash") { confirmKickMember(m, p) })
            }
            if (m.uid != Cloud.uid) add(p.small("btn_green", "visit") { visitMemberPlace(m, p) })
        }
        p.ui.press(row) { openMemberCard(m, p) }
        list.add(row).growX().padTop(4f).row()
    }
}

/**
 * openMemberCard, openMemberFromScored, openChatMember and reopenMemberProfile all lead to
 * openMate with the same member.
 */
private fun openMemberCard(m: ClubMember, p: Panels) = p.openMate(m)

private fun openMemberFromScored(m: ClubMember, p: Panels) = p.openMate(m)

private fun openChatMember(m: ClubMember, p: Panels) = p.openMate(m)

private fun reopenMemberProfile(m: ClubMember, p: Panels) = p.openMate(m)

private fun visitMemberPlace(m: ClubMember, p: Panels) = visitMemberAndClose(m, p)

/**
 * The panel is closed before the visit starts.
 */
private fun visitMemberAndClose(m: ClubMember, p: Panels) {
    p.close()
    p.g.visit(m.ref())
}

private fun confirmKickMember(m: ClubMember, p: Panels) =
    p.ask(I18n.get("club.remove"), I18n.f("club.remove_ask", m.name), I18n.get("club.remove"), I18n.get("cancel"),
        { openClubPanel(p) }) { removeClubMember(m, p) }

private fun removeClubMember(m: ClubMember, p: Panels) = Social.removeMember(p.farm, m.uid) { ok -> onRemoveResult(p, ok) }

/**
 * The club panel is reopened whether or not the removal succeeded; success also plays the done
 * sound.
 */
private fun onRemoveResult(p: Panels, ok: Boolean) {
    p.toast(I18n.get(if (ok) "club.removed" else "fr.add.error"))
    if (ok) Sfx.done()
    openClubPanel(p)
}

// ---- chat ----

private fun chatTab(p: Panels, list: Table) {
    // The phrase list puts the club phrases first, then every other index of Asks.PHRASES. For
    // example, CLUB_PHRASES [2, 5] with six phrases gives [2, 5, 0, 1, 3, 4].
    val all = Asks.CLUB_PHRASES + Asks.PHRASES.indices.filter { it !in Asks.CLUB_PHRASES }
    list.add(phrases(p, all, chatSay) { setNoteSayIndex(it, p) }).row()
    list.add(emojis(p, chatEmo) { setNoteEmoji(it, p) }).padTop(4f).row()
    list.add(p.ui.button("btn_orange", p.ui.icon("ui_mail", 28f), I18n.get("club.say"), p.a.font) { sayChatNote(p) }).height(60f).padTop(4f).row()
    if (Social.clubChat.isEmpty()) list.add(p.ui.label(I18n.get("club.chat_none"), p.a.fontBody, FAINT)).pad(16f).row()
    for (l in Social.clubChat.toList()) {
        val row = p.personRow(l.uid, l.face, l.name, I18n.time(p.now() - l.at)) {
            // l.say indexes Asks.PHRASES directly. l.emo goes through getOrNull, so -1 or any
            // out-of-range value shows no emoji.
            add(p.ui.label(I18n.get("say." + Asks.PHRASES[l.say]), p.a.fontBody, DARK))
            Asks.EMOJI.getOrNull(l.emo)?.let { add(p.ui.icon(it, 40f)).size(40f) }
        }
        // A row is pressable only when its author is still among the loaded members.
        Social.members.firstOrNull { it.uid == l.uid }?.let { m -> p.ui.press(row) { openChatMember(m, p) } }
        list.add(row).growX().padTop(4f).row()
    }
}

private fun setNoteSayIndex(i: Int, p: Panels) { chatSay = i }

/**
 * Picking the selected emoji again clears it back to -1.
 */
private fun setNoteEmoji(i: Int, p: Panels) { chatEmo = if (chatEmo == i) -1 else i }

/** Posts the chosen line; a club may say 15 a day, one every few seconds. */
private fun sayChatNote(p: Panels) = Social.say(p.farm, chatSay, chatEmo) { r -> onSayResult(p, r) }

private fun onSayResult(p: Panels, r: String) {
    // An empty result means the line was posted: a pop plays and the emoji is reset. "limit" and
    // "offline" get their own messages, and any other result gets the generic error.
    if (r == "") { Sfx.pop(); chatEmo = -1; return }
    p.toast(I18n.get(when (r) { "limit" -> "club.say_limit"; "offline" -> "fr.ask.offline"; else -> "fr.add.error" }))
}

// ---- joining, creating, leaving ----

private fun joinList(p: Panels, list: Table) {
    list.add(p.small("btn_green", "club.create", "ui_plus") { promptClubName(p) }).height(56f).left().row()
    header(p, list, "club.open")
    // With no open clubs, the empty text depends on Social.online: offline shows the offline
    // message instead of "none open".
    if (Social.openClubs.isEmpty()) list.add(p.ui.label(I18n.get(if (Social.online) "club.open_none" else "fr.ask.offline"), p.a.fontBody, FAINT)).pad(16f).row()
    for (c in Social.openClubs.toList()) list.add(p.ui.card("card").also { r ->
        r.pad(6f, 10f, 6f, 10f)
        r.add(p.ui.icon("ui_people", 44f)).size(48f)
        r.add(Table().also { x ->
            x.add(p.ui.label(c.name, p.a.fontBody, DARK, Align.left)).left().row()
            x.add(p.ui.label(I18n.f("club.line", c.members, 30, c.weekPoints, c.league + 1), p.a.fontSmall, FAINT, Align.left)).left()
        }).expandX().left().padLeft(8f)
        r.add(p.small("btn_green", "club.join") { joinClubAction(p, c) }).height(50f)
    }).growX().padTop(4f).row()
}

/** Asks for the new club's name; JoinOrCreateListener creates it. */
private fun promptClubName(p: Panels) =
    Gdx.input.getTextInput(JoinOrCreateListener(p), I18n.get("club.create"), "", I18n.get("club.name_hint"))

private fun joinClubAction(p: Panels, c: OnlineClub) = Social.joinClub(p.farm, c) { ok -> onJoinResult(p, ok) }

/**
 * On success, the tab is set to members before reopening, so the new club opens on its member
 * list.
 */
private fun onJoinResult(p: Panels, ok: Boolean) {
    if (!ok) { p.toast(I18n.get("club.join_failed")); return }
    Sfx.done()
    ClubUi.tab = "members"
    p.openClub()
}

/**
 * Leaving from the header closes the window. The members-row variant below reopens the club panel
 * instead. Cancelling either one reopens the club panel.
 */
private fun confirmLeaveOnlineClub(p: Panels, c: OnlineClub) =
    p.ask(I18n.get("club.leave"), I18n.f("club.leave_ask", c.name), I18n.get("club.leave"), I18n.get("cancel"),
        { openClubPanel(p) }) { leaveClubNow(p) }

private fun confirmLeaveClub(p: Panels, c: OnlineClub) =
    p.ask(I18n.get("club.leave"), I18n.f("club.leave_ask", c.name), I18n.get("club.leave"), I18n.get("cancel"),
        { openClubPanel(p) }) { leaveClubAndReopen(p) }

private fun leaveClubNow(p: Panels) {
    Social.leaveClub(p.farm)
    p.close()
}

private fun leaveClubAndReopen(p: Panels) {
    Social.leaveClub(p.farm)
    p.openClub()
}

// ---- a club mate ----

fun Panels.openMate(m: ClubMember) =
    show("mate", { mateStateKey(this) }, onBack = { openClubPanel(this) }) { buildMateProfile(m, this) }

/**
 * The key uses only counts from Social and farm.friends, not the member itself. The friend-button
 * state below depends on those lists.
 */
private fun mateStateKey(p: Panels): String =
    "${Social.version}/${Social.friends.size}/${Social.requests.size}/${p.farm.friends.requested.size}/${Social.members.size}"

/**
 * Buttons appear only for other players. The friend button checks, in order: already a friend, an
 * incoming request from this player (accept), a request already sent, and otherwise add.
 */
private fun buildMateProfile(m: ClubMember, p: Panels): Actor {
    val body = Table()
    val owner = Social.club?.owner == Cloud.uid
    body.add(p.ui.avatar(m.face, 110f, Social.hasPass(m.uid), Social.bandOf(m.uid))).size(110f).row()
    body.add(p.ui.label(m.name, p.a.fontBig, DARK)).padTop(6f).row()
    body.add(p.ui.label(I18n.f("club.member_line", m.level, m.points, m.tasks), p.a.fontBody, FAINT)).row()
    body.add(Table().also { b ->
        b.defaults().height(54f).pad(4f)
        if (m.uid != Cloud.uid) {
            val asking = Social.requests.firstOrNull { it.uid == m.uid }
            when {
                Social.isFriend(m.uid) -> b.add(p.small("btn_grey", "fr.is_friend", "ui_friends") { p.toast(I18n.get("fr.req.friend")) })
                asking != null -> b.add(p.small("btn_green", "fr.req_accept", "ui_friends") {
                    Social.accept(p.farm, asking) { ok -> onFriendAcceptResult(p, ok) }
                })
                m.uid in p.farm.friends.requested -> b.add(p.small("btn_grey", "fr.req_sent", "ui_friends") { showFriendRequestSentToast(p) })
                else -> b.add(p.small("btn_blue", "fr.add", "ui_friends") {
                    Social.sendRequest(p.farm, m.uid) { r -> onFriendRequestResult(p, r) }
                })
            }
            b.add(p.small("btn_blue", "fr.note", "ui_mail") { openMateNote(m, p) })
            b.add(p.small("btn_green", "visit") { visitMemberAndClose(m, p) })
            if (owner) b.add(p.small("btn_red", "club.remove", "ui_trash") { confirmKickMember(m, p) })
        }
    }).padTop(10f).row()
    // Back goes to the club panel, the same target as openMate's onBack.
    body.add(p.small("btn_grey", "back") { openClubPanel(p) }).height(50f).padTop(4f)
    return p.winAround(I18n.get("club.mate"), body)
}

/**
 * Closing the note reopens this mate's profile.
 */
private fun openMateNote(m: ClubMember, p: Panels) = p.openNote(m.uid, m.name, m.face) { reopenMemberProfile(m, p) }

private fun showFriendRequestSentToast(p: Panels) = p.toast(I18n.get("fr.req.sent"))

/**
 * onFriendAcceptResult and onFriendRequestResult pass their results straight to acceptToast and
 * requestToast.
 */
private fun onFriendAcceptResult(p: Panels, ok: Boolean) = acceptToast(p, ok)

private fun onFriendRequestResult(p: Panels, r: String) = requestToast(p, r)
