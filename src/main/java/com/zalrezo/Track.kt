package com.zalrezo

import java.security.MessageDigest

/** Analytics events and user properties, sent through the platform. */
object Track {
    val MILESTONES = setOf(3, 5, 7, 10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100)

    /** In-memory ledger for the session-end summary. */
    class Session(val start: Long, val level: Int, val coins: Long, val stats: Map<String, Int>) {
        val screens = LinkedHashSet<String>()
        var videos = 0
        var cashEarned = 0
        var cashSpent = 0
    }
    var session = Session(System.currentTimeMillis(), 0, 0L, emptyMap())
        private set
    @Volatile var adPlacement = ""
    private val buyFrom = HashMap<String, String>()
    /** Last reported screen, so repeats within SCREEN_AGAIN_MS are skipped. */
    private var lastScreen = ""
    private var lastScreenAt = 0L
    private var current = ""

    /** Reports a screen_view on change; the same screen again is skipped until SCREEN_AGAIN_MS pass without a call. */
    fun screen(panel: String, now: Long = System.currentTimeMillis()) {
        val name = screenName(panel)
        current = name
        // A repeat still refreshes lastScreenAt, so steady repeat calls keep suppressing the
        // screen. An empty name is never reported but still clears current.
        if (name.isEmpty() || name == lastScreen && now - lastScreenAt < SCREEN_AGAIN_MS) { lastScreenAt = now; return }
        lastScreen = name
        lastScreenAt = now
        // The world screen is never counted in the session's screen list.
        if (name != WORLD) session.screens += name
        ev("screen_view", "screen_name" to name, "screen_class" to "panel")
    }

    /** Goes back to the world screen, or forgets the current one. */
    fun closedScreen(toWorld: Boolean = false, now: Long = System.currentTimeMillis()) {
        // Only a non-world current screen leads back to world. Otherwise current is just cleared.
        if (toWorld && current.isNotEmpty() && current != WORLD) {
            screen(WORLD, now)
            return
        }
        current = ""
    }

    /** Collapses each grouped panel family to one name; other panels are lowercased. */
    fun screenName(panel: String): String {
        // Match is case-sensitive and drops the trailing underscore, so "friend_42" gives
        // "friend".
        for (p in GROUPED) if (panel.startsWith(p)) return p.substring(0, p.length - 1)
        return panel.lowercase()
    }

    /** The current screen, or "world" when none is set. */
    val where: String
        get() = current.ifEmpty { WORLD }

    /** Starts a fresh ledger from the farm's current state. */
    fun sessionStart(farm: Farm, now: Long = System.currentTimeMillis()) {
        // The stats map is copied so later farm changes don't move the baseline. Resetting
        // lastScreen makes the next screen report at once.
        session = Session(now, farm.level, farm.coins.toLong(), HashMap(farm.stats))
        lastScreen = ""
        current = ""
    }

    /** Sends the session summary and starts a new ledger; skipped for short sessions or an empty ledger. */
    fun sessionEnd(farm: Farm, now: Long = System.currentTimeMillis()) {
        val s = session
        val sec = (now - s.start) / 1000
        // Level 0 marks a ledger not started from a farm, including the one left by a previous
        // sessionEnd.
        if (sec < MIN_SESSION_S || s.level == 0) return
        fun delta(k: String) = (farm.stats[k] ?: 0) - (s.stats[k] ?: 0)
        // Each made: key is measured against its own baseline. A key absent at start counts in
        // full.
        val made = farm.stats.entries.filter { it.key.startsWith("made:") }.sumOf { it.value - (s.stats[it.key] ?: 0) }
        ev("session_summary",
            "minutes" to ((sec + 30) / 60),
            "level" to farm.level,
            "levels" to farm.level - s.level,
            "coins" to (farm.coins - s.coins),
            "cash_in" to s.cashEarned,
            "cash_out" to s.cashSpent,
            "cash" to farm.cash,
            "videos" to s.videos,
            "screens" to s.screens.size,
            "screen_list" to s.screens.joinToString(",").take(100),
            "harvest" to delta("harvest"),
            "made" to made,
            "orders" to delta("sent"),
            "crates" to delta("crates"),
            "built" to farm.stats.entries.filter { it.key.startsWith("built:") && it.key != "built:farm" }.sumOf { it.value - (s.stats[it.key] ?: 0) },
            "market" to delta("market_sold"),
            "helped" to delta("helped"),
        )
        session = Session(now, 0, 0L, emptyMap())
    }

    /** Buckets a count by [edges], e.g. "0", "1-9", "10-49", "200+". */
    fun band(v: Int, edges: IntArray): String {
        if (v <= 0) return "0"
        for (i in edges.indices) if (v < edges[i]) {
            // With edges 10, 50, 200: 5 gives "1-9", 10 gives "10-49", 250 gives "200+".
            return if (i == 0) "1-${edges[0] - 1}" else "${edges[i - 1]}-${edges[i] - 1}"
        }
        return "${edges.last()}+"
    }

    /** Reports a salted SHA-256 hash of the uid instead of the uid itself. */
    fun userId(uid: String) {
        runCatching {
            // The fixed prefix salts the uid before hashing.
            val d = MessageDigest.getInstance("SHA-256").digest("barnbury:$uid".toByteArray(Charsets.UTF_8))
            // 32 hex characters keep the first 16 bytes of the digest.
            Host.platform.userId(d.joinToString("") { "%02x".format(it) }.take(32))
        }
    }

    fun videos(farm: Farm) {
        prop("videos", band(farm.stats["videos"] ?: 0, VIDEO_BANDS))
    }

    fun spent(cost: Int, what: String) {
        if (cost <= 0) return
        ev("spend_virtual_currency",
            "virtual_currency_name" to "cash", "value" to cost, "item_name" to what)
        session.cashSpent += cost
    }

    /** Remembers where a purchase of [id] was started. */
    fun buying(id: String, from: String) { synchronized(buyFrom) { buyFrom[id] = from } }

    /** Returns and clears where [id] was bought from; "restore" if unknown. */
    fun boughtFrom(id: String): String = synchronized(buyFrom) { buyFrom.remove(id) } ?: "restore"

    /** Last report time per reason@screen. */
    private val blockedAt = HashMap<String, Long>()

    /** Reports a blocked reason at most once per BLOCKED_AGAIN_MS for each screen. */
    fun blocked(reason: String, need: Int, level: Int, now: Long = System.currentTimeMillis()) {
        if (reason !in BLOCKED_REASONS) return
        // Uses where, so with no current screen the key ends in "@world".
        val k = "$reason@$where"
        // An unseen key reads 0, so the first report always passes.
        if (now - (blockedAt[k] ?: 0L) < BLOCKED_AGAIN_MS) return
        blockedAt[k] = now
        ev("blocked", "reason" to reason, "screen_name" to where, "need" to need, "level" to level)
    }

    private const val WORLD = "world"

    private val BLOCKED_REASONS = setOf("cash", "coins", "inputs", "barn", "tools", "level", "builders", "pop", "queue", "max", "stars")

    fun earned(got: Int, source: String) {
        if (got <= 0) return
        ev("earn_virtual_currency", "virtual_currency_name" to "cash", "value" to got, "source" to source)
        session.cashEarned += got
    }

    fun levelUp(lv: Int) {
        ev("level_up", "level" to lv)
        if (lv in MILESTONES) ev("reach_level_$lv")
        prop("level", lv)
    }

    /** Reports an error; never throws. */
    fun error(where: String, e: Throwable) {
        runCatching { Host.platform.report(where, e) }
    }

    /** Failures are swallowed: losing an event must never break the caller. */
    fun ev(name: String, vararg p: Pair<String, Any>) {
        runCatching { Host.platform.track(name, p.toMap()) }
    }

    fun prop(key: String, value: Any) {
        // Property values are cut to 36 characters.
        runCatching { Host.platform.userProperty(key, value.toString().take(36)) }
    }

    /** Sessions shorter than this, in seconds, are not summarized. */
    private const val MIN_SESSION_S = 10L
    /** Minimum gap between blocked events for the same reason and screen. */
    private const val BLOCKED_AGAIN_MS = 20_000L
    /** Minimum gap before the same screen is reported again. */
    private const val SCREEN_AGAIN_MS = 3_000L
    private val GROUPED = listOf("friend_", "stall_", "note_", "info_")
    val VIDEO_BANDS = intArrayOf(10, 50, 200)
    val PURCHASE_BANDS = intArrayOf(2, 5)
}
