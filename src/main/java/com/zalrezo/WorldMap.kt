package com.zalrezo

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import kotlin.math.abs

/** Authored map — grid dimensions, terrain tiles, plots, starting layout, loaded from JSON. */
object WorldMap {
    /**
     * Default until load replaces it from "size"; every per-cell array is indexed x * size + y, so
     * all of them must be rebuilt whenever size changes.
     */
    var size = 72

    fun inMap(x: Int, y: Int): Boolean = x >= 0 && x < size && y >= 0 && y < size

    // terrain tiles
    lateinit var terrain: ByteArray
    /**
     * Off-map cells read as 0, so isLand is false outside the grid.
     */
    fun terrainAt(x: Int, y: Int): Int = if (inMap(x, y)) terrain[x * size + y].toInt() else 0
    fun isLand(x: Int, y: Int): Boolean = terrainAt(x, y) != 0

    // road tiles, as x * size + y indices
    lateinit var roads: Set<Int>
    /** Dirt path tiles, as x * size + y indices; empty when the map has none. */
    lateinit var dirt: Set<Int>
    fun isRoadTile(x: Int, y: Int): Boolean = inMap(x, y) && roads.contains(x * size + y)

    // starting buildings
    lateinit var start: List<StartBuilding>

    lateinit var trees: List<Tree>

    // decorative scenery pieces and the cells they cover
    var scenery: List<Scenery> = emptyList()
    lateinit private var sceneAt: BooleanArray
    fun isScenery(x: Int, y: Int): Boolean = inMap(x, y) && sceneAt[x * size + y]

    // start zone rectangle [sx0, sx1) x [sy0, sy1)
    var sx0 = 0; var sy0 = 0; var sx1 = 0; var sy1 = 0
    /**
     * Half-open on both axes, so the zone is empty when sx0 == sx1 or sy0 == sy1.
     */
    fun inStart(x: Int, y: Int): Boolean = x in sx0 until sx1 && y in sy0 until sy1
    lateinit var plots: List<Plot>
    lateinit private var plotAt: IntArray             // per-cell plot id, or -1
    fun plotId(x: Int, y: Int): Int = if (inMap(x, y)) plotAt[x * size + y] else -1

    // named island areas
    var areas: List<IslandArea> = emptyList()

    // map sign: old position, spots, and the size of its billboard zone
    var signOld = intArrayOf(42, 36)
    var signSpots: List<IntArray> = emptyList()
    var signDepth = 13                      // reach of the zone along its axis
    var signSide = 3                        // half-width of the zone across its axis

    /** Land cells near the sign post at (x, y) and along its billboard band. Indices x*size+y. */
    fun signZone(x: Int, y: Int): IntArray {
        val out = ArrayList<Int>()
        // Scans signDepth + 3 cells on each side of the post; with depth 13 that is a 33 x 33
        // square.
        for (cx in (x - signDepth - 3)..(x + signDepth + 3)) for (cy in (y - signDepth - 3)..(y + signDepth + 3)) {
            if (!isLand(cx, cy) || (cx in x..x + 1 && cy in y..y + 1)) continue   // skip the post's own cells
            // The ring one cell wide around the 2 x 2 post, a 4 x 4 square in all.
            val near = cx in (x - 1)..(x + 2) && cy in (y - 1)..(y + 2)
            // With the defaults, cell (x + 3, y) gives a = 3 and s = 2, so it falls inside the
            // band.
            val a = cx - cy - (x - y)                                                // along the billboard
            val s = cx + cy - x - y - 1                                              // across it
            if (near || (a in 1..signDepth && abs(s) <= signSide)) out.add(cx * size + cy)
        }
        return out.toIntArray()
    }

    /** Per-cell island index, 0 where none. */
    lateinit private var isleAt: ByteArray
    /** The island index at a tile; 0 outside the map. */
    fun isle(x: Int, y: Int): Int = if (inMap(x, y)) isleAt[x * size + y].toInt() else 0
    /** area under (x,y) with a 1-tile tolerance, or null. */
    fun areaAt(x: Float, y: Float): IslandArea? = areas.firstOrNull {
        // Bounds are widened by one tile on every side; where areas overlap, the first in list
        // order wins.
        x >= it.x0 - 1 && x < it.x1 + 1 && y >= it.y0 - 1 && y < it.y1 + 1
    }
    /** True where the tile belongs to an island (index above 0). */
    fun isIsle(x: Int, y: Int): Boolean = isle(x, y) > 0

    fun load(text: String) {
        val r = JsonReader()
        val root = r.parse(text)
        size = root.getInt("size")
        val tStr = root.getString("terrain")
        // One digit per character, so "0120" yields 0, 1, 2, 0.
        terrain = ByteArray(tStr.length) { (tStr[it] - '0').toByte() }
        roads = buildList {
            var ch = root["roads"].child
            while (ch != null) { add(ch.asInt()); ch = ch.next }
        }.toSet()
        dirt = root["dirt"]?.let { d ->
            buildList {
                var ch = d.child
                while (ch != null) { add(ch.asInt()); ch = ch.next }
            }.toSet()
        } ?: emptySet()
        // Needs four ints x0, y0, x1, y1, with the ends exclusive.
        val s = root["start"].asIntArray(); sx0 = s[0]; sy0 = s[1]; sx1 = s[2]; sy1 = s[3]
        plots = buildList {
            var ch = root["plots"].child
            while (ch != null) {
                add(Plot(
                    ch.getInt("id"), ch.getInt("x0"), ch.getInt("y0"), ch.getInt("x1"), ch.getInt("y1"),
                    ch.getInt("sx"), ch.getInt("sy"), ch.getInt("coins"), ch.getInt("pop"), ch.getInt("tools"),
                    ch.getFloat("minutes"),
                    ch.getInt("isle", 0),           // defaults to 0
                    ch.getInt("chapter", 0),        // defaults to 0
                ))
                ch = ch.next
            }
        }
        start = buildList {
            var ch = root["buildings"].child
            while (ch != null) { add(StartBuilding(str(ch, "t"), ch.getInt("x"), ch.getInt("y"), ch.getString("crop", null))); ch = ch.next }
        }
        // trees, numbered in file order
        trees = buildList {
            var ch = root["trees"].child; var id = 0
            // Each entry is a string array: x and y are parsed with toInt, which throws on
            // non-numeric text, and the third string is kept as is.
            while (ch != null) { val p = ch.asStringArray(); add(Tree(id++, p[0].toInt(), p[1].toInt(), p[2])); ch = ch.next }
        }
        // optional map sign settings
        root["sign"]?.let { ss ->
            signOld = ss["old"].asIntArray()
            // "old" and "spots" are required once "sign" exists; depth and side keep their current
            // values when omitted.
            signSpots = buildList { var ch = ss["spots"].child; while (ch != null) { add(ch.asIntArray()); ch = ch.next } }
            signDepth = ss.getInt("depth", signDepth)
            signSide = ss.getInt("side", signSide)
        }
        // per-cell island indices, one digit a cell; all 0 when absent
        val isles = root.getString("isles", null)
        // When present, the string must hold at least size * size digits.
        isleAt = ByteArray(size * size) { if (isles != null) (isles[it] - '0').toByte() else 0 }
        plotAt = IntArray(size * size) { -1 }
        // Needs isleAt and the start rectangle set first. Cells inside the start zone or on
        // another island stay -1, and a later plot overwrites an earlier one where they overlap.
        for (pl in plots) for (x in pl.x0 until pl.x1) for (y in pl.y0 until pl.y1)
            if (inMap(x, y) && !inStart(x, y) && isleAt[x * size + y].toInt() == pl.isle) plotAt[x * size + y] = pl.id
        scenery = root["scenery"]?.let { sc ->
            buildList {
                var ch = sc.child
                while (ch != null) {
                    add(Scenery(str(ch, "id"), ch.getInt("x"), ch.getInt("y"), ch.getInt("w"), ch.getInt("d"), ch.getInt("isle")))
                    ch = ch.next
                }
            }
        } ?: emptyList()
        // named island areas: [{id,index,x0,y0,x1,y1}]
        areas = root["islands"]?.let { ar ->
            buildList {
                var ch = ar.child
                while (ch != null) {
                    add(IslandArea(str(ch, "id"), ch.getInt("index"), ch.getInt("x0"), ch.getInt("y0"), ch.getInt("x1"), ch.getInt("y1")))
                    ch = ch.next
                }
            }
        } ?: emptyList()
        sceneAt = BooleanArray(size * size)
        // Built after scenery is read; any part of a piece that lies off the map is dropped.
        for (sc in scenery) for (x in sc.x until sc.x + sc.w) for (y in sc.y until sc.y + sc.d)
            if (inMap(x, y)) sceneAt[x * size + y] = true
    }
}
