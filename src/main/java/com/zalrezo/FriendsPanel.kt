/*
 * Builds the friends window and the popups reached from it: asking for items, notes, thanks, the
 * welcome gift and a neighbour's market stall. Each screen is handed to Panels.show as a builder
 * together with a key function, and each key joins the counts and flags that screen draws, so any
 * change to one of them gives a new key. openFriends refreshes the farm's daily help and tasks,
 * asks Social to load friends and requests and the open tab's data, then shows friendsWindow,
 * which picks a tab builder from FriendsUi.tab. Button handlers call Social or the farm's Friends
 * data and report back with toasts, sounds and HUD rewards. The file-level vars keep the ask, note
 * and thanks screens' state between builds, and the open functions set or reset that state before
 * showing.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

// The friends screen and its popups: friends and requests, help and gifts, the daily friend
// tasks, explore, invites and the journal; the ask, note, thanks and welcome screens; a
// neighbour's market stall.

private val FRIEND_TABS = listOf("friends", "help", "tasks", "explore", "invite", "journal")
/**
 * Used for secondary text such as codes, hints, status lines and empty notices; it is internal so
 * other screens can use it too.
 */
internal val FAINT = Color.valueOf("8a6a4a")

/** The item and count being asked for. */
private var askPick: String? = null
/**
 * Starts at 1 and is reset to 1 by openAsk and pickAskItem. The minus and plus handlers keep it
 * between 1 and Asks.MAX_QTY. askPick is not reset by openAsk, so a chosen item stays chosen until
 * an ask succeeds.
 */
private var askQty = 1
/** The phrase and emoji of the note being written (-1: no emoji). */
private var noteSay = 0
/**
 * Both are reset by every openNote, so a new note starts on phrase 0 with no emoji.
 */
private var noteEmo = -1
/** Who lent hands, as the thanks screen shows them. */
private var thanked: List<Thanks> = emptyList()

/**
 * The farm-side daily help and tasks are refreshed before the lists load. tasks.ensure reads
 * Social.friends.size before loadFriends is called, so it sees whatever friend list is held at
 * that moment.
 */
fun Panels.openFriends() {
    val now = now()
    farm.friends.ensureHelp(now)
    farm.friends.tasks.ensure(now, Social.friends.size)
    Social.loadFriends()
    Social.loadRequests()
    // The open tab's data is requested before the window is built, so its load has started by the
    // time the tab is drawn.
    loadTab(this, FriendsUi.tab)
    show("friends", { friendsKey(this) }) { friendsWindow(this) }
}

/** What a tab shows comes in when it is opened (most loads wait their few minutes; the friends'
 *  help requests are asked for again, as the friends they are asked of may have come in since). */
private fun loadTab(p: Panels, tab: String) {
    // Only these four tabs load data here. "friends" needs nothing extra because openFriends
    // already loads friends and requests, and "tasks" works from farm data alone.
    when (tab) {
        "help" -> { Social.loadGifts(); Social.loadHelps(p.farm, true) }
        "explore" -> Social.loadExplore(p.farm)
        "invite" -> Social.loadInvites()
        "journal" -> Social.loadVisitors()
    }
}

/**
 * Builds a slash-joined key from the tab, Social.version, the size of every list, the done and
 * claimed counts, the invite and welcome state, the code and the coins. Only sizes and counts go
 * into it, so a change that leaves every count the same shows up only through Social.version or
 * the coins. For example, claiming a task raises the claimed count and so changes the key.
 */
private fun friendsKey(p: Panels): String {
    val f = p.farm.friends
    return "${FriendsUi.tab}/${Social.version}/${Social.friends.size}/${Social.requests.size}/${Social.explore.size}/" +
        "${Social.visitors.size}/${Social.invitees.size}/${Social.friendHelps.size}/${Social.clubHelps.size}/" +
        "${(Social.friendHelps + Social.clubHelps).count { it.done }}/" +
        "${Social.myHelps.size}/${Social.gifts.size}/${f.giftSent.size}/${f.gifts.size}/${f.help.count { it.done }}/" +
        "${f.requested.size}/${f.tasks.tasks.count { it.claimed }}/${f.tasks.chestClaimed}/${f.invite.claimed.size}/" +
        "${f.invite.welcome}/${f.family.size}/${f.journal.entries.size}/${f.exploreRoll}/${f.code}/${p.farm.coins}"
}

private fun friendsWindow(p: Panels): Actor {
    // Caps the width at 1220 and keeps 30 clear of the screen width: with p.w = 900 the window is
    // 870 wide, with p.w = 2000 it is 1220.
    val width = minOf(p.w - 30f, 1220f)
    val (root, body) = p.win(I18n.get("friends"), width, 650f)
    body.top()
    body.add(Table().also { head ->
        head.add(meCard(p)).left()
        // Tab labels come from keys such as "fr.tab.help". Picking a tab only sets FriendsUi.tab
        // and loads its data; the tab is part of friendsKey, so the key changes.
        head.add(p.socialTabs("fr.tab.", FRIEND_TABS, FriendsUi.tab, { tabAttention(p, it) }) { switchFriendsTab(p, it) })
            .expandX().right()
    }).width(width - 60f).row()
    val list = Table().top()
    // The else branch covers "friends" and also any tab value not listed here.
    when (FriendsUi.tab) {
        "help" -> helpTab(p, list)
        "tasks" -> tasksTab(p, list)
        "explore" -> exploreTab(p, list)
        "invite" -> inviteTab(p, list)
        "journal" -> journalTab(p, list)
        else -> friendsTab(p, list)
    }
    // Only vertical scrolling is allowed, and overscroll is only vertical, so wide rows never
    // shift the list sideways.
    body.add(ScrollPane(list).apply { setScrollingDisabled(true, false); setOverscroll(false, true) })
        .width(width - 60f).height(460f).padTop(8f)
    return root
}

/**
 * Decides which tab wears a badge. "help" counts both online gifts and local neighbours' gifts
 * that are ready now. "explore" and any other name never get a badge.
 */
private fun tabAttention(p: Panels, tab: String): Boolean {
    val f = p.farm.friends
    return when (tab) {
        "friends" -> Social.requests.isNotEmpty()
        "help" -> Social.gifts.isNotEmpty() || f.giftsReady(p.now()).isNotEmpty()
        "tasks" -> f.tasks.claimable() > 0
        "invite" -> f.invite.claimable(Social.invitees) > 0
        "journal" -> f.journal.unseen() > 0
        else -> false
    }
}

private fun switchFriendsTab(p: Panels, tab: String) {
    FriendsUi.tab = tab
    loadTab(p, tab)
}

/** My own card: face, name and code; a tap opens the profile. */
private fun meCard(p: Panels): Actor = p.ui.card("card_sel").also { c ->
    val f = p.farm.friends
    // Uses the player's own Cloud.uid, so the card shows my own pass frame and rank band.
    c.pad(4f, 10f, 4f, 12f)
    c.add(p.ui.avatar(Profile.face(p.farm, p.a), 48f, Social.hasPass(Cloud.uid), Social.bandOf(Cloud.uid))).size(48f)
    c.add(Table().also { t ->
        t.add(p.ui.label(Profile.name(p.farm), p.a.fontBody, DARK, Align.left)).width(110f).left().row()
        // The code line is left out while the code is blank, so the name stands alone.
        if (f.code.isNotBlank()) t.add(p.ui.label(I18n.f("fr.my_code", f.code), p.a.fontSmall, FAINT, Align.left)).width(110f).left()
    }).padLeft(6f)
    p.ui.press(c) { openProfileFromCard(p) }
}

private fun openProfileFromCard(p: Panels) = p.openProfile()

private fun openProfileFromMe(p: Panels) = p.openProfile()

/** The tab row of a screen; a tab whose [attention] holds wears a badge. */
internal fun Panels.socialTabs(prefix: String, names: List<String>, sel: String, attention: (String) -> Boolean, pick: (String) -> Unit): Table {
    // Each name becomes its own Table. The selected one gets the "tab_sel" background and dark
    // text; the others get "tab" and white text.
    val tabs = Table()
    for (n in names) {
        val t = Table()
        t.background = ui.np(if (n == sel) "tab_sel" else "tab")
        t.add(ui.label(I18n.get(prefix + n), a.font, if (n == sel) DARK else Color.WHITE)).pad(0f, 6f, 4f, 6f)
        ui.press(t) { pick(n) }
        // pack sizes the tab to its label, so t.width on the next line gives the badge cell its
        // width; the height is fixed at 52.
        t.pack()
        tabs.add(ui.badge(t) { attention(n) }).size(t.width, 52f).padRight(4f)
    }
    return tabs
}

/** A small button with an optional icon. */
internal fun Panels.small(skin: String, key: String, icon: String? = null, onClick: () -> Unit): Table =
    ui.button(skin, icon?.let { ui.icon(it, 26f) }, I18n.get(key), a.fontSmall, onClick).apply { pad(2f, 10f, 8f, 10f) }

/** A player's row: face with pass frame and rank band, name and a line under it, then what [more] adds. */
internal fun Panels.personRow(uid: String?, face: String, name: String, line: String, more: Table.() -> Unit): Table =
    ui.card("card").also { row ->
        row.pad(6f, 10f, 6f, 10f)
        // uid is null for local neighbours, and that null is passed on to hasPass and bandOf.
        row.add(ui.avatar(face, 60f, Social.hasPass(uid), Social.bandOf(uid))).size(60f)
        row.add(Table().also { t ->
            t.add(ui.label(name, a.fontBody, DARK, Align.left)).left().row()
            t.add(ui.label(line, a.fontSmall, FAINT, Align.left)).left()
        }).left().expandX().padLeft(10f)
        // The defaults are set after the face and name cells are added, so only the cells that
        // [more] adds get height 48 and padLeft 6.
        row.defaults().height(48f).padLeft(6f)
        // [more] runs with the row as its receiver, so its add calls append cells to the right of
        // the name.
        row.more()
    }

private fun header(p: Panels, list: Table, key: String, vararg args: Any) {
    // Formats the key with the given arguments, e.g. "fr.requests" with the request count.
    list.add(p.ui.label(I18n.f(key, *args), p.a.fontBig, DARK, Align.left)).left().padTop(8f).row()
}

private fun empty(p: Panels, list: Table, key: String) {
    // Centred, wrapped text 600 wide for a section that has nothing to show.
    list.add(p.ui.text(I18n.get(key), p.a.fontBodySmall, FAINT, 600f).apply { setAlignment(Align.center) }).width(600f).pad(12f).row()
}

// ---- friends ----

private fun friendsTab(p: Panels, list: Table) {
    // Draws an action bar, then pending requests if there are any, then online friends, then the
    // local neighbours from f.list().
    val f = p.farm.friends
    val now = p.now()
    list.add(Table().also { bar ->
        bar.add(p.small("btn_orange", "fr.gift_all", "ui_gift_box") { sendAllGiftsAction(p) }).height(50f).padRight(8f)
        bar.add(p.small("btn_blue", "fr.code_enter", "ui_plus") { enterCodeAction(p) }).height(50f).padRight(8f)
        bar.add(p.small("btn_green", "fr.invite", "ui_megaphone") { openInviteTab(p) }).height(50f)
    }).left().row()
    // toList iterates over a copy, so Social.requests changing while rows are built does not
    // disturb the loop.
    if (Social.requests.isNotEmpty()) list.add(onRequestsShown(p, Social.requests.toList())).growX().row()
    list.add(onFriendsShown(p, Social.friends.toList())).growX().row()
    header(p, list, "fr.neighbours")
    for (t in f.list()) {
        // A neighbour gets an open-gift button when any ready gift carries its key.
        val ready = f.giftsReady(now).any { it.key == t.key }
        list.add(p.personRow(null, t.face, t.name, I18n.f("fr.bond_line", t.level, Bonds.title(f.bonds.level(t.key)))) {
            // The handler opens every ready gift, not only this neighbour's, since onFriendGift
            // sums over giftsReady.
            if (ready) add(p.small("btn_orange", "fr.gift_open", "ui_gift_box") { onFriendGift(f, p) })
            // The panel is closed before the visit starts.
            add(p.small("btn_blue", "visit") { p.close(); p.g.visit(t) })
        }).growX().padTop(4f).row()
    }
}

private fun onRequestsShown(p: Panels, items: List<OnlineTown>): Actor = Table().also { list ->
    header(p, list, "fr.requests", items.size)
    for (t in items) list.add(p.personRow(t.uid, t.face, t.name, I18n.f("fr.level", t.level)) {
        add(p.small("btn_grey", "fr.decline") { onTownDecline(p, t) })
        add(p.small("btn_green", "fr.req_accept", "ui_check") { onTownAccept(p, t) })
    }).growX().padTop(4f).row()
}

/** My friends, family first; each can be visited, gifted, written to or looked at. */
private fun onFriendsShown(p: Panels, items: List<OnlineTown>): Actor = Table().also { list ->
    val f = p.farm.friends
    val now = p.now()
    // The two format arguments are the number of friends and 50.
    header(p, list, "fr.friends_n", items.size, 50)
    if (items.isEmpty()) {
        empty(p, list, "fr.none")
        list.add(p.small("btn_green", "fr.share", "ui_megaphone") { shareInviteFromMe(p) }).height(54f).row()
    }
    // Sorting descending on the boolean puts family (true) first, and the stable sort keeps the
    // others in order. For example, [A, B(family), C] becomes [B, A, C].
    for (t in items.sortedByDescending { it.key in f.family }) {
        // Family wins over online, and online wins over the hands-left count; only the first
        // matching case is shown.
        val state = when {
            t.key in f.family -> I18n.get("fr.family")
            Social.onlineNow(t, now) -> I18n.get("fr.online")
            else -> I18n.f("fr.hands_left", f.hands.left(t.key, now))
        }
        list.add(p.personRow(t.uid, t.face, t.name, I18n.f("fr.friend_line", t.level, t.likes) + "  " + state) {
            if (Social.isClubMate(t.uid)) add(p.small("btn_grey", "club.mate", "ui_people") { onTownMembers(p, t) })
            add(p.small("btn_grey", "fr.info") { onTownInfo(p, t) })
            add(p.small("btn_blue", "fr.note", "ui_mail") { onTownChat(p, t) })
            // canGift only picks the skin and label. The tap calls sendGift either way, and an
            // already-sent gift is reported through the "sent" result.
            val can = f.canGift(t.uid, now)
            add(p.small(if (can) "btn_orange" else "btn_grey", if (can) "fr.gift_send" else "fr.gift_sent", "ui_gift_box") {
                Social.sendGift(p.farm, t.uid) { r -> onGiftResult(p, r) }
            })
            add(p.small("btn_green", "visit") { onTownVisit(p, t) })
        }).growX().padTop(4f).row()
    }
}

private fun onTownVisit(p: Panels, t: OnlineTown) {
    p.close()
    // Visits through the town's ref() after closing the panel.
    p.g.visit(t.ref())
}

/** Accepts the town's request. */
private fun onTownAccept(p: Panels, t: OnlineTown) = Social.accept(p.farm, t) { ok -> onAcceptResult(p, ok) }

/** Declines the town's request. */
private fun onTownDecline(p: Panels, t: OnlineTown) {
    // Declining rebuilds the panel right away, while accepting waits for its callback's toast.
    Social.decline(t)
    p.rebuild()
}

/** Asks the town to be friends. */
private fun onTownInvite(p: Panels, t: OnlineTown) = Social.sendRequest(p.farm, t.uid) { r -> onFriendRequestResult(p, r) }

private fun onTownChat(p: Panels, t: OnlineTown) = p.openNote(t.uid, t.name, t.face)

/** A friend who is also in my club: the club's members. */
private fun onTownMembers(p: Panels, t: OnlineTown) {
    // The club tab is set before openClub so the club screen opens on its members.
    ClubUi.tab = "members"
    p.openClub()
}

/**
 * Back from a friend's card leads to the friends panel, which reloads its lists.
 */
private fun onTownClose(p: Panels, t: OnlineTown) = openFriendsPanel(p)

private fun onAcceptResult(p: Panels, ok: Boolean) = acceptToast(p, ok)

private fun onFriendRequestResult(p: Panels, r: String) = requestToast(p, r)

/**
 * A failed accept reuses the generic add-error text; only success plays the done sound.
 */
internal fun acceptToast(p: Panels, ok: Boolean) {
    p.toast(I18n.get(if (ok) "fr.req.accepted" else "fr.add.error"))
    if (ok) Sfx.done()
}

/** Says how a friend request went: for the friends screen and the visit bar's friend button. */
internal fun requestToast(p: Panels, r: String) {
    p.toast(I18n.get(when (r) {
        "sent" -> "fr.req.sent"
        "accepted" -> "fr.req.accepted"
        "friend" -> "fr.req.friend"
        "self" -> "fr.add.self"
        "full" -> "fr.add.full"
        else -> "fr.add.error"
    }))
    // Only "sent" and "accepted" play a sound, but every result, errors included, is tracked as an
    // event.
    if (r == "sent" || r == "accepted") Sfx.done()
    Track.ev("friend_request", "result" to r)
}

private fun onGiftResult(p: Panels, r: String) {
    // "ok" is a new gift, "sent" means one was already sent, and anything else shows the error
    // text.
    p.toast(I18n.get(when (r) { "ok" -> "fr.gift.ok"; "sent" -> "fr.gift.sent"; else -> "fr.add.error" }))
    if (r == "ok") Sfx.reward()
}

private fun sendAllGiftsAction(p: Panels) {
    // n is how many gifts went out. The same n fills the toast, and with n = 0 the "already sent"
    // text is shown.
    val n = Social.sendAllGifts(p.farm)
    p.toast(I18n.f(if (n > 0) "fr.gift_all_n" else "fr.gift.sent", n))
    if (n > 0) Sfx.reward()
}

/** Opens every neighbour's gift that is ready today. */
private fun onFriendGift(friends: Friends, p: Panels) {
    val now = p.now()
    // Opens each ready gift in turn and adds up the coins they pay; with no ready gifts the sum is
    // 0 and nothing is shown.
    val coins = friends.giftsReady(now).sumOf { friends.openGift(it, now) }
    if (coins > 0) {
        Sfx.reward()
        p.hud.rewardFromCenter(emptyMap(), coins, 0)
    }
}

/** A friend's card: bond, hands left today, family, and removing the friend. */
private fun onTownInfo(p: Panels, t: OnlineTown) {
    val friends = p.farm.friends
    // The back action returns to the friends panel rather than to the previous screen.
    p.show("friend", { friendInfoKey(friends) }, onBack = { openFriendsPanel(p) }) { buildFriendInfo(friends, t, p) }
}

/**
 * The key holds the family size, so toggling family changes it and the family button changes skin.
 */
private fun friendInfoKey(friends: Friends): String = "${friends.family.size}/${Social.version}/${Social.friends.size}"

private fun buildFriendInfo(friends: Friends, t: OnlineTown, p: Panels): Actor {
    val body = Table()
    val lv = friends.bonds.level(t.key)
    body.add(p.ui.avatar(t.face, 110f, Social.hasPass(t.uid), Social.bandOf(t.uid))).size(110f).row()
    body.add(p.ui.label(t.name, p.a.fontBig, DARK)).padTop(6f).row()
    body.add(p.ui.label(I18n.f("fr.friend_line", t.level, t.likes), p.a.fontBody, FAINT)).row()
    body.add(p.ui.label(I18n.f("fr.bond", Bonds.title(lv), lv), p.a.fontBody, DARK)).padTop(8f).row()
    // The bar reads the bond progress through a lambda, so it takes the value when it is drawn
    // rather than when it is built.
    body.add(Bar(p.a.patch("bar_bg"), p.a.patch("bar_green")) { friends.bonds.progress(t.key) }).size(320f, 22f).row()
    body.add(p.ui.label(I18n.f("fr.hands_left", friends.hands.left(t.key, p.now())), p.a.fontBody, FAINT)).padTop(6f).row()
    body.add(Table().also { b ->
        b.defaults().height(54f).pad(4f)
        b.add(p.small("btn_red", "fr.remove", "ui_trash") { confirmRemoveFriend(friends, t, p) })
        b.add(p.small(if (t.key in friends.family) "btn_green" else "btn_grey", "fr.family", "icon_heart") { toggleFamily(friends, t, p) })
        b.add(p.small("btn_blue", "fr.note", "ui_mail") { onTownChat(p, t) })
        b.add(p.small("btn_green", "visit") { onTownVisit(p, t) })
    }).padTop(10f).row()
    body.add(p.small("btn_grey", "back") { onTownClose(p, t) }).height(50f).padTop(4f)
    return p.winAround(I18n.get("fr.info"), body)
}

private fun toggleFamily(friends: Friends, t: OnlineTown, p: Panels) {
    // remove returns false when the key is absent, and then it is added: absent becomes family,
    // present is removed.
    if (!friends.family.remove(t.key)) friends.family.add(t.key)
}

/**
 * Cancelling reopens the friend's card; confirming runs the removal.
 */
private fun confirmRemoveFriend(friends: Friends, t: OnlineTown, p: Panels) =
    p.ask(I18n.get("fr.remove"), I18n.f("fr.remove_ask", t.name), I18n.get("fr.remove"), I18n.get("cancel"),
        { onTownInfo(p, t) }) { removeFriendAction(friends, t, p) }

private fun removeFriendAction(friends: Friends, t: OnlineTown, p: Panels) {
    // After removal the friends panel is reopened, which reloads the friend list.
    Social.removeFriend(p.farm, t.uid)
    openFriendsPanel(p)
}

private fun openFriendsPanel(p: Panels) = p.openFriends()

// ---- help and gifts ----

private fun helpTab(p: Panels, list: Table) {
    // Lists gifts first (online and local), then open help requests from friends, club and
    // neighbours, then my own asks, and last a button to ask.
    val farm = p.farm
    val f = farm.friends
    val now = p.now()
    header(p, list, "fr.gifts")
    // The empty notice shows only when both online gifts and local ready gifts are empty.
    if (Social.gifts.isEmpty() && f.giftsReady(now).isEmpty()) empty(p, list, "fr.gifts_none")
    if (f.giftsReady(now).isNotEmpty()) list.add(p.small("btn_orange", "fr.gift_open", "ui_gift_box") { onFriendGift(f, p) })
        .height(50f).left().row()
    for (g in Social.gifts.toList()) list.add(p.personRow(g.from, g.face, g.name, I18n.get("fr.gift_from")) {
        add(p.small("btn_orange", "fr.gift_open", "ui_gift_box") { openGift(p, g) })
    }).growX().padTop(4f).row()
    header(p, list, "fr.helps")
    // Friend and club requests are merged, and finished ones are dropped from the list.
    val helps = (Social.friendHelps + Social.clubHelps).filter { !it.done }
    // The "none" notice needs both the online list and the local help list to have nothing open.
    if (helps.isEmpty() && f.help.none { !it.done }) empty(p, list, "fr.helps_none")
    // The line gets the item's name, the quantity asked for and how many the farm holds.
    for (h in helps) list.add(p.personRow(h.owner, h.face, h.name, I18n.f("fr.help_line", I18n.item(h.item), h.qty, farm.count(h.item))) {
        add(p.ui.itemIcon(h.item, 44f)).size(44f)
        add(p.ui.priceDark("coin", h.helperCoins, size = 26f))
        // Green means the farm holds enough, but the tap goes to giveHelp either way, and its
        // result decides what happens.
        add(p.small(if (farm.count(h.item) >= h.qty) "btn_green" else "btn_grey", "fr.give") {
            Social.giveHelp(farm, h) { r -> helped(p, r, h.helperCoins, h.xp) }
        })
    }).growX().padTop(4f).row()
    for (h in f.help.filter { !it.done }) {
        // Local requests carry only a friend key; townOf gives the face and name to draw.
        val t = f.townOf(h.friend)
        list.add(p.personRow(null, t.face, t.name, I18n.f("fr.help_line", I18n.item(h.item), h.qty, farm.count(h.item))) {
            add(p.ui.itemIcon(h.item, 44f)).size(44f)
            add(p.ui.priceDark("coin", h.coins, size = 26f))
            // Local help is given at once through f.give, whose Result goes straight to helped.
            add(p.small(if (farm.count(h.item) >= h.qty) "btn_green" else "btn_grey", "fr.give") { helped(p, f.give(h), h.coins, h.xp) })
        }).growX().padTop(4f).row()
    }
    header(p, list, "fr.my_asks")
    // Asks with crateHelp set are left out. Each row shows my own uid, face and name, marked open
    // or done.
    for (h in Social.myHelps.filter { !it.crateHelp }) list.add(p.personRow(Cloud.uid, f.face, f.name,
        I18n.get(if (h.done) "fr.ask_done" else "fr.ask_open")) {
        add(p.ui.itemIcon(h.item, 44f)).size(44f)
        add(p.ui.label("×" + h.qty, p.a.font, DARK))
    }).growX().padTop(4f).row()
    list.add(p.small("btn_green", "fr.ask", "ui_hand") { openAskFromCard(p) }).height(54f).padTop(6f).row()
}

private fun helped(p: Panels, r: Result, coins: Int, xp: Int) {
    // A failure is shown by the HUD and ends here, so no sound or reward follows.
    if (r is Result.Fail) { p.hud.fail(r); return }
    Sfx.reward()
    p.hud.rewardFromCenter(emptyMap(), coins, xp)
}

private fun openGift(p: Panels, g: OnlineGift) {
    val prize = Social.openGift(p.farm, g)
    // A null prize means the gift limit was reached; only a toast is shown.
    if (prize == null) { p.toast(I18n.get("fr.gifts_limit")); return }
    Sfx.reward()
    // An item is shown only when the prize has one, e.g. item "x" with qty 2 becomes {x=2};
    // otherwise the map is empty.
    p.hud.rewardFromCenter(prize.item?.let { mapOf(it to prize.qty) } ?: emptyMap(), prize.coins, 0, prize.cash)
}

private fun openAskFromCard(p: Panels) = p.openAsk()

// ---- friend tasks ----

private fun tasksTab(p: Panels, list: Table) {
    // The tasks are made sure of again on every build, with the current friend count.
    val tasks = p.farm.friends.tasks
    tasks.ensure(p.now(), Social.friends.size)
    header(p, list, "fr.tasks")
    for (t in tasks.tasks) list.add(p.ui.card(if (t.claimed) "card_dim" else "card").also { c ->
        val done = tasks.progress(t)
        c.pad(6f, 10f, 6f, 10f)
        c.add(p.ui.icon(FriendTasks.icon(t.kind), 52f)).size(56f)
        c.add(Table().also { x ->
            x.add(p.ui.label(I18n.f("fr.task.${t.kind}", t.need), p.a.fontBody, DARK, Align.left)).left().row()
            // The bar fills to done / need, e.g. 2 of 5 gives 0.4, and the label reads "2/5".
            x.add(p.ui.stack(Bar(p.a.patch("bar_bg"), p.a.patch("bar_green")) { done.toFloat() / t.need },
                p.ui.label("$done/${t.need}", p.a.fontSmall))).size(300f, 24f).left()
        }).expandX().left().padLeft(10f)
        c.add(p.ui.priceDark("coin", t.coins, size = 26f)).padRight(10f)
        // A claimed task shows a check. Otherwise the claim button is green only when the task is
        // done, though the tap always calls claim.
        if (t.claimed) c.add(p.ui.icon("ui_check", 40f)).size(40f)
        else c.add(p.small(if (tasks.done(t)) "btn_green" else "btn_grey", "claim") {
            val r = tasks.claim(t)
            // XP is 5 plus half the farm level in integer division: level 7 gives 5 + 3 = 8.
            helped(p, r, t.coins, 5 + p.farm.level / 2)
        }).height(50f)
    }).growX().padTop(4f).row()
    // The chest card is highlighted and gets a claim button only when chestReady holds.
    list.add(p.ui.card(if (tasks.chestReady()) "card_sel" else "card_dim").also { c ->
        c.pad(8f)
        c.add(p.ui.icon("ui_gift_box", 64f)).size(64f)
        c.add(p.ui.label(I18n.get("fr.tasks_chest"), p.a.fontBody, DARK, Align.left)).expandX().left().padLeft(10f)
        c.add(p.ui.priceDark("coin", tasks.chestCoins(), size = 26f)).padRight(6f)
        c.add(p.ui.priceDark("cash", tasks.chestCash, size = 26f)).padRight(10f)
        if (tasks.chestReady()) c.add(p.small("btn_green", "claim") {
            // The coin amount is read before openChest, so the reward shows what the chest held
            // before it was opened.
            val coins = tasks.chestCoins()
            // openChest gives a tool, or null; with null no sound or reward is shown.
            tasks.openChest()?.let { tool ->
                Sfx.reward()
                p.hud.rewardFromCenter(mapOf(tool to 1), coins, 0, tasks.chestCash)
            }
        }).height(50f)
    }).growX().padTop(8f).row()
}

// ---- explore ----

private fun exploreTab(p: Panels, list: Table) {
    // Shows online towns, then suggestions, then local towns to visit, with buttons to reroll or
    // visit one at random.
    val f = p.farm.friends
    header(p, list, "fr.explore")
    val towns = Social.explore.toList()
    // With no towns, the notice tells apart being offline from simply finding none.
    if (towns.isEmpty()) empty(p, list, if (Social.online) "fr.explore_none" else "fr.ask.offline")
    for (t in towns) list.add(townRow(p, t)).growX().padTop(4f).row()
    val more = Social.suggestions()
    // The suggested header appears only when there are suggestions.
    if (more.isNotEmpty()) header(p, list, "fr.suggested")
    for (t in more) list.add(townRow(p, t)).growX().padTop(4f).row()
    header(p, list, "fr.around")
    list.add(Table().also { bar ->
        bar.add(p.small("btn_blue", "fr.new_towns", "ui_rotate") { onNewTowns(f, p) }).height(50f).padRight(8f)
        bar.add(p.small("btn_green", "fr.random_visit") { onFriendVisit(f, p) }).height(50f)
    }).left().row()
    // These local towns come from the farm's own explore list for now, not from Social.
    for (t in f.explore(p.now())) list.add(p.personRow(null, t.face, t.name, I18n.f("fr.level", t.level)) {
        add(p.small("btn_green", "visit") { p.close(); p.g.visit(t) })
    }).growX().padTop(4f).row()
}

/** A player met while exploring: visit, or ask to be friends. */
private fun townRow(p: Panels, t: OnlineTown): Table = p.personRow(t.uid, t.face, t.name, I18n.f("fr.friend_line", t.level, t.likes)) {
    // A uid in the requested set means a request already went out, so the button turns grey and
    // only repeats that.
    val asked = t.uid in p.farm.friends.requested
    add(p.small(if (asked) "btn_grey" else "btn_blue", if (asked) "fr.req_sent" else "fr.add", "ui_friends") {
        if (asked) p.toast(I18n.get("fr.req.sent")) else onTownInvite(p, t)
    })
    add(p.small("btn_green", "visit") { onTownVisit(p, t) })
}

/** New towns around to explore, and new players. */
private fun onNewTowns(friends: Friends, p: Panels) {
    // The local towns are rerolled, and the online explore list is asked for again with true.
    friends.rollExplore()
    Social.loadExplore(p.farm, true)
}

/** Visits one of the towns around, picked at random. */
private fun onFriendVisit(friends: Friends, p: Panels) {
    p.close()
    // Picks from the same list the tab draws for the current time.
    p.g.visit(friends.explore(p.now()).random())
}

// ---- invites ----

private fun inviteTab(p: Panels, list: Table) {
    // Draws my code card with share and profile buttons, the welcome gift if one is waiting, and
    // then one row per counted invitee, with a column for each reward step.
    val f = p.farm.friends
    val invite = f.invite
    list.add(p.ui.card("card_sel").also { c ->
        c.pad(10f)
        c.add(p.ui.icon("ui_megaphone", 64f)).size(64f)
        c.add(Table().also { t ->
            t.add(p.ui.label(I18n.f("fr.my_code", f.code.ifBlank { "…" }), p.a.fontBig, DARK, Align.left)).left().row()
            if (f.code.isNotBlank()) t.add(p.ui.label(Invites.link(f.code), p.a.fontSmall, FAINT, Align.left)).left().row()
            t.add(p.ui.text(I18n.get("fr.invite_how"), p.a.fontBodySmall, FAINT, 520f)).width(520f).left()
        }).expandX().left().padLeft(10f)
        c.add(Table().also { b ->
            b.defaults().height(52f).pad(3f).fillX()
            b.add(p.small("btn_green", "fr.share", "ui_megaphone") { shareInviteFromTab(p) }).row()
            b.add(p.small("btn_blue", "profile") { openProfileFromMe(p) }).row()
            // Entering a code is offered only while invite.eligible() holds.
            if (invite.eligible()) b.add(p.small("btn_orange", "fr.code_enter", "ui_plus") { enterCodeFromInvite(p) })
        })
    }).growX().row()
    if (invite.welcome) list.add(p.ui.card("card_gold").also { c ->
        c.pad(8f)
        c.add(p.ui.icon("ui_gift_box", 56f)).size(56f)
        c.add(p.ui.label(I18n.f("fr.welcome_from", invite.byName), p.a.fontBody, DARK, Align.left)).expandX().left().padLeft(10f)
        c.add(p.small("btn_green", "fr.gift_open") { openWelcomeGiftAction(p) }).height(50f)
    }).growX().padTop(6f).row()
    // The header's arguments are the number of counted invitees and Invites.MAX_PAID.
    header(p, list, "fr.invitees", invite.counted(Social.invitees).size, Invites.MAX_PAID)
    list.add(Table().also { steps ->
        steps.add().width(300f)
        for (s in Invites.STEPS) steps.add(stepReward(p, s)).width(150f)
    }).left().row()
    val counted = invite.counted(Social.invitees)
    if (counted.isEmpty()) empty(p, list, "fr.invitees_none")
    for (i in counted) list.add(p.ui.card("card").also { row ->
        row.pad(6f, 10f, 6f, 10f)
        row.add(Table().also { who ->
            who.add(p.ui.avatar(i.face, 52f, false)).size(52f)
            who.add(p.ui.label(i.name + "  " + I18n.f("fr.level", i.level), p.a.fontBody, DARK, Align.left)).left().padLeft(8f)
        }).width(290f).left()
        // Each step cell is a check if "uid:level" is in claimed (e.g. "u1:10"), a claim button if
        // canClaim holds, or else the level still needed.
        for (s in Invites.STEPS) row.add(when {
            "${i.uid}:${s.level}" in invite.claimed -> p.ui.icon("ui_check", 36f)
            invite.canClaim(i, s, Social.invitees) -> p.small("btn_green", "claim") { claimStep(p, i, s) }
            else -> p.ui.label(I18n.f("fr.level", s.level), p.a.fontSmall, FAINT)
        }).width(150f)
    }).growX().padTop(4f).row()
}

/**
 * Shows the step's level and only the reward parts above zero.
 */
private fun stepReward(p: Panels, s: InviteStep): Actor = Table().also { t ->
    t.add(p.ui.label(I18n.f("fr.level", s.level), p.a.fontSmall, DARK)).row()
    if (s.coins > 0) t.add(p.ui.priceDark("coin", s.coins, size = 22f)).row()
    if (s.cash > 0) t.add(p.ui.priceDark("cash", s.cash, size = 22f)).row()
    if (s.tools > 0) t.add(p.ui.label(I18n.f("fr.tools_n", s.tools), p.a.fontSmall, DARK))
}

private fun claimStep(p: Panels, i: Invitee, s: InviteStep) {
    // A null from claim means nothing was paid, and the function returns without a sound.
    val tools = p.farm.friends.invite.claim(i, s, Social.invitees) ?: return
    Sfx.reward()
    // Tool ids become counts, e.g. ["a", "a", "b"] gives {a=2, b=1}.
    p.hud.rewardFromCenter(tools.groupingBy { it }.eachCount(), s.coins, 0, s.cash)
}

private fun openInviteTab(p: Panels) = switchFriendsTab(p, "invite")

private fun shareInviteFromTab(p: Panels) = share(p)

private fun shareInviteFromMe(p: Panels) = share(p)

/** Shares my invite link; where nothing could be shared, the text goes to the clipboard. */
private fun share(p: Panels) {
    val code = p.farm.friends.code
    // Without a code there is nothing to share, so the offline text is shown.
    if (code.isBlank()) { p.toast(I18n.get("fr.ask.offline")); return }
    val text = I18n.f("fr.invite_text", p.farm.friends.name, Invites.link(code), code)
    // The platform reports whether sharing worked; the rest goes on in postShareText.
    Host.platform.share(text) { ok -> postShareText(p, text, ok) }
}

/** The share answers on the platform's thread; the rest runs on the game's. */
private fun postShareText(p: Panels, text: String, shared: Boolean) {
    Gdx.app.postRunnable { copyShareText(p, text, shared) }
}

private fun copyShareText(p: Panels, text: String, shared: Boolean) {
    if (!shared) {
        // runCatching swallows a clipboard failure, and the copied toast is still shown.
        runCatching { Gdx.app.clipboard.contents = text }
        p.toast(I18n.get("fr.copied"))
    }
    // The share task is counted whether the text was shared or only copied.
    p.farm.bump(FriendTasks.SHARE)
    Track.ev("invite_share", "shared" to shared)
}

private fun enterCodeAction(p: Panels) = askCode(p)

private fun enterCodeFromInvite(p: Panels) = askCode(p)

/**
 * The typed text goes to submitFriendCode; the field starts empty, with a hint.
 */
private fun askCode(p: Panels) =
    Gdx.input.getTextInput(TextInputHandler { submitFriendCode(p, it) }, I18n.get("fr.code_enter"), "", I18n.get("fr.code_hint"))

/** A friend's code, or a link holding one, makes its owner a friend (and an inviter, early on). */
private fun submitFriendCode(p: Panels, text: String) {
    // Text with no code found in it is answered as "unknown" without calling Social.
    val code = Invites.codeIn(text) ?: return onCodeResult(p, "unknown")
    Social.redeem(p.farm, code, "code") { r -> onCodeResult(p, r) }
}

private fun onCodeResult(p: Panels, r: String) {
    // A "welcome" result skips the toast, plays the done sound and opens the welcome gift screen.
    if (r == "welcome") { Sfx.done(); p.openWelcome(); return }
    p.toast(I18n.get(when (r) {
        "self" -> "fr.add.self"
        "full" -> "fr.add.full"
        "unknown" -> "fr.add.unknown"
        "offline" -> "fr.ask.offline"
        "friend" -> "fr.add.ok"
        else -> "fr.add.error"
    }))
    // Only a new friend plays the done sound; other results just toast.
    if (r == "friend") Sfx.done()
}

// ---- journal and visitors ----

private fun journalTab(p: Panels, list: Table) {
    // Lists recent visitors and then the journal entries, and marks the journal seen at the end.
    val journal = p.farm.friends.journal
    header(p, list, "fr.visitors")
    if (Social.visitors.isEmpty()) empty(p, list, "fr.visitors_none")
    for (v in Social.visitors.toList()) {
        // The visitor is wrapped as an OnlineTown with zero likes and a null last field, so the
        // friend request and visit handlers can take it.
        val town = OnlineTown(v.uid, v.name, v.face, v.level, 0, null)
        // The line gives the time since the visit, then "liked" and the hands lent when there are
        // any.
        val line = I18n.time(p.now() - v.at) + (if (v.liked) "  " + I18n.get("liked") else "") +
            (if (v.hands > 0) "  " + I18n.f("fr.hands_lent", v.hands) else "")
        list.add(p.personRow(v.uid, v.face, v.name, line) {
            if (!Social.isFriend(v.uid)) add(p.small("btn_blue", "fr.add", "ui_friends") { onTownInvite(p, town) })
            add(p.small("btn_green", "visit") { onTownVisit(p, town) })
        }).growX().padTop(4f).row()
    }
    header(p, list, "fr.journal")
    if (journal.entries.isEmpty()) empty(p, list, "mail.empty")
    // Entries are shown newest first by their time.
    for (e in journal.entries.sortedByDescending { it.at }) list.add(p.personRow(e.uid, e.face, e.text(), I18n.time(p.now() - e.at)) {
        // Entries with no uid, or with my own, get no buttons.
        if (e.uid.isNotBlank() && e.uid != Cloud.uid) {
            if (p.farm.friends.asks.canThank(e.uid, p.now())) add(p.small("btn_orange", "fr.thank", "icon_heart") { sendJournalNote(p, e) })
            add(p.small("btn_blue", "fr.note", "ui_mail") { openJournalNote(p, e) })
            add(p.small("btn_green", "visit") { visitJournalEntry(p, e) })
        }
    }).growX().padTop(4f).row()
    // Marked seen after the rows are built, so unseen() drops to 0 and the journal tab's badge
    // clears.
    journal.markSeen()
}

/**
 * The town is built with zero level and likes, only to visit it.
 */
private fun visitJournalEntry(p: Panels, e: JournalEntry) = onTownVisit(p, OnlineTown(e.uid, e.name, e.face, 0, 0, null))

/** A thank-you with a heart, in one tap. */
private fun sendJournalNote(p: Panels, e: JournalEntry) = Social.sendNote(p.farm, e.uid, Asks.THANKS, Asks.HEART) { r -> onNoteResult(p, r) }

private fun openJournalNote(p: Panels, e: JournalEntry) = p.openNote(e.uid, e.name, e.face)

// ---- asking for items ----

fun Panels.openAsk() {
    // Only the quantity is reset; askPick is kept from the last time.
    askQty = 1
    // The key holds the pick, the quantity and both counts of asks left (false and true), so any
    // of them changing gives a new key.
    show("ask", { "$askPick/$askQty/${farm.friends.asks.left(now(), false)}/${farm.friends.asks.left(now(), true)}" },
        onBack = { openFriendsFromAsk(this) }) { askWindow(this) }
}

private fun askWindow(p: Panels): Actor {
    val asks = p.farm.friends.asks
    val now = p.now()
    val width = minOf(p.w - 40f, 1040f)
    val (root, body) = p.win(I18n.get("fr.ask_title"), width, 620f)
    body.top()
    body.add(p.ui.label(I18n.f("fr.asks_left", asks.left(now, false), asks.left(now, true)), p.a.fontBody, DARK)).row()
    val grid = Table().top().left()
    // Ten cards go in each row: after indexes 9, 19 and so on a new row begins.
    asks.askable().forEachIndexed { i, id ->
        val card = p.ui.card(if (id == askPick) "card_sel" else "card")
        card.add(p.ui.itemIcon(id, 56f)).size(56f).row()
        card.add(p.ui.label(p.farm.count(id).toString(), p.a.fontSmall, DARK))
        // Tools are asked for at once with quantity 1; any other item is only selected.
        p.ui.press(card) { if (asks.isTool(id)) askToolItem(p, id) else pickAskItem(p, id) }
        grid.add(card).size(92f, 96f).pad(3f)
        if (i % 10 == 9) grid.row()
    }
    body.add(ScrollPane(grid).apply { setScrollingDisabled(true, false) }).width(width - 60f).height(340f).padTop(6f).row()
    // A local copy lets the non-null branch use the pick as a String.
    val pick = askPick
    if (pick != null) body.add(Table().also { t ->
        t.add(p.ui.itemIcon(pick, 56f)).size(56f)
        t.add(p.ui.label(I18n.item(pick), p.a.fontBody, DARK)).padLeft(6f).padRight(16f)
        // The current askQty is passed in and the new value written back to the file-level var.
        t.add(p.ui.button("sq_blue", null, "-", p.a.fontBig) { decreaseAskQty(askQty, p) }).size(56f)
        t.add(p.ui.label("×$askQty", p.a.fontBig, DARK)).width(80f)
        t.add(p.ui.button("sq_blue", null, "+", p.a.fontBig) { increaseAskQty(askQty, p) }).size(56f)
        t.add(p.ui.button("btn_green", p.ui.icon("ui_hand", 30f), I18n.get("fr.ask"), p.a.font) { askItemAction(p, pick, askQty) })
            .height(60f).padLeft(20f)
    }).padTop(10f)
    else body.add(p.ui.label(I18n.get("fr.ask_pick"), p.a.fontBody, FAINT)).padTop(20f)
    return root
}

private fun pickAskItem(p: Panels, item: String) {
    askPick = item
    askQty = 1
}

/**
 * Never goes below 1: a quantity of 1 stays at 1.
 */
private fun decreaseAskQty(qty: Int, p: Panels) { askQty = (qty - 1).coerceAtLeast(1) }

/**
 * Never goes above Asks.MAX_QTY.
 */
private fun increaseAskQty(qty: Int, p: Panels) { askQty = (qty + 1).coerceAtMost(Asks.MAX_QTY) }

/** Tools are asked for one at a time. */
private fun askToolItem(p: Panels, tool: String) = askItemAction(p, tool, 1)

private fun askItemAction(p: Panels, item: String, qty: Int) = Social.askItem(p.farm, item, qty) { r -> onAskResult(p, r) }

private fun onAskResult(p: Panels, r: String) {
    // The toast key comes from the result, e.g. "ok" gives "fr.ask.ok".
    p.toast(I18n.get("fr.ask.$r"))
    // Only a successful ask clears the pick, reloads the help lists and goes back to the help tab.
    if (r != "ok") return
    Sfx.pop()
    askPick = null
    Social.loadHelps(p.farm, true)
    openFriendsFromAsk(p)
}

private fun openFriendsFromAsk(p: Panels) {
    // The help tab is chosen before opening so the player sees their new ask.
    FriendsUi.tab = "help"
    p.openFriends()
}

// ---- notes ----

/** Writes a note to a player: one phrase and an emoji. [back] is where the screen leads back to. */
fun Panels.openNote(uid: String, name: String, face: String, back: () -> Unit = { openFriendsFromNote(this) }) {
    noteSay = 0
    noteEmo = -1
    // The key holds only the chosen phrase and emoji; the person is fixed for this screen.
    show("note", { "$noteSay/$noteEmo" }, onBack = back) { noteWindow(this, uid, name, face, back) }
}

private fun noteWindow(p: Panels, uid: String, name: String, face: String, back: () -> Unit): Actor {
    val body = Table()
    body.add(Table().also { who ->
        who.add(p.ui.avatar(face, 64f, Social.hasPass(uid), Social.bandOf(uid))).size(64f)
        who.add(p.ui.label(name, p.a.fontBig, DARK)).padLeft(10f)
    }).row()
    // Club phrases are left out of notes to players.
    body.add(phrases(p, Asks.PHRASES.indices.filter { it !in Asks.CLUB_PHRASES }, noteSay) { setNoteSayAction(it, p) }).padTop(8f).row()
    body.add(emojis(p, noteEmo) { setNoteEmoAction(it, p) }).padTop(8f).row()
    body.add(p.ui.button("btn_orange", p.ui.icon("ui_mail", 30f), I18n.get("fr.note_send"), p.a.font) { sendNoteAction(back, p, uid) })
        .height(64f).padTop(10f)
    return p.winAround(I18n.get("fr.note"), body)
}

/** Phrase buttons, four to a row; [pick] gets the phrase's index. */
internal fun phrases(p: Panels, which: List<Int>, sel: Int, pick: (Int) -> Unit): Table = Table().also { t ->
    which.forEachIndexed { n, i ->
        t.add(p.ui.button(if (i == sel) "btn_green" else "btn_blue", null, I18n.get("say." + Asks.PHRASES[i]), p.a.fontSmall) { pick(i) }
            .apply { pad(2f, 8f, 8f, 8f) }).width(166f).height(50f).pad(3f)
        // A new row starts after every fourth button.
        if (n % 4 == 3) t.row()
    }
}

/** The emoji buttons; a second tap on the chosen one takes it off. */
internal fun emojis(p: Panels, sel: Int, pick: (Int) -> Unit): Table = Table().also { t ->
    Asks.EMOJI.forEachIndexed { i, e ->
        t.add(p.ui.button(if (i == sel) "btn_green" else "btn_grey", p.ui.icon(e, 34f)) { pick(i) }.apply { pad(4f, 8f, 10f, 8f) })
            .size(64f).pad(3f)
    }
}

private fun setNoteSayAction(i: Int, p: Panels) { noteSay = i }

/**
 * Tapping the chosen emoji clears it: with 2 chosen, a tap on 2 gives -1 and a tap on 3 gives 3.
 */
private fun setNoteEmoAction(i: Int, p: Panels) { noteEmo = if (noteEmo == i) -1 else i }

private fun sendNoteAction(back: () -> Unit, p: Panels, uid: String) =
    Social.sendNote(p.farm, uid, noteSay, noteEmo) { r -> onNoteSent(back, p, r) }

private fun onNoteSent(back: () -> Unit, p: Panels, r: String) {
    onNoteResult(p, r)
    // An empty result means the note was sent, and only then does the screen go back.
    if (r == "") back()
}

private fun onNoteResult(p: Panels, r: String) {
    // "" is success, "limit" and "offline" get their own texts, and anything else shows the error.
    p.toast(I18n.get(when (r) { "" -> "fr.note_sent"; "limit" -> "fr.note_limit"; "offline" -> "fr.ask.offline"; else -> "fr.add.error" }))
    if (r == "") Sfx.pop()
}

private fun openFriendsFromNote(p: Panels) = p.openFriends()

// ---- thanks ----

/** Who lent hands in my town while I was away, with a thank-you for each. */
fun Panels.openThanks(list: List<Thanks>) {
    // The list is kept in the file so thanksWindow can read it. The key counts notes already
    // thanked, so thanking changes it.
    thanked = list
    show("thanks", { "${farm.friends.asks.thanked.size}" }) { thanksWindow(this) }
}

private fun thanksWindow(p: Panels): Actor {
    val asks = p.farm.friends.asks
    val body = Table()
    body.add(p.ui.label(thanksCountText(p), p.a.fontBody, DARK)).row()
    // Each row's line joins the kinds of help, e.g. "harvest ×3  water ×1".
    for (t in thanked) body.add(p.personRow(t.uid, t.face, t.name, t.counts.entries.joinToString("  ") { thanksLine(it) }) {
        for ((item, n) in t.items) add(p.ui.stack(p.ui.itemIcon(item, 40f), p.ui.label("×$n", p.a.fontSmall))).size(44f)
        if (t.coins > 0) add(p.ui.priceDark("coin", t.coins, size = 24f))
        // Once a person cannot be thanked again, a check takes the place of the button.
        if (asks.canThank(t.uid, p.now())) add(p.small("btn_orange", "fr.thank", "icon_heart") {
            Social.sendNote(p.farm, t.uid, Asks.THANKS, Asks.HEART) { r -> onNoteResult(p, r) }
        }) else add(p.ui.icon("ui_check", 36f)).size(36f)
    }).width(820f).padTop(4f).row()
    body.add(p.small("btn_green", "friends", "ui_friends") { openFriendsFromThanks(p) }).height(54f).padTop(8f)
    return p.winAround(I18n.get("fr.thanks"), body)
}

/**
 * The arguments are the total hands lent across everyone and the number of people.
 */
private fun thanksCountText(p: Panels): String = I18n.f("fr.thanks_n", thanked.sumOf { it.total }, thanked.size)

/** One kind of hand and how many, e.g. "harvest ×3". */
private fun thanksLine(e: Map.Entry<String, Int>): String = I18n.get("hand." + e.key) + " ×" + e.value

private fun openFriendsFromThanks(p: Panels) {
    // Leads to the journal tab, where the same visitors are listed.
    FriendsUi.tab = "journal"
    p.openFriends()
}

// ---- welcome ----

/** The gift for a new farm that came through a friend's invite. */
fun Panels.openWelcome() {
    // Without a waiting welcome gift nothing opens.
    if (!farm.friends.invite.welcome) return
    // onClose claims too, so closing the screen any other way still pays the gift.
    show("welcome", { "${farm.friends.invite.welcome}" }, onClose = { claimWelcomeGift(this) }) {
        val w = Invites.WELCOME
        val body = Table()
        body.add(ui.icon("ui_gift_box", 110f)).size(110f).row()
        body.add(ui.text(I18n.f("fr.welcome", farm.friends.invite.byName), a.fontBody, DARK, 560f).apply { setAlignment(Align.center) })
            .width(560f).row()
        body.add(Table().also { r ->
            r.add(ui.priceDark("coin", w.coins)).padRight(12f)
            r.add(ui.priceDark("cash", w.cash)).padRight(12f)
            r.add(ui.label(I18n.f("fr.tools_n", w.tools), a.font, DARK))
        }).padTop(8f).row()
        body.add(ui.button("btn_green", null, I18n.get("claim"), a.fontBig) { claimWelcomeAndClose(this) }).size(260f, 72f).padTop(10f)
        winAround(I18n.get("fr.welcome_title"), body)
    }
}

private fun claimWelcomeAndClose(p: Panels) {
    // The gift is paid before close, so the close's own onClose call finds nothing left to pay.
    claimWelcomeGift(p)
    p.close()
}

/** Pays the welcome gift once, whichever way the screen is left. */
private fun claimWelcomeGift(p: Panels) {
    // openWelcome returns null once the gift has been paid, so later calls stop here.
    val tools = p.farm.friends.invite.openWelcome() ?: return
    Sfx.reward()
    p.hud.rewardFromCenter(tools.groupingBy { it }.eachCount(), Invites.WELCOME.coins, 0, Invites.WELCOME.cash)
}

private fun openWelcomeGiftAction(p: Panels) = p.openWelcome()

// ---- a neighbour's stall ----

/** What the neighbour [r] offers on today's market board. */
fun Panels.openFriendStall(r: TownRef) {
    val market = farm.market
    // The board is made sure of for today before the offers are filtered.
    market.ensureBoard(now())
    // The key holds sold offers, coins and a hash of the stock, so buying changes it.
    show("stall", { "${market.offers.count { it.sold }}/${farm.coins}/${farm.stock.hashCode()}" }) {
        val body = Table()
        // Only this neighbour's offers, matched by vendor.
        val offers = market.offers.filter { it.vendor == r.vendor }
        // The notice spans three columns to match the grid of three cards per row.
        if (offers.isEmpty()) body.add(ui.text(I18n.get("fr.stall_empty"), a.fontBody, FAINT, 400f)).colspan(3).pad(20f).row()
        offers.forEachIndexed { i, o ->
            body.add(offerCard(o)).pad(4f)
            // A new row starts after every third card.
            if (i % 3 == 2) body.row()
        }
        // Closes a part-filled row so the market button sits on a row of its own.
        body.row()
        body.add(small("btn_blue", "fr.to_market", "ui_market") { onFriendMarket(market, this) }).colspan(3).height(54f).padTop(8f)
        winAround(I18n.f("fr.stall_of", r.name), body)
    }
}

/** The whole board of today's market. */
private fun onFriendMarket(market: Market, p: Panels) {
    // The board is made sure of again before the whole market opens on its board page.
    market.ensureBoard(p.now())
    p.openMarket("board")
}
