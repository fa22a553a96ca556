/*
 * Turns a Farm into a JSON string for sharing, and turns such text, raw or zipped, back into a
 * Farm. write() stores the board through Save.writeLand plus a few farm fields, with coins, cash,
 * xp and pet names blanked. Reading passes through a length cap, Save.read and then sane(), and a
 * failure at any step yields null. The constants bound what sane() accepts.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonWriter
import java.io.StringWriter

/** A shareable version of one farm save. It is read back through Save.read
 *  and only accepted once sane() passes. */
object TownSnapshot {
    /**
     * Checked before parsing, and passed to unzip so unpacked text is capped the same way.
     */
    const val MAX_CHARS = 600_000
    private const val MAX_TIER = 5
    private const val MAX_BARN = 500
    private const val MAX_PETS = 6
    private const val MAX_ANIMALS = 12
    private const val MAX_QUEUE = 16
    private const val MAX_SHELF = 64
    private val PET_KINDS = setOf("dog", "cat")

    fun write(f: Farm): String {
        val sw = StringWriter()
        val w = JsonWriter(sw)
        w.setOutputType(JsonWriter.OutputType.json)
        w.`object`()
        w.set("v", 3); w.set("seed", f.seed)
        // Personal economy is not shared: coins, cash and xp are written as zero.
        w.set("coins", 0); w.set("cash", 0); w.set("xp", 0)
        w.set("level", f.level); w.set("barnLevel", f.barnLevel); w.set("nextId", f.nextId)
        w.set("expandingPlot", f.expandingPlot); w.set("expandEnd", f.expandEnd)
        w.set("boatHere", f.boatHere); w.set("ancientZone", f.ancientZone); w.set("tripEnd", f.tripEnd)
        Save.writeLand(w, f)
        w.`object`("pets")
        w.array("list")
        // Only each pet's kind is kept.
        for (p in f.pets.pets) { w.`object`(); w.set("k", p.kind); w.set("n", ""); w.pop() }
        // Closes the list array and the pets object; the next pop closes the root.
        w.pop(); w.pop()
        w.pop(); w.close()
        return sw.toString()
    }

    fun zipped(f: Farm): ByteArray = Cloud.zip(write(f))

    fun read(text: String): Farm? {
        if (text.length > MAX_CHARS) return null
        // A parse error of any type becomes null.
        val loaded = try { Save.read(text) } catch (e: Throwable) { null } ?: return null
        return if (sane(loaded)) loaded else null
    }

    fun read(data: ByteArray): Farm? = Cloud.unzip(data, MAX_CHARS)?.let(::read)

    /** Checks that a loaded farm stays within the board, the content tables
     *  and the size limits above. */
    fun sane(f: Farm): Boolean {
        val n = WorldMap.size
        if (f.level !in 1..Content.levels.size || f.barnLevel !in 1..MAX_BARN || f.pets.pets.size > MAX_PETS) return false
        for (p in f.pets.pets) if (p.kind !in PET_KINDS) return false
        val plotIds = HashSet<Int>()
        for (plot in WorldMap.plots) plotIds.add(plot.id)
        if (!f.unlockedPlots.all { it in plotIds }) return false
        if (f.expandingPlot != -1 && f.expandingPlot !in plotIds) return false
        val nCells = n * n
        if (f.userRoads.any { it !in 0 until nCells }) return false
        if (f.removedRoads.any { it !in 0 until nCells }) return false
        if (f.roadKinds.keys.any { it !in 0 until nCells }) return false
        // More buildings than board cells is rejected before any per-building checks.
        val placed = f.placed; if (placed.size > nCells) return false
        var cells = 0
        // Sums footprints without checking for overlap: if n were 40, 1600 cells in total would be
        // the most allowed.
        for (p in placed) cells += p.def.w * p.def.d
        if (cells > nCells) return false      // footprint overflow = file tampering
        for (p in placed) {
            // Each footprint must lie fully inside the board: with n = 40, a 2-wide building at x
            // = 39 ends at 41 and fails.
            if (p.x < 0 || p.y < 0 ||
                p.x + p.def.w > n || p.y + p.def.d > n) return false
            if (p.slots !in 0..16) return false
            if (p.tier !in 1..MAX_TIER) return false
            val crop = p.crop
            if (crop != null) {
                // An id outside Content.crops passes only if it is the orchard's own fruit with a
                // growth time above zero.
                val growsFruit = p.def.orchard?.fruit == crop && p.growMs > 0L
                if (!Content.crops.containsKey(crop) && !growsFruit) return false
            }
            if (p.jobs.size > MAX_QUEUE) return false
            if (p.jobs.any { !Content.items.containsKey(it.product) }) return false
            if (p.shelf.size > MAX_SHELF) return false
            if (p.shelf.any { !Content.items.containsKey(it) }) return false
            if (p.animals.size > MAX_ANIMALS) return false
        }
        return true
    }
}
