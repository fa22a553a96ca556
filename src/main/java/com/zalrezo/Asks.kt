package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter

/**
 * Asks a farmer sends to neighbors, capped per local day: items, tools, and notes per
 * neighbor. The counters reset when the local day rolls over.
 */
class Asks(private val farm: Farm) {
    var day = -1L
    var items = 0
    var tools = 0
    val notes = HashMap<String, Int>()

    /** neighbor uid -> local day of their last thank-you. */
    val thanked = HashMap<String, Long>()

    /**
     * Zeroes the daily counters when ms falls on a different local day than the stored one. The
     * thanked map is kept because each entry holds its own day.
     */
    private fun roll(ms: Long) {
        val d = Market.localDay(ms)
        if (d != day) {
            day = d
            items = 0
            tools = 0
            notes.clear()
        }
    }

    /** Tools first, then goods unlocked at the farm's level, sorted by level. */
    fun askable(): List<String> {
        val tools = Content.barnTools + Content.landTools
        val goods = Content.items.values
            .filter { it.cat in GOODS && it.level <= farm.level }
            .sortedBy { it.level }
            .map { it.id }
        return tools + goods
    }

    /** Asks of this kind still open today, never below zero. */
    fun left(ms: Long, tool: Boolean): Int {
        roll(ms)
        // With TOOLS_A_DAY at 1 and one tool already asked, this gives 0.
        return (if (tool) TOOLS_A_DAY - tools else MAX_OPEN - items).coerceAtLeast(0)
    }

    fun isTool(item: String) = Content.items[item]?.cat == "tool"

    /**
     * A quarter of qty times the item's xp, using integer division and kept within 2..300. For
     * example, qty 3 of an item worth 10 xp gives 30 / 4 = 7.
     */
    fun helperXp(item: String, qty: Int) =
        (qty * Content.item(item).xp / 4).coerceIn(2, 300)

    /**
     * Pays at least 5 coins, even for an item that sells for 0.
     */
    fun helperCoins(item: String, qty: Int) = (qty * Content.item(item).sell).coerceAtLeast(5)

    /** Whether this ask is allowed right now: item, quantity and today's cap. Spends nothing. */
    fun check(item: String, qty: Int, ms: Long): Result {
        if (item !in askable()) return Result.Fail("no")
        val tool = isTool(item)
        // A tool is asked for one at a time; any other item takes 1..MAX_QTY.
        if (qty < 1 || qty > if (tool) 1 else MAX_QTY) return Result.Fail("no")
        if (left(ms, tool) <= 0) return Result.Fail("asks")
        return Result.Ok
    }

    /** Counts an ask against today's cap. */
    fun asked(item: String, ms: Long) {
        roll(ms)
        if (isTool(item)) tools++ else items++
    }

    /** Gives an ask back to today's cap, never below zero. */
    fun unasked(item: String) {
        if (isTool(item)) tools = (tools - 1).coerceAtLeast(0)
        else items = (items - 1).coerceAtLeast(0)
    }

    /** At most NOTES_A_FRIEND notes per neighbor per day. */
    fun canNote(uid: String, ms: Long): Boolean {
        roll(ms)
        return (notes[uid] ?: 0) < NOTES_A_FRIEND
    }
    fun noted(uid: String, ms: Long) {
        roll(ms)
        notes[uid] = (notes[uid] ?: 0) + 1
    }

    /** One thank-you per neighbor per day, and only while a note is still allowed. */
    fun canThank(uid: String, ms: Long) = thanked[uid] != Market.localDay(ms) && canNote(uid, ms)
    fun thankedNow(uid: String, ms: Long) {
        val d = Market.localDay(ms)
        thanked[uid] = d
        // Drop entries older than yesterday.
        val it = thanked.entries.iterator()
        // Keeps today and yesterday only. On day 100, entries from day 98 and earlier are removed.
        while (it.hasNext()) if (it.next().value < d - 1) it.remove()
    }

    fun read(v: JsonValue?) {
        if (v == null) return
        day = v.getLong("day", -1L)
        items = v.getInt("items", 0)
        tools = v.getInt("tools", 0)
        // Entries are merged into what the maps already hold; nothing is cleared first.
        v.get("notes")?.let { n -> var c = n.child; while (c != null) { notes[c.name] = c.asInt(); c = c.next } }
        v.get("thanked")?.let { t -> var c = t.child; while (c != null) { thanked[c.name] = c.asLong(); c = c.next } }
    }
    fun write(w: JsonWriter) {
        w.`object`("asks")
        w.set("day", day); w.set("items", items); w.set("tools", tools)
        w.`object`("notes")
        for ((uid, n) in notes) w.set(uid, n)
        w.pop()
        w.`object`("thanked")
        for ((uid, d) in thanked) w.set(uid, d)
        w.pop()
        w.pop()
    }

    companion object {
        /** Item categories an ask can ask for. */
        val GOODS = setOf("crop", "fruit", "good", "animal", "fish")
        const val MAX_OPEN = 3
        const val ITEMS_A_DAY = 3
        const val TOOLS_A_DAY = 1
        const val MAX_QTY = 10
        const val NOTES_A_FRIEND = 3

        /** Preset chat phrases, indexed by code / 100. */
        val PHRASES = listOf(
            "hello", "thanks", "welcome", "lovely", "help_me", "on_it",
            "gift", "great", "morning", "night", "tomorrow", "festival",
            "go_team", "task_done", "visit_me")
        val CLUB_PHRASES = listOf(12, 13, 14)
        /** Emoji icons, indexed by code % 100 - 1. */
        val EMOJI = listOf("icon_heart", "ui_star", "ui_flower", "ui_trophy", "ui_gift_box", "ui_hand", "icon_cake", "icon_coffee")
        /**
         * Gives null when the low two digits are 00 or exceed the EMOJI size.
         */
        fun emojiOf(index: Int): String? = EMOJI.getOrNull(index % 100 - 1)
        /**
         * For example, pack(2, 3) = 203, which reads back as PHRASES[2] through phraseOf and
         * EMOJI[2] through emojiOf.
         */
        fun pack(kind: Int, index: Int) = kind * 100 + index + 1
        fun phraseOf(code: Int): String {
            val i = code / 100
            // A code outside the phrase range falls back to the first phrase.
            return if (i in PHRASES.indices) PHRASES[i] else PHRASES[0]
        }
        const val HEART = 0
        const val THANKS = 1
    }
}
