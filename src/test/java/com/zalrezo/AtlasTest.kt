/*
 * Parses the shipped atlas without loading its textures, indexes its regions by name and checks
 * that every name asked for is there. Names come from regex scans of every .kt file under
 * src/main/java and from the content, map, vehicle and traffic data loaded into their singletons.
 * Ambient types also need a rig and a path, nine-patches need split data, and sprites.json may
 * name only regions.
 */
package com.zalrezo

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.utils.JsonReader
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class AtlasTest {
    /**
     * The path is relative to the working directory, so the test must run from the module root.
     */
    private val dir = File("src/main/assets")
    private val atlas = TextureAtlas.TextureAtlasData(FileHandle(File(dir, "atlas/game.atlas")), FileHandle(File(dir, "atlas")), false)
    private val regions = atlas.regions.associateBy { it.name }

    /** Every region, nine-patch and icon that the code and the shipped data name is in the atlas. */
    @Test fun everyNameTheCodeAndTheDataAskForIsThere() {
        val wanted = HashSet<String>(); val patches = HashSet<String>()
        File("src/main/java").walk().filter { it.extension == "kt" }.forEach { f ->
            val s = f.readText()
            CALL.findAll(s).forEach { m ->
                val (fn, name) = m.destructured
                // For example, a.icon("egg") and itemIcon("egg") want icon_egg, while icon("egg")
                // wants egg.
                wanted += (if (fn == "itemIcon" || fn.endsWith(".icon")) "icon_" else "") + name
                if (fn in listOf("patch", "np", "card", "button") && !name.startsWith("ui_")) patches += name
            }
            // ui_ and face_ art must be in the atlas but need not be a nine-patch.
            SKIN.findAll(s).forEach { wanted += it.groupValues[1]; if (!it.groupValues[1].startsWith("ui_") && !it.groupValues[1].startsWith("face_")) patches += it.groupValues[1] }
        }
        Content.load(File(dir, "data/content.json").readText())
        WorldMap.load(File(dir, "data/map.json").readText())
        VehicleRigs.load(File(dir, "data/vehicles.json").readText())
        TrafficPaths.load(File(dir, "data/traffic.json").readText())
        for (b in Content.buildings.values) { wanted += b.sprite; if (b.restore != null) wanted += b.id + "_ruin" }
        for (c in Content.crops.keys) for (stage in listOf("sprout", "grow", "ripe")) wanted += "field_${c}_$stage"
        for (i in Content.items.keys) wanted += "icon_$i"
        for (t in WorldMap.trees) if (t.kind != "oak" && t.kind != "pine") wanted += "wild_${t.kind}"
        wanted += Profile.FACES
        // Each road sprite r needs 16 variants, r_0 to r_15.
        for (r in Farm.ROAD_SPRITES) for (m in 0..15) wanted += "${r}_$m"
        for (v in 0 until Mover.WALKER_KINDS) for (side in "fb") wanted += "pix_person${v}_$side"
        val noPaths = ArrayList<String>()
        for (t in Ambient.TYPES) {
            // A type with neither a rig body nor a path is listed twice.
            VehicleRigs.of(t.id)?.body?.let { wanted += it } ?: noPaths.add(t.id)
            if (TrafficPaths.of(t.id) == null) noPaths.add(t.id)
        }
        assertEquals(emptyList<String>(), (wanted - regions.keys).sorted())
        assertEquals(emptyList<String>(), noPaths)
        // getValue cannot throw here for a missing name, because the assert above fails first.
        assertEquals(emptyList<String>(), patches.filter { regions.getValue(it).findValue("split") == null })
        assertEquals(emptyList<String>(), JsonReader().parse(FileHandle(File(dir, "atlas/sprites.json"))).map { it.name }.filter { it !in regions })
    }

    companion object {
        // A literal first argument of a call that names a region, a nine-patch or an item icon.
        val CALL = Regex("""(\b(?:a|assets)\.icon|itemIcon|\bicon|\bregion|\bpatch|\bnp|\bcard|\bspr|\btop|\bbutton|\bfx)\(\s*"([a-z0-9_]+)"""")
        // Skins and UI art picked in expressions, e.g. if (sel) "card_sel" else "card".
        val SKIN = Regex(""""(card|tab|(?:btn|card|tab|ui|face)(?:_[a-z0-9]+)+)"(?!\s*\+)""")
    }
}
