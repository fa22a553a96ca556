/*
 * Keeps one farm's referral state: who invited it, a pending code with its source, a one-time
 * welcome gift flag, and the set of paid invitee rewards. The state is loaded with read and saved
 * with write under short JSON keys. claim runs canClaim, records the key "uid:level" and pays
 * through pay. Both canClaim and claimable use counted, so duplicate devices and invitees past the
 * cap never earn rewards. The companion extracts codes from links or text and holds at most one
 * incoming code until take() collects it.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import kotlin.random.Random

/**
 * Invite codes: who invited this farm, and the rewards claimed per invitee and step.
 */
class Invites(private val farm: Farm) {
    /**
     * The code that invited this farm; eligible() allows entering a code only while this is blank.
     */
    var by = ""
    var byName = ""
    /**
     * Each entry has the form "uid:level", for example "abc:6", so a reward is paid once per
     * invitee and step.
     */
    val claimed = HashSet<String>()
    var welcome = false
    var toldLevel = 0
    var pending = ""
    var pendingSource = ""

    /**
     * A null value keeps every default, and a missing key falls back to its default. Claimed ids
     * are added to the current set, which is not cleared first.
     */
    fun read(v: JsonValue?) {
        if (v == null) {
            return
        }
        by = v.getString("by", "")
        byName = v.getString("byName", "")
        pending = v.getString("pending", "")
        pendingSource = v.getString("src", "")
        welcome = v.getBoolean("welcome", false)
        toldLevel = v.getInt("told", 0)
        val c = v["claimed"]
        if (c == null) {
            return
        }
        var child = c.child
        while (child != null) {
            claimed.add(child.asString())
            child = child.next
        }
    }

    /**
     * Opens an "invite" object, so the writer must already be inside an object; the two pops close
     * the array and then the object.
     */
    fun write(w: JsonWriter) {
        w.`object`("invite")
        w.set("by", by)
        w.set("byName", byName)
        w.set("pending", pending)
        w.set("src", pendingSource)
        w.set("welcome", welcome)
        w.set("told", toldLevel)
        w.array("claimed")
        for (id in claimed) {
            w.value(id)
        }
        w.pop()
        w.pop()
    }

    /**
     * Entering a code is open up to level 10: a farm at level 10 qualifies, but one at level 11
     * does not.
     */
    fun eligible(): Boolean = by.isBlank() && farm.level <= MAX_LEVEL

    /**
     * Returns null when the reward is refused, otherwise the granted tool ids. The seed is the uid
     * hash times 31 plus the step level, computed as a Long, so the same invitee and step always
     * draw the same tools.
     */
    fun claim(i: Invitee, step: InviteStep, list: List<Invitee>): List<String>? {
        if (!canClaim(i, step, list)) {
            return null
        }
        claimed.add("${i.uid}:${step.level}")
        Track.ev("invite_reward", "step" to step.level)
        return pay(step, Random(i.uid.hashCode() * 31L + step.level))
    }

    /**
     * The flag is cleared before paying, so the gift opens only once; the farm.seed seed gives the
     * same tools each time for a given farm.
     */
    fun openWelcome(): List<String>? {
        if (!welcome) {
            return null
        }
        welcome = false
        return pay(WELCOME, Random(farm.seed))
    }

    /**
     * The invitee must have reached the step's level, must not hold that claim already, and must
     * survive counted.
     */
    fun canClaim(i: Invitee, step: InviteStep, list: List<Invitee>): Boolean {
        if (i.level < step.level || "${i.uid}:${step.level}" in claimed) {
            return false
        }
        return counted(list).any { it.uid == i.uid }
    }

    /**
     * Example: one counted invitee at level 12 with no claims passes steps 1, 6 and 12, giving 3;
     * an unopened welcome adds one more.
     */
    fun claimable(list: List<Invitee>): Int {
        var n = counted(list).sumOf { invitee -> STEPS.count { canClaim(invitee, it, list) } }
        if (welcome) {
            n++
        }
        return n
    }

    /** First arrival wins; invitees sharing a device count once, up to MAX_PAID. */
    fun counted(list: List<Invitee>): List<Invitee> {
        // A blank device id is never merged with others, and the cap is applied only after
        // duplicates are dropped.
        val devices = HashSet<String>()
        return list.sortedBy { it.at }.filter { (it.dev.isBlank() || devices.add(it.dev)) }
            .take(MAX_PAID)
    }

    /**
     * Tools are drawn with replacement, so the same id can be granted twice.
     */
    private fun pay(s: InviteStep, r: Random): List<String> {
        farm.coins += s.coins
        farm.earnCash(s.cash, "invite")
        val tools = ArrayList<String>()
        for (i in 0 until s.tools) {
            tools.add(Content.barnTools[r.nextInt(Content.barnTools.size)])
        }
        for (id in tools) {
            farm.add(id, 1)
        }
        return tools
    }

    companion object {
        /** Highest farm level at which an invite code can still be entered. */
        const val MAX_LEVEL = 10
        /** Most invitees that count toward rewards. */
        const val MAX_PAID = 30

        /**
         * Case is ignored, so a lowercase code in a link also matches and is upper-cased
         * afterwards.
         */
        private val LINK = Regex("https?://[^\\s/]+/i/([A-HJ-NP-Z2-9]{6})", RegexOption.IGNORE_CASE)
        /**
         * Only upper-case tokens match, and each candidate is checked again with valid.
         */
        private val CODE = Regex("(?<![A-Za-z0-9])([A-Z2-9]{6})(?![A-Za-z0-9])")

        val STEPS = listOf(
            InviteStep(1, 300, 2, 0), InviteStep(6, 0, 3, 1), InviteStep(12, 500, 5, 2), InviteStep(20, 1000, 10, 0),
        )
        val WELCOME = InviteStep(0, 300, 3, 2)

        /**
         * Volatile, so a code stored on another thread becomes visible; a newer code replaces an
         * older one.
         */
        @Volatile private var incoming: Pair<String, String>? = null

        fun take(): Pair<String, String>? {
            val j = incoming
            incoming = null
            return j
        }

        /**
         * Text that is null or holds no code is ignored, and any earlier pending code stays.
         */
        fun incoming(text: String?, source: String) {
            if (text == null) return
            val c = codeIn(text) ?: text.trim().uppercase().takeIf { valid(it) } ?: return
            incoming = c to source
        }

        const val SITE = "https://invites.example"
        const val PACKAGE = "com.zalrezo.valley"
        fun link(code: String) = "$SITE/i/$code"
        /**
         * Accepts exactly six characters drawn from this set, which leaves out I, O, 0 and 1.
         */
        fun valid(code: String) = code.length == 6 && code.all { it in "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" }

        /** Finds an invite code in a pasted link, in free text, or as a bare code. */
        fun codeIn(text: String?): String? {
            // Tried in order: a link, then the whole trimmed text, then the first valid token
            // within the first 600 characters.
            if (text.isNullOrBlank()) return null
            (LINK.find(text)?.groupValues?.get(1)?.uppercase())?.let { if (valid(it)) return it }
            text.trim().uppercase().takeIf { valid(it) }?.let { return it }
            return CODE.findAll(text.take(600)).firstNotNullOfOrNull { it.groupValues[1].takeIf(::valid) }
        }
    }
}
