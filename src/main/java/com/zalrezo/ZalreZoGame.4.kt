/*
 * Wires social, market and purchase callbacks into HUD toasts, sounds and rewards, and saves and
 * republishes when store subscriptions change membership. Loaded towns and contest entries reach
 * showTown, and the visiting flag and visitEntry record the visit state that back() and the visit
 * bar read. The visit bar is a top-left actor built from a TownRef plus the player's friend, like,
 * gift and vote state. Launch arguments are looked up once per name and memoized. The save store
 * is picked lazily, so endgame must be settled before the first save.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Table

class ZalreZoGame(
        private val args: List<String>,
) : ApplicationAdapter() {

    lateinit var a: Assets

    lateinit var hud: Hud

    private var visiting = false
    private var visitEntry: ContestEntry? = null

    // Cloud save found: ask whether to restore it or keep the local farm.
    private fun askCloudRestore(cloudLevel: Int, restore: () -> Unit, keep: () -> Unit) {
        hud.panels.ask(I18n.get("cloud.title"), I18n.f("cloud.found", cloudLevel, home.level),
            I18n.get("cloud.restore"), I18n.get("cloud.keep"), {
                // A cloud save at or below the local level lets keep() run at once: cloud 3
                // against local 5 keeps directly, while cloud 7 against local 5 opens a second
                // confirmation.
                if (cloudLevel <= home.level) {
                    keep()
                } else {
                    // Keeping the local farm would overwrite a higher-level cloud save: confirm first.
                    hud.panels.ask(I18n.get("cloud.sure"), I18n.f("cloud.replace", cloudLevel, home.level),
                        I18n.get("cloud.restore"), I18n.get("cloud.replace_yes"), keep) { restore() }
                }
            }) { restore() }
    }

    private fun hookSocial() {
        Social.onHelped = { who, coins, xp ->
            hud.toast(I18n.f("fr.got_help", who))
            hud.rewardFromCenter(emptyMap(), coins, xp)
            Sfx.quest()
        }
        // Thanks only pile up in the list here; nothing in this class empties it.
        Social.onThanks = { list -> thanks += list }
        Social.onGot = { who, item, count ->
            hud.toast(I18n.f("fr.got_item", who))
            hud.rewardFromCenter(itemReward(item, count), 0, 0)
            Sfx.quest()
        }
        Social.onNote = { n ->
            hud.toast(I18n.f("jr.note", n.name, I18n.get("say." + Asks.PHRASES[n.say])))
            Sfx.pop()
        }
        PlayerMarket.onSold = { who, _, _, coins ->
            hud.toast(I18n.f("jr.sold", who, coins))
            Sfx.sell()
        }
        // The four listed kinds get no generic "jr.new" toast; every other push kind shows it.
        Social.onPush = { kind ->
            if (kind !in listOf("hands", "helped", "gave", "note")) hud.toast(I18n.get("jr.new"))
        }
        // A "welcome" invite result stays silent; any other result goes to inviteToast.
        Social.onInvite = { r ->
            if (r != "welcome") inviteToast(r)
        }
        Social.start(home)
        // Guarding on hud lets the claw-back callback save even when no HUD has been built yet.
        Purchases.clawBack(home) {
            save()
            if (::hud.isInitialized) hud.panels.rebuild()
        }
        // Push stays off when the "notify" preference is false or the platform disallows
        // notifications; the preference defaults to true.
        Host.platform.registerPush(I18n.lang, prefs.getBoolean("notify", true) && Host.platform.notificationsAllowed)
    }

    private fun subscriptionsNow(set: Set<String>) {
        // Membership is sampled before and after applying the subscriptions, so only a real change
        // triggers save(true), a publish and a HUD refresh.
        val wasMember = home.member(Clock.now())
        Store.subscriptions(home, set, Clock.now())
        if (home.member(Clock.now()) != wasMember) {
            save(true)
            Social.publish(home, true)
            if (::hud.isInitialized) {
                hud.refreshHud(); hud.panels.rebuild()
            }
        }
    }

    private fun onTownLoaded(ref: TownRef, farm: Farm?) {
        if (farm == null) {
            hud.toast(I18n.get("fr.town_unavailable"))
        } else {
            showTown(ref, farm)
        }
    }

    /**
     * Builds an avatar with a level star, a name row that adds a heart level or mate label plus
     * hands left out of 5 for mate towns, and an action row of like, stall, friend, gift and vote
     * buttons.
     */
    private fun visitBar(r: TownRef): Table {
        val ui = hud.ui
        val bar = Table()
        bar.background = ui.np("pill_dark")
        bar.add(ui.stack(
            ui.avatar(r.face, 80f, Social.hasPass(r.uid), Social.bandOf(r.uid)),
            Table().apply { add(ui.stack(ui.icon("ui_star", 40f), ui.label("${r.level}", a.fontSmall))).size(40f).expand().bottom().right() })).size(84f)
        val info = Table()
        val nowMs = Clock.now()
        info.add(Table().apply {
            add(ui.label(r.name, a.fontBig)).left()
            if (isMateTown(r)) {
                val lv = home.friends.bonds.level(r.key)
                if (isFriendTown(r)) {
                    add(ui.stack(ui.icon("icon_heart", 40f), ui.label("$lv", a.fontSmall))).size(40f).padLeft(10f)
                } else {
                    add(ui.label(I18n.get("club.mate"), a.font, Color.valueOf("ffd76a"))).padLeft(10f)
                }
                add(ui.icon("ui_hand", 34f)).size(34f).padLeft(10f)
                add(ui.label("${home.friends.hands.left(r.key, nowMs)}/5", a.font)).padLeft(4f)
            }
        }).left().row()
        info.add(Table().apply {
            val liked = home.friends.likedToday(r.key, nowMs)
            add(ui.button(if (liked) "btn_grey" else "btn_green", ui.icon("ui_new", 26f),
                I18n.get(if (liked) "liked" else "like"), a.font) {
                // State is re-read at tap time because the bar was built earlier; like() returning
                // false still sends the like, but gives no coins or the 5 xp.
                val now = Clock.now()
                if (home.friends.likedToday(r.key, now)) {
                    hud.toast(I18n.get("liked"))
                } else if (home.friends.like(r.key, now)) {
                    r.uid?.let { Social.like(it) }
                    hud.rewardFromCenter(emptyMap(), home.friends.likeCoins(), 5)
                    Sfx.pop()
                } else {
                    r.uid?.let { Social.like(it) }
                    Sfx.pop()
                    hud.toast(I18n.get("liked_free"))
                }
            }).height(50f).left()
            // A negative vendor means the town has no stall, so no stall button is added.
            if (r.vendor >= 0) add(ui.button("btn_orange", ui.icon("ui_market", 30f), I18n.get("fr.stall"), a.font) { openFriendStall(hud.panels, r) }).height(50f).padLeft(8f)
            friendButton(r)?.let { add(it).height(50f).padLeft(8f) }
            r.uid?.let { u ->             // small gift, mates only
                if (Social.isMate(u)) {
                    val can = home.friends.canGift(u, nowMs)
                    add(ui.button(if (can) "btn_orange" else "btn_grey", ui.icon("ui_gift_box", 28f),
                        I18n.get(if (can) "fr.gift_send" else "fr.gift_sent"), a.font) {
                        if (!home.friends.canGift(u, Clock.now())) {
                            hud.toast(I18n.get("fr.gift.sent"))
                        } else {
                            // The bar refreshes right after sending and again when the reply
                            // arrives, so the button state tracks both steps.
                            Social.sendGift(home, u) { resp ->
                                hud.toast(I18n.get(when (resp) { "ok" -> "fr.gift.ok"; "sent" -> "fr.gift.sent"; else -> "fr.add.error" }))
                                refreshVisitBar()
                            }
                            Sfx.reward()
                            refreshVisitBar()
                        }
                    }).height(50f).padLeft(8f)
                }
            }
            val entry = visitEntry            // contest vote while visiting a contest entry
            // The vote button appears only for entries whose votes count is zero; its label
            // follows whether the player already voted today.
            if (entry != null && entry.votes == 0) {
                val voted = home.contest.votedFor(entry.uid, nowMs)
                add(ui.button(if (voted) "btn_grey" else "btn_orange", ui.icon("ui_trophy", 28f),
                    I18n.get(if (voted) "contest.voted_btn" else "contest.vote_btn"), a.font) {
                    castVote(hud.panels, entry) { refreshVisitBar() }
                }).height(50f).padLeft(8f)
            }
        }).left()
        // The hint shows only for a mate town where no hands were lent today and some remain.
        if (isMateTown(r) && home.friends.hands.lentToday(r.key, nowMs) == 0 && home.friends.hands.left(r.key, nowMs) > 0) {
            info.row()
            info.add(ui.text(I18n.get("fr.hands_hint"), a.fontBodySmall, Color.WHITE, 520f)).width(520f).left().padTop(2f)
        }
        bar.add(info).padLeft(8f).padRight(14f)
        bar.pack()
        // Packing first gives the real height, so the bar sits 16 units in from the top-left
        // corner.
        bar.setPosition(16f, hud.h - bar.height - 16f)
        hud.stage.addActor(bar)
        return bar
    }

    private fun onContestTownLoaded(entry: ContestEntry, farm: Farm?) {
        if (farm == null) {
            hud.toast(I18n.get("fr.town_unavailable"))
            return
        }
        // Marking the entry visited and setting visitEntry before showTown lets the bar offer the
        // vote button; the town key is "contest:" plus the entry uid.
        Contest.visited.add(entry.uid)
        visitEntry = entry
        showTown(TownRef("contest:" + entry.uid, entry.name, entry.face, entry.level, 0L, "", uid = entry.uid), farm)
    }

    /**
     * Marks a name already looked up and not found, so misses are memoized like hits.
     */
    private val NO_ARG = "\u0000"
    private val argMemo = HashMap<String, String>()

    // Value of a `--name=value` launch argument, or null when it is absent.
    fun arg(name: String): String? {
        // With args ["--lang=de", "--debug"], arg("lang") gives "de", arg("debug") gives ""
        // because substringAfter falls back to "", and arg("x") caches NO_ARG and returns null.
        val hit = argMemo.getOrPut(name) { args.firstOrNull { it.startsWith("--$name") }?.substringAfter("=", "") ?: NO_ARG }
        return if (hit != NO_ARG) hit else null
    }

    // Back / Esc steps back one level: open panel, town visit, placement ghost,
    // transient popup, and finally the exit prompt.
    fun back() {
        // The first matching case wins, so an open panel closes before a visit ends and a pending
        // placement is cancelled before the exit prompt.
        when {
            hud.panels.open -> hud.panels.back()
            visiting -> goHome()
            view.ghostType != null -> ctl.cancelPlacement()
            hud.transientOpen -> hud.closeTransient()
            else -> hud.panels.openExit()
        }
    }

    // The endgame run saves to its own preferences file.
    private val store: SaveStore by lazy {
        val preferences = if (endgame) Gdx.app.getPreferences("happy_hay_valley_endgame") else prefs
        // Each stored save text is also passed to Cloud.saved along with its file.
        SaveStore(preferences!!).apply { onStored = { f, text -> Cloud.saved(f, text) } }
    }
    private val thanks = ArrayList<Thanks>()
}
