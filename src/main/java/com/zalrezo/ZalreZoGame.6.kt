/*
 * Provides a developer shortcut that takes a panel name, changes live game state so that panel has
 * something to show, and then opens it through the HUD's panel set. Each branch follows the same
 * order: it writes into the farm, the home farm, the shared Social lists or the static UI objects
 * (FriendsUi, ClubUi, MarketUi, PassUi), and only then opens the panel, so the panel reads the
 * seeded values. Every time the seeding uses needs the single `now` taken at the start. After the
 * name switch, a separate `visit` argument can jump to a friend's town, whether or not a name was
 * given.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import kotlin.math.max
import kotlin.math.min

// This file holds one part of the ZalreZoGame class: the developer shortcut
// handler that opens a named panel or seeds test data for it. The members below
// are declared in other parts of the class and are used here:
//   val farm: Farm
//   val home: Farm
//   val hud: Hud
//   val ctl: Controller
//   fun arg(name: String): String?
//   fun today(): Long
//   fun visit(t: TownRef)
class ZalreZoGame : ApplicationAdapter() {
    /**
     * Set outside this part; reading it before it is assigned throws
     * UninitializedPropertyAccessException, which matters for the deferred harvest booth load
     * below.
     */
    lateinit var assets: Assets
    private val thanks = ArrayList<Thanks>()

    // Shortcuts for developers: open a panel by name, seeding demo data where needed
    internal fun openDevPanel(name: String?) {
        // A null name skips every panel branch, but the `visit` argument below is still handled.
        if (name != null) {
            // One timestamp for the whole call, so seeded times such as "ready in an hour" or "fed
            // a minute ago" all line up with each other.
            val now = Clock.now()
            val p = hud.panels
            when (name) {
                // ── core systems ──────────────────────────────────────────────
                "orders" -> p.openOrders()
                "orders_wait" -> { farm.orders.first().readyAt = now + 150_000; p.openOrders() }
                "short" -> Store.packFor(farm, 25)?.let { p.openShort(it, farm.cash + 25) }
                "workshop" -> openWorkshop(p)
                "petshouse" -> openPetHouse(p)
                "beauty" -> openBeauty(p)
                "bakery" -> farm.find("bakery")?.let { p.openFactory(it) }
                "barn" -> p.openBarn()
                "barn_up" -> p.openBarnUpgrade()
                "cow" -> farm.find("cow_barn")?.let {
                    // getOrNull lets a barn with fewer than three animals skip the missing slots
                    // instead of throwing.
                    it.animals.getOrNull(0)?.let { a ->
                        a.fedAt = now - 60_000              // fed, still producing
                        // 60 * 60_000 ms is one hour from now.
                        a.readyAt = now + 60 * 60_000
                    }
                    it.animals.getOrNull(1)?.let { a ->
                        a.fedAt = now - 2 * 60 * 60_000
                        a.readyAt = now - 1                 // ready to collect
                    }
                    it.animals.getOrNull(2)?.let { a ->
                        a.fedAt = 0L                        // not fed
                        a.readyAt = 0L
                    }
                    p.openFarm(it)
                }
                "bakery_short" -> farm.find("bakery")?.let { b ->
                    // an unlocked recipe the player lacks ingredients for
                    val r = b.def.recipes.firstOrNull {
                        // A recipe qualifies only if something is missing for it and its level
                        // does not exceed the farm's level; a level 12 recipe on a level 10 farm
                        // is skipped.
                        farm.missing(it).isNotEmpty() && it.level <= farm.level
                    }
                    // If no recipe qualifies, `short` is left as it was, but the factory panel
                    // still opens.
                    r?.let { p.short = b.id to it }
                    p.openFactory(b)
                }
                "place" -> ctl.startPlacement("cottage")
                "island" -> openIsland(p, farm.isles.firstOrNull { !it.owned } ?: farm.isles.first())
                "boat" -> p.openBoat()
                "boat_double" -> { farm.boatDoubleCoins = 540; p.openBoatDouble() }
                "ask" -> openAsk(p)
                "gifts" -> p.openGifts()
                "builders" -> openBuilders(p)
                "builders_busy" -> {
                    // put a house under construction so a builder is busy
                    farm.placed.firstOrNull { it.type == "cottage" || it.def.cat == Cat.HOUSE }
                        ?.buildEnd = now + 8 * 3_600_000
                    openBuilders(p)
                }
                "expand" -> WorldMap.plots.firstOrNull { farm.plotAvailable(it) }?.let { p.openExpand(it) }
                "quests" -> p.openQuests()
                "story", "achievements" -> { p.questTab = name; p.openQuests() }
                "isles" -> { p.questTab = "isle"; p.openQuests() }
                "plan" -> {
                    // Runs before the stat is raised, so the plan is set up for `now` before the
                    // harvest count changes.
                    farm.plan.ensure(now)
                    // A missing "harvest" stat counts as 0, so the first call leaves it at 30 and
                    // each later call adds 30 more.
                    farm.stats["harvest"] = (farm.stats["harvest"] ?: 0) + 30
                    openPlan(p)
                }
                "wheel_ad" -> { farm.wheelLastFree = today(); openWheel(p) }
                // ── twists / store / events ───────────────────────────────────
                "starter" -> { farm.starterShown(now); p.openStarter() }
                "support" -> p.openSupport()
                "halloween" -> { openHalloweenPack(p, "dev") }
                "halloween_got", "halloween_decor" -> {
                    // Grants the offer first, so both the pack view and the decor category see it
                    // as owned.
                    Offers.grant(farm, "halloween_699", now)
                    // ?placed: put the cauldrons of the set around the farm
                    if (arg("placed") != null) {
                        // With the `placed` argument, as many cauldrons as the offer's decor table
                        // lists are built near the first placed building.
                        val def = Content.building("witch_cauldron")
                        // getValue throws NoSuchElementException if the table has no
                        // "witch_cauldron" entry.
                        val n = Offers.HALLOWEEN_DECOR.getValue("witch_cauldron")
                        repeat(n) {
                            // Each pass looks for a free spot again, so one build can change where
                            // the next goes; when no spot is found, that pass builds nothing.
                            farm.freeSpotNear(def, farm.placed.first().x, farm.placed.first().y)
                                ?.let { (x, y) -> farm.build(def.id, x, y, now) }
                        }
                    }
                    // Shows the pack view only when `ui` is exactly "halloween_got"; any other
                    // value, or none, opens the decor category.
                    if (arg("ui") == "halloween_got") openHalloweenPack(p, "dev") else p.openCategory(Cat.DECOR)
                }
                "vp_starter" -> openValuePack(p, "starter")
                "vp_level" -> { farm.levelPackLevel = max(10, farm.level / 10 * 10); farm.levelPackShown(now); openValuePack(p, "level") }
                "vp_weekly" -> openValuePack(p, "weekly${Offers.weeklyMix(now)}")
                "festival_pack" -> openValuePack(p, "event")
                "festival_mega" -> openValuePack(p, "mega")
                "coins" -> p.openCoinShop()
                "cash" -> p.openCashShop()
                "deals" -> { farm.levelPackLevel = max(10, farm.level / 10 * 10); openDeals(p) }
                "pass_member" -> {
                    // Grants the monthly pass, marks the current cloud user as a pass holder and
                    // sets event points before the HUD redraw, so the redraw shows them.
                    Store.grant(farm, "farm_pass_monthly", now)
                    Social.markPass(Cloud.uid, true)
                    farm.events.points = 740
                    hud.refreshHud()
                    // With a `hud` argument only the refreshed HUD is shown and the pass panel
                    // stays closed.
                    if (arg("hud") == null) openPass(p)
                }
                "cash_more" -> { p.openCashShop(); p.cashMore = true; p.rebuild() }
                "settings" -> p.openSettings()
                "languages" -> p.openLanguages()
                "cloud_replace" -> p.ask(
                    I18n.get("cloud.sure"),
                    I18n.f("cloud.replace", 23, home.level),
                    I18n.get("cloud.restore"), I18n.get("cloud.replace_yes"),
                ) { }
                "rank" -> openRank(p)
                "wheelspin" -> { farm.wheelLastFree = -1L; openWheel(p) }
                "second" -> { farm.secondUntil = now + 72L * 3_600_000; p.openOffer("second_offer") }
                // ── the stall: sell / order / list / stop ─────────────────────
                "market", "market_board", "market_edit", "market_find" -> {
                    val market = farm.market
                    // goods that can go on the stall; tools are left out
                    val sellable = market.sellable().filter { !Content.isItemCategory(it, "tool") }
                    // Slots 0 to 2 take the first three sellable goods; a good the farm holds none
                    // of leaves its slot untouched.
                    sellable.take(3).forEachIndexed { i, id ->
                        // list up to five of each of the first three goods in stock
                        if (farm.count(id) > 0)
                            // Quantity and price use the same capped count: holding 8 lists 5
                            // priced as 5, holding 2 lists 2 priced as 2.
                            market.list(i, id, min(5, farm.count(id)),
                                market.fairPrice(id, min(5, farm.count(id))), i == 1, now)
                    }
                    // replace the first listing with one timed just before now
                    market.listings[0]?.let {
                        // Rebuilds slot 0 with its item, quantity and price unchanged and its time
                        // set to one millisecond before now; an empty slot is left alone.
                        market.listings[0] = Listing(it.item, it.qty, it.price, now - 1, false, 2)
                    }
                    // Index 4 skips slot 3, and the order is placed only if at least five goods
                    // are sellable.
                    sellable.getOrNull(4)?.let { market.order(it, 3, now) }
                    when (name) {
                        "market_board" -> openMarket(p, "board")
                        "market_edit" -> {
                            openMarket(p, "stall")
                            // These static MarketUi fields are written after openMarket, so the
                            // stall opens first and then carries the edit values.
                            MarketUi.edit = 3
                            MarketUi.pick = sellable.getOrNull(5)
                            // Quantity and price are set only when a sixth sellable good exists;
                            // otherwise pick stays null.
                            MarketUi.pick?.let { MarketUi.qty = 4; MarketUi.price = market.fairPrice(it, 4) }
                        }
                        "market_find" -> openMarket(p, "find", sellable.getOrNull(6))
                        else -> openMarket(p, "stall")
                    }
                }
                // ── helpers + club ────────────────────────────────────────────
                "friends" -> openFriends(p)
                "friends_tasks", "friends_gifts", "friends_invite", "friends_demo", "thanks", "welcome" -> {
                    // Fills the home farm's code and display name only when blank, so values
                    // already set are kept.
                    if (home.friends.code.isBlank()) home.friends.code = "K7Q2MX"
                    if (home.friends.name.isBlank()) home.friends.name = I18n.f("profile.farm_n", 4821)
                    val friends = Social.friends
                    // Checking for "dev1" keeps the demo friends, gifts and invitees from being
                    // added again on repeat calls while that friend is still in the list.
                    if (friends.isEmpty() || friends.none { it.uid == "dev1" }) {
                        // The three friends differ in the time argument: one minute, five hours
                        // and three days before now.
                        Social.friends.add(OnlineTown("dev1", I18n.f("profile.farm_n", 2741), "face_c3", 14, 3, null, now - 60_000, 4))
                        Social.friends.add(OnlineTown("dev2", I18n.f("profile.farm_n", 8150), "face_c9", 27, 9, null, now - 300 * 60_000, 0))
                        Social.friends.add(OnlineTown("dev3", I18n.f("profile.farm_n", 1307), "face_c6", 8, 1, null, now - 3 * 86_400_000, 2))
                        // a family member and some bonds
                        home.friends.family.add("u:dev2")
                        // The same id also goes into the family list above, so one friend is both
                        // family and has the highest bond value (300).
                        home.friends.bonds.add("u:dev2", 300)
                        home.friends.bonds.add("u:dev1", 40)
                        home.friends.bonds.add("daisy", 75)
                        // a visitor
                        Social.visitors.add(Visitor("dev4", I18n.f("profile.farm_n", 5512), "face_c1", 19, now - 2 * 3_600_000, true, 3))
                        Social.gifts.add(OnlineGift("dev1", I18n.f("profile.farm_n", 2741), "face_c3", today()))
                        Social.gifts.add(OnlineGift("dev2", I18n.f("profile.farm_n", 8150), "face_c9", today()))
                        // invitees, one of them already claimed
                        Social.invitees.add(Invitee("dev3", I18n.f("profile.farm_n", 1307), "face_c6", 8, "p1", 1L))
                        Social.invitees.add(Invitee("dev5", I18n.f("profile.farm_n", 6620), "face_c4", 2, "p2", 2L))
                        // Marks invitee "dev3" with its number 1 as claimed, and leaves "dev5"
                        // unclaimed.
                        home.friends.invite.claimed.add("dev3:1")
                    }
                    // Sized by the current friend count, so it includes any demo friends added
                    // just above.
                    home.friends.tasks.ensure(now, Social.friends.size)
                    // The first task is bumped by its full need and the second by just 1, giving
                    // one task at its need and one barely started.
                    home.friends.tasks.tasks.firstOrNull()?.let { farm.bump(it.kind, it.need) }
                    home.friends.tasks.tasks.getOrNull(1)?.let { farm.bump(it.kind, 1) }
                    when (name) {
                        "welcome" -> { home.friends.invite.byName = I18n.f("profile.farm_n", 2741); home.friends.invite.welcome = true; openWelcome(p) }
                        "thanks" -> openThanks(p, listOf(
                            Thanks("dev1", I18n.f("profile.farm_n", 2741), "face_c3")
                                .also { it.counts["harvest"] = 3; it.counts["water"] = 1; it.items["wheat"] = 6 },
                            Thanks("dev2", I18n.f("profile.farm_n", 8150), "face_c9")
                                .also { it.counts["collect"] = 2; it.items["egg"] = 2; it.coins = 14 },
                        ))
                        else -> {
                            // "friends_demo" is not in the list, so it falls to the default
                            // "friends" tab, like "friends".
                            FriendsUi.tab = when (name) {
                                "friends_gifts" -> "help"
                                "friends_tasks" -> "tasks"
                                "friends_invite" -> "invite"
                                else -> "friends"
                            }
                            openFriends(p)
                        }
                    }
                }
                "friends_requests" -> {
                    // Unlike the seeding above, these requests are added with no duplicate check,
                    // so each call adds two more.
                    Social.requests.add(OnlineTown("dev1", I18n.f("profile.farm_n", 2741), "face_c3", 14, 0, null))
                    Social.requests.add(OnlineTown("dev2", I18n.f("profile.farm_n", 8150), "face_c9", 27, 0, null))
                    FriendsUi.tab = "friends"
                    openFriends(p)
                }
                "journal" -> {
                    // ten demo entries, 47 minutes apart
                    val journal = farm.friends.journal
                    // Kinds are paired with counts; the two "note" entries carry values packed by
                    // Asks.pack.
                    listOf(
                        "note" to Asks.pack(1, 0), "gave" to 5, "like" to 0, "visit" to 0, "request" to 0,
                        "gift" to 0, "hands" to 4, "friend" to 0, "helped" to 0, "note" to Asks.pack(3, 2),
                    ).forEachIndexed { i, (kind, n) ->
                        journal.add("dev:$i", JournalEntry(now - i * 47 * 60_000L, kind, "dev$i",
                            listOf("Mai", "Leo", "Hana", "Tom", "Ana", "Bo", "Kim", "Lan", "Sam", "Eva")[i],
                            "face_c${i % 7}", n))
                    }
                    // Entries are 47 minutes apart, so at 141 minutes entries 0 to 2 are newer
                    // than seenAt, entry 3 falls exactly on it and entries 4 to 9 are older.
                    journal.seenAt = now - 141 * 60_000
                    FriendsUi.tab = "journal"
                    openFriends(p)
                }
                "friends_help" -> { FriendsUi.tab = "help"; openFriends(p) }
                "friends_new" -> {
                    // make sure the player's own farm has a code and a name
                    if (home.friends.code.isBlank()) home.friends.code = "K7Q2MX"
                    if (home.friends.name.isBlank()) home.friends.name = I18n.f("profile.farm_n", 4821)
                    FriendsUi.tab = "friends"
                    openFriends(p)
                }
                "friends_explore" -> { FriendsUi.tab = "explore"; openFriends(p) }
                "contest" -> openContest(p)
                "calendar" -> p.openCalendar()
                "profile" -> openProfile(p)
                "pass" -> {
                    farm.events.points = 740
                    openPass(p)
                }
                "season" -> {
                    // Ticks the season before setting points, so the tick does not act on the new
                    // value.
                    farm.season.tick(now)
                    farm.season.points = 4450
                    PassUi.tab = "season"
                    openPass(p)
                }
                "festival" -> {
                    farm.add("lantern", 90)
                    // Credits 95 to whatever key festival(now) returns for the current festival.
                    farm.events.earned[farm.events.festival(now)?.first ?: ""] = 95
                    openFestival(p)
                }

                "note" -> openNote(p, "dev", "Mai's Farm", "face_c1")

                "google_nudge" -> openGoogleNudge(p, "level")
                "google_buy" -> openGoogleNudge(p, "buy")
                "google_door" -> openGoogleDoor(p)
                "stickers" -> {
                    // drop a dozen stickers, then clear the drop list
                    repeat(12) { farm.stickers.fromVideo() }
                    // Clearing the drop list after twelve drops keeps the stickers themselves but
                    // leaves no pending drops.
                    farm.stickers.dropped.clear()
                    p.questTab = "stickers"
                    p.openQuests()
                }
                "club" -> {
                    farm.club.tick(now)
                    // Takes the first board entry, if any, after the tick, so the club panel opens
                    // with one item taken.
                    farm.club.board.firstOrNull()?.let { farm.club.take(it) }
                    openClub(p)
                }
                "club_members", "club_chat", "club_mate", "club_race" -> {
                    // a demo club with members and a chat thread
                    val names = listOf("Mai", "Leo", "Hana", "Tom", "Ana", "Bo", "Kim", "Lan", "Sam", "Eva", "Ola", "Max")
                    // Member count is names.size, twelve, matching the members added below.
                    Social.club = OnlineClub(
                        "dev", "Sunny Acres", 0, names.size, farm.club.weekOf(now),
                        6400, "dev0", true, 15,
                    )
                    Social.members.clear()
                    // Per index, the third value runs 20 to 75 in steps of 5, the fourth 1400 down
                    // to 190 in steps of 110, and the last cycles 5, 4, 3, 2, 1.
                    names.forEachIndexed { i, n ->
                        Social.members.add(ClubMember("dev$i", n, "face_c${i % 12}", i * 5 + 20,
                            1400 - i * 110, 5 - i % 5))
                    }
                    Social.markPass("dev0", true)
                    Social.markPass("dev3", true)
                    Social.clubChat.clear()
                    // Six chat lines, 23 minutes apart; each pair supplies two values to ClubLine
                    // and picks that index's name and face.
                    listOf(12 to 3, 0 to -1, 13 to 1, 4 to 5, 14 to 0, 7 to 1).forEachIndexed { i, (say, emo) ->
                        Social.clubChat.add(ClubLine("dev$i", "dev$i", names[i], "face_c$i", say, emo, now - i * 23 * 60_000L))
                    }
                    ClubUi.demo = true
                    // removePrefix turns "club_members" into "members" and "club_race" into
                    // "race".
                    ClubUi.tab = name.removePrefix("club_")
                    farm.club.tick(now)
                    // Social.members[1] exists because twelve members were just added.
                    if (name == "club_mate") openMate(p, Social.members[1]) else openClub(p)
                }
                "club_prize" -> {
                    Social.clubPrizes.add(ClubPrize("dev", "Sunny Farmers", 0L, 1, 2, 2, 14, 2, 7, 1820, 10, 1, 910, null))
                    openClub(p)
                }
                // ── community ─────────────────────────────────────────────────
                "community" -> p.openCategory(Cat.COMMUNITY)
                "factories" -> p.openCategory(Cat.FACTORY)
                "houses" -> p.openCategory(Cat.HOUSE)
                "m3booth" -> Gdx.app.postRunnable {
                    // && loads the roles part only if the sounds part loaded; if either fails a
                    // network error toast is shown.
                    if (assets.loadSoundsPart() && assets.loadRolesPart())
                        openHarvest(hud.panels, true) else hud.panels.toast(I18n.get("err.network"))
                }
                "m3intro" -> openHarvestIntro(p)
                "m3" -> openHarvest(p)
                "m3start" -> {
                    // start at a given harvest level (?m3level=N) and clear the saved board
                    arg("m3level")?.toIntOrNull()?.let {
                        farm.harvest.level = it
                        farm.harvest.board = null
                    }
                    openHarvest(p, true)
                }
                "wheel" -> openWheel(p)
                "isle_shop" -> {
                    // Uses the last owned isle's index; with no owned isle nothing opens.
                    farm.isles.lastOrNull { it.owned }?.let { p.openCategory(Cat.SPECIAL, it.index) }
                }
                "fishing" -> openFishing(p)
                "expand_tools" -> WorldMap.plots.firstOrNull { it.tools > 0 }?.let { p.openExpand(it) }
                "levelup" -> farm.pendingLevelUps = 1
                "build" -> p.openBuildMenu()
            }
        }
        // ?visit=N visits the N-th town in the player's friend list
        arg("visit")?.let { i ->
            val t = home.friends.list()
            // The index is clamped into the list: with three towns, "7" picks the third and a
            // non-number picks the first; an empty list visits nothing.
            if (t.isNotEmpty()) visit(t[(i.toIntOrNull() ?: 0).coerceIn(0, t.size - 1)])
        }
    }
}
