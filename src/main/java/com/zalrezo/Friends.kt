/*
 * Keeps a farm's social state: daily help requests built from goods the farm can produce, likes
 * whose first few per day pay coins, gifts from the fixed friends and from other players, and the
 * bond levels these actions raise. Day-bound state is keyed by Market.localDay and reset lazily
 * the first time a method sees a new day, so callers need no separate daily reset. write nests
 * everything, sub-parts included, in one "friends" object that read walks back. read adds to the
 * collections without clearing them first.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.math.max
import kotlin.random.Random

/**
 * A farm's friends: the fixed towns, likes, gifts between players and
 * daily help requests, saved under "friends".
 */
class Friends(private val farm: Farm) {

    /**
     * Local day that `liked` belongs to; likedToday clears `liked` when the day changes.
     */
    var likedDay = -1L
    val liked = hashSetOf<String>()
    /**
     * Day the current help list was built for; -1 forces a build on the first ensureHelp call.
     */
    var helpDay = -1L
    val help = arrayListOf<HelpRequest>()
    /** key → local day from which the gift can be opened */
    val gifts = linkedMapOf<String, Long>()

    /** Your public persona. */
    var name = ""
    /**
     * read keeps a saved face only if it is still in Profile.FACES, otherwise it picks a random
     * one.
     */
    var face = Profile.FACES.random()
    var code = ""
    var club = ""
    var photo = false

    /** Saved capped at MAX_REQUESTED entries. */
    val requested = linkedSetOf<String>()

    /** Players' gifts opened, keyed "uid:day" so one gift pays once;
     *  at most 200 are kept. */
    val giftOpened = linkedSetOf<String>()
    /** The friend-visit gift budget, counted per local day. */
    var giftDay = -1L
    /**
     * Player gifts opened on giftDay; giftsLeftToday zeroes it on a new day.
     */
    var giftsToday = 0
    val family = hashSetOf<String>()

    /** Relationship levels, keyed by town key or "u:" + uid. */
    val bonds = Bonds()

    val hands = Hands(farm)
    val tasks = FriendTasks(farm)
    val invite = Invites(farm)
    val journal = Journal()
    val asks = Asks(farm)
    /** uid → local day of the last gift sent; older than yesterday is dropped. */
    val giftSent = hashMapOf<String, Long>()

    /**
     * A uid with no entry gives null, which never equals a day, so it can always be gifted.
     */
    fun canGift(uid: String, now: Long): Boolean = giftSent[uid] != Market.localDay(now)

    /**
     * The seed mixes farm.seed with the day, so a rebuild on the same day gives the same requests.
     * helpDay is set before the empty check, so a farm with no eligible goods gets no requests for
     * the rest of that day.
     */
    fun ensureHelp(now: Long) {
        val today = Market.localDay(now)
        if (today == helpDay) return
        helpDay = today
        help.clear()
        val rng = Random(farm.seed * 17 + today)
        val inputs = farm.producible(now).filterNot {
            Content.isItemCategory(it, "tool") || Content.isItemCategory(it, "metal")
        }
        if (inputs.isEmpty()) return
        // Shuffled indices give distinct friends for each request while there are at least
        // HELP_PER_DAY friends; i % who.size wraps otherwise.
        val who = FRIENDS.indices.shuffled(rng)
        repeat(HELP_PER_DAY) { i ->
            val item = inputs[rng.nextInt(0, inputs.size)]
            val def = Content.item(item)
            // Cheaper items are asked for in larger amounts: value 10 gives 4 to 8, value 30 gives
            // 2 to 4, value 100 gives 1 or 2.
            val qty = when {
                def.value < 15f -> 4 + rng.nextInt(0, 5)
                def.value < 60f -> 2 + rng.nextInt(0, 3)
                else -> 1 + rng.nextInt(0, 2)
            }
            // Coins are value × qty × 1.1 plus 5, so value 30 and qty 3 pay 99 + 5 = 104. XP is
            // never below 5.
            help += HelpRequest(who[i % who.size], item, qty,
                (def.value * qty * 1.1f).toInt() + 5, max(5, def.xp * qty))
        }
    }

    /**
     * fixed > 0 pins the level, otherwise offset is added to the farm level; vendor -1 goes with
     * "tom", which list() gives its own name and face.
     */
    class FriendSpec(val key: String, val vendor: Int, val offset: Int,
                     val fixed: Int, val style: String)

    /** The fixed friends; a help request refers to one by index. */
    fun list(): List<TownRef> = FRIENDS.mapIndexed { idx, f ->
        val level = if (f.fixed > 0) f.fixed
        else (farm.level + f.offset).coerceIn(3, Content.maxLevel)
        /**
         * Example: farm level 10 and offset 12 give level 22; level 5 and offset -4 give 1,
         * clamped up to 3. The seed comes from the index, so each fixed town stays the same.
         */
        TownRef(f.key,
            if (f.key == "tom") I18n.get("name.tom") else I18n.get("vendor.${f.vendor}"),
            if (f.key == "tom") "face_tom" else Market.face(f.vendor),
            level, seed = idx * 7919L + 1000L, style = f.style, vendor = f.vendor)
    }

    /** Six random towns for the day; rollExplore() rerolls them. */
    fun explore(now: Long): List<TownRef> {
        // The same day and exploreRoll always give the same six towns; only rollExplore changes
        // them within a day.
        val today = Market.localDay(now)
        val rng = Random(today * 131 + exploreRoll)
        val names = townNames()
        return (0 until 6).map { i ->
            val lv = (farm.level + rng.nextInt(-10, 40)).coerceIn(5, Content.maxLevel)
            val style = STYLES[rng.nextInt(0, STYLES.size)]
            // Keys starting with "x" never match a fixed friend key, so liking an explore town
            // never schedules a gift.
            TownRef("x$today.$exploreRoll.$i", names[rng.nextInt(0, names.size)],
                "face_c${rng.nextInt(0, 12)}", lv,
                seed = exploreRoll * 31L + today * 977 + i,
                style = style)
        }
    }
    /**
     * Saved under "roll" and not reset when the day changes; the day is part of the seed instead.
     */
    var exploreRoll = 0

    fun rollExplore() {
        exploreRoll++
    }

    /** Fixed friends whose gift can be opened today. */
    fun giftsReady(now: Long): List<TownRef> =
        gifts.filterValues { it <= Market.localDay(now) }
            .keys.mapNotNull { k -> list().firstOrNull { it.key == k } }

    fun likedToday(key: String, now: Long): Boolean {
        // Lazy daily reset: a new day empties `liked` before the lookup.
        if (likedDay != Market.localDay(now)) { likedDay = Market.localDay(now); liked.clear() }
        return key in liked
    }

    fun likeCoins() = 20 + farm.level * 2
    fun paidLikesLeft(now: Long): Int {
        // Called with an empty key only for its daily reset side effect.
        likedToday("", now)
        // The first PAID_LIKES distinct towns liked each day pay.
        return (PAID_LIKES - liked.size).coerceAtLeast(0)
    }

    /** Like a town. Returns whether the like paid coins. */
    fun like(key: String, now: Long): Boolean {
        if (likedToday(key, now)) return false
        // Checked before the key is added, so with 4 likes already made the fifth still pays.
        val paid = paidLikesLeft(now) > 0
        liked += key
        // liking a fixed friend makes a gift ready tomorrow
        if (list().any { it.key == key }) gifts[key] = Market.localDay(now) + 1
        bonds.once(key, "like", 2, now)
        farm.bump("likes")
        if (paid) { farm.coins += likeCoins(); farm.addXp(LIKE_XP) }
        return paid
    }

    fun visited(t: TownRef, counts: Boolean, now: Long) {
        // fr_visits is bumped only when the visit counts and bonds.once reports true.
        if (counts && bonds.once(t.key, "visit", 2, now)) farm.bump("fr_visits")
    }

    companion object {
        private val FRIENDS = listOf(
            FriendSpec("tom", -1, 0, 150, "grand"),
            FriendSpec("daisy", 0, 3, 0, "farm"),
            FriendSpec("joe", 1, 7, 0, "factory"),
            FriendSpec("pearl", 2, 12, 0, "garden"),
            FriendSpec("ben", 3, 20, 0, "city"),
            FriendSpec("lily", 4, -4, 0, "starter"),
            FriendSpec("sam", 5, 32, 0, "mixed"))
        const val PAID_LIKES = 5
        const val LIKE_XP = 5
        const val HELP_PER_DAY = 3

        /** How many players' gifts can be opened per local day. */
        const val GIFTS_OPEN_PER_DAY = 20

        /** How many requested entries are saved. */
        const val MAX_REQUESTED = 100
        const val GIFT_XP = 3

        val STYLES = listOf("farm", "factory", "garden", "city", "mixed")

        /**
         * Twelve localized names, "town.0" to "town.11", from which explore() picks.
         */
        fun townNames() = (0 until 12).map { I18n.get("town.$it") }
    }

    /**
     * Help requests store an index from FRIENDS.indices, so it lands in this list.
     */
    fun townOf(i: Int) = list()[i]
    fun give(h: HelpRequest): Result {
        // Checks run before any stock, coins or flags change, so a failed give leaves the farm
        // untouched.
        if (h.done) return Result.Fail("ready")
        if (farm.count(h.item) < h.qty) return Result.Fail("inputs")
        farm.take(h.item, h.qty); farm.coins += h.coins; farm.addXp(h.xp)
        h.done = true
        // Filling a request raises the bond with that fixed friend by 3.
        bonds.add(townOf(h.friend).key, 3)
        farm.bump("helped")
        farm.events.earn(Clock.now(), "help")
        return Result.Ok
    }

    /** Opens a fixed friend's gift if it is ready; returns the coins paid. */
    fun openGift(t: TownRef, now: Long): Int {
        // A missing key counts as Long.MAX_VALUE, never ready, so 0 coins are returned. A ready
        // gift at farm level 10 pays 45.
        if ((gifts[t.key] ?: Long.MAX_VALUE) > Market.localDay(now)) return 0
        gifts.remove(t.key)
        val coins = farm.level * 3 + 15
        farm.coins += coins
        return coins
    }

    /** Opens a player's gift once; returns the prize, or null. */
    fun openGiftFrom(from: String, day: Long, now: Long): Farm.Prize? {
        // One id per sender and day, such as "abc:12", so the same gift cannot pay twice.
        val id = "$from:$day"
        // Both checks come before any state changes, so a refused opening costs nothing.
        if (id in giftOpened || giftsLeftToday(now) <= 0) return null
        giftOpened += id
        // The linked set keeps insertion order, so trimming drops the oldest ids first.
        while (giftOpened.size > 200) giftOpened.remove(giftOpened.first())
        giftsToday++
        bonds.add("u:$from", 3)
        // Seeded by sender and day, so a given gift always rolls the same number, though the goods
        // list depends on the farm at opening time.
        val rng = Random(from.hashCode() * 977L + day)
        // Read after the bond increase, so this gift's own bond gain counts toward the bonus.
        val bonus = Bonds.bonus(bonds.level("u:$from"))
        val roll = rng.nextInt(0, 100)
        val goods = farm.producible(now).filter {
            !Content.isItemCategory(it, "tool") && !Content.isItemCategory(it, "metal") &&
                Content.item(it).value < 80f
        }
        // Roll 0 to 3 gives cash, 4 to 13 one barn tool, 14 to 39 two or three goods under value
        // 80 when some exist and at least 3 spaces are free, and everything else gives coins
        // scaled by the bond bonus.
        val prize = when {
            roll < 4 -> Farm.Prize(cash = 1)
            roll < 14 -> Farm.Prize(item = Content.barnTools[rng.nextInt(0, Content.barnTools.size)], qty = 1)
            roll < 40 && goods.isNotEmpty() && farm.freeSpace() >= 3 ->
                Farm.Prize(item = goods[rng.nextInt(0, goods.size)], qty = rng.nextInt(0, 2) + 2)
            else -> Farm.Prize(coins = ((farm.level * 3 + 20) * bonus).toInt())
        }
        farm.coins += prize.coins
        farm.earnCash(prize.cash, "friend_visit")
        // Only item is checked for null; coins and cash are applied as they come.
        prize.item?.let { farm.add(it, prize.qty) }
        return prize
    }

    /** Help requests that can be filled now plus gifts ready to open. */
    fun openHelp(now: Long): Int {
        ensureHelp(now)
        // Counts requests the barn can fill now, then adds fixed-friend gifts ready to open.
        return help.count { !it.done && farm.count(it.item) >= it.qty } + giftsReady(now).size
    }

    /** Records a gift sent to uid today. */
    fun gifted(uid: String, now: Long) {
        giftSent[uid] = Market.localDay(now)
        // Drops entries older than yesterday, so the map only holds uids gifted today or
        // yesterday.
        giftSent.entries.removeIf { it.value < Market.localDay(now) - 1 }
        bonds.add("u:$uid", 3)
        farm.bump("gifts_sent"); farm.addXp(GIFT_XP)
    }

    /** Gifts that can still be opened today. */
    fun giftsLeftToday(now: Long): Int {
        val today = Market.localDay(now)
        // Lazy daily reset of the open budget.
        if (today != giftDay) { giftDay = today; giftsToday = 0 }
        return (GIFTS_OPEN_PER_DAY - giftsToday).coerceAtLeast(0)
    }

    fun write(w: JsonWriter) {
        w.`object`("friends"); w.set("likedDay", likedDay); w.set("helpDay", helpDay)
        w.set("roll", exploreRoll)
        w.set("name", name); w.set("face", face); w.set("code", code)
        w.set("club", club)
        w.set("photo", photo)
        w.array("liked"); for (k in liked) w.value(k); w.pop()
        // Only the last MAX_REQUESTED entries are written; the in-memory set is not trimmed.
        w.array("requested"); for (c in requested.toList().takeLast(MAX_REQUESTED)) w.value(c); w.pop()
        w.`object`("gifts"); for ((k, d) in gifts) w.set(k, d); w.pop()
        w.`object`("giftSent"); for ((k, d) in giftSent) w.set(k, d); w.pop()
        w.array("giftOpened"); for (o in giftOpened) w.value(o); w.pop()
        w.set("giftDay", giftDay); w.set("giftsToday", giftsToday)
        w.array("family"); for (p in family) w.value(p); w.pop()
        bonds.write(w)
        hands.write(w)
        tasks.write(w)
        invite.write(w)
        journal.write(w)
        asks.write(w)
        w.array("help")
        // Short keys f, i, q, c, x and d must match what read expects; the final pops close the
        // help array and then the "friends" object.
        for (h in help) w.`object`().apply {
            set("f", h.friend); set("i", h.item); set("q", h.qty)
            set("c", h.coins); set("x", h.xp); set("d", h.done); pop()
        }; w.pop(); w.pop()
    }

    fun read(v: JsonValue?) {
        if (v == null) return
        likedDay = v.getLong("likedDay", -1); helpDay = v.getLong("helpDay", -1)
        exploreRoll = v.getInt("roll", 0)
        name = v.getString("name", "")
        // Falls back to a random face when the saved face is missing or no longer in
        // Profile.FACES.
        face = v.getString("face", "").takeIf { it in Profile.FACES } ?: Profile.FACES.random()
        code = v.getString("code", "")
        club = v.getString("club", "")
        photo = v.getBoolean("photo", false)
        // Each array is walked through its child/next chain and appended to the existing
        // collection.
        v.get("liked")?.let { a -> var e = a.child; while (e != null) { liked += e.asString(); e = e.next } }
        v.get("requested")?.let { a -> var e = a.child; while (e != null) { requested += e.asString(); e = e.next } }
        v.get("gifts")?.let { g -> var e = g.child; while (e != null) { gifts[e.name] = e.asLong(); e = e.next } }
        v.get("giftSent")?.let { g -> var e = g.child; while (e != null) { giftSent[e.name] = e.asLong(); e = e.next } }
        v.get("giftOpened")?.let { g -> var e = g.child; while (e != null) { giftOpened += e.asString(); e = e.next } }
        giftDay = v.getLong("giftDay", -1)
        giftsToday = v.getInt("giftsToday", 0)
        v.get("family")?.let { f -> var e = f.child; while (e != null) { family += e.asString(); e = e.next } }
        bonds.read(v.get("bonds"))
        hands.read(v.get("hands"))
        tasks.read(v.get("ftasks"))
        invite.read(v.get("invite"))
        journal.read(v.get("journal"))
        asks.read(v.get("asks"))
        v.get("help")?.let { a -> var e = a.child; while (e != null) {
            // Requests whose item is no longer in Content.items are dropped on load.
            if (e.getString("i") in Content.items)
                help += HelpRequest(e.getInt("f"), e.getString("i"), e.getInt("q"),
                    e.getInt("c"), e.getInt("x"), e.getBoolean("d", false))
            e = e.next } }
    }
}
