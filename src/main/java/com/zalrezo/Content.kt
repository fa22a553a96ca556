/*
 * Parses the game's content JSON into the lookup tables of the Content object, with small
 * JsonValue extensions that walk child nodes and read costs, rewards and string lists. Call load
 * before any accessor: item and building throw for ids that are not loaded, and ancient is
 * lateinit until load sets it. load reads the scalar settings first, then items, crops and
 * buildings. It derives the reverse indexes recipeOf, animalOf and orchardOf from the buildings,
 * then reads levels, upgrades, research, the ancient site, relic sets, islands, rewards and packs.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/** Null-safe walk over a JSON node's children. */
inline fun JsonValue.forEachChild(fn: (JsonValue) -> Unit) {
  // Walks the child/next linked list until null, so a node with no children calls fn zero times.
  var v = child
  while (v != null) { fn(v); v = v.next }
}

/** Same walk as [forEachChild], collecting one mapped entry per child. */
inline fun <T> JsonValue.map(fn: (JsonValue) -> T): MutableList<T> {
  val out = ArrayList<T>()
  forEachChild { out.add(fn(it)) }
  return out
}

/** Non-null string read of the child [name]. */
fun JsonValue.str(name: String): String = getString(name)

/** Two-argument form of [str], as WorldMap reads its records. */
@JvmName("strOf")
fun str(v: JsonValue, name: String): String = v.str(name)

/**
 * Keys are the child names, and LinkedHashMap keeps file order; if a name repeats, the later value
 * replaces the earlier one.
 */
private fun JsonValue.ints(): Map<String, Int> = map { it.name to it.asInt() }.toMap(LinkedHashMap())

/**
 * A missing node gives an empty list instead of failing, so callers can pass optional arrays
 * straight in.
 */
private fun JsonValue?.strings(): List<String> = this?.map { it.asString() } ?: emptyList()

/**
 * Missing coins read as 0 and missing bars as an empty map, so an empty object is a free cost.
 */
private fun JsonValue.cost() = Cost(getInt("coins", 0), get("bars")?.ints() ?: emptyMap())

/**
 * An absent reward node gives Reward() with its defaults; a present node defaults coins and cash
 * to 0 and tool to false.
 */
private fun JsonValue?.reward() =
  if (this == null) Reward() else Reward(getInt("coins", 0), getInt("cash", 0), getBoolean("tool", false))

/** The game's tables, read once from data/content.json by [load]. */
object Content {
  var items: Map<String, Item> = emptyMap(); private set
  var buildings: Map<String, BuildingDef> = emptyMap(); private set
  var crops: Map<String, Crop> = emptyMap(); private set
  /** Product -> the building that makes it and its recipe. */
  var recipeOf: Map<String, Pair<BuildingDef, Recipe>> = emptyMap(); private set
  /** Animal product -> its pen. */
  var animalOf: Map<String, BuildingDef> = emptyMap(); private set
  /** Fruit -> its orchard. */
  var orchardOf: Map<String, BuildingDef> = emptyMap(); private set
  var barnTools: List<String> = emptyList(); private set
  var landTools: List<String> = emptyList(); private set
  var toolCash = 0; private set
  var barnStep = 0; private set
  /** Each started span of this many minutes costs one cash to skip. */
  private var skipMinutes = 1f
  var levels: List<LevelDef> = emptyList(); private set
  /** Scales every level's XP span; remote config may change it. */
  var xpMid = 1f
  // The count of level rows, not the highest level field; levelXp clamps to this.
  val maxLevel get() = levels.size
  var startCoins = 0; private set
  var startCash = 0; private set
  var startLevel = 1; private set
  var startXp = 0; private set
  var lateCostLevel = 0; private set
  var lateCostStep = 0f; private set
  var upgrades: List<Upgrade> = emptyList(); private set
  // With no upgrades loaded this is 1, not 0.
  val maxTier get() = upgrades.maxOfOrNull { it.tier } ?: 1
  /** Research track -> effect of one level. */
  var research: Map<String, Float> = emptyMap(); private set
  var researchCosts: List<Cost> = emptyList(); private set
  lateinit var ancient: AncientDef; private set
  var relicSets: List<RelicSet> = emptyList(); private set
  var islands: List<IslandDef> = emptyList(); private set
  /** Every isle's goods. */
  var isleGoods: Set<String> = emptySet(); private set
  var gifts: List<Reward> = emptyList(); private set
  var calendar: List<Reward> = emptyList(); private set
  /** Extra reward on a calendar day, keyed by the 1-based day. */
  var calendarChests: Map<Int, Reward> = emptyMap(); private set
  var cashPacks: List<Pack> = emptyList(); private set
  var coinPacks: List<CoinPack> = emptyList(); private set

  // getValue throws for an id missing from the table instead of returning null.
  fun item(id: String): Item = items.getValue(id)
  fun building(id: String): BuildingDef = buildings.getValue(id)

  // An unknown id gives null, which never equals cat, so the result is false rather than an
  // exception.
  fun isItemCategory(id: String, cat: String) = items[id]?.cat == cat
  fun isKind(id: String, kind: String) = isItemCategory(id, kind)
  fun kind(id: String): String? = items[id]?.cat
  fun isTool(id: String) = isItemCategory(id, "tool")

  /** Cash that finishes a wait of [ms] now: one per started span, none once it is over. */
  fun skipCash(ms: Long): Int = if (ms <= 0) 0 else Math.ceil(ms / (skipMinutes * 60_000.0)).toInt()

  /** XP from the start of [level] to the next one. */
  fun levelXp(level: Int, mid: Float = xpMid): Int =
    Math.round((levels.getOrNull(minOf(level, maxLevel) - 1)?.xp ?: 0) * mid)

  /** Total XP at which [level] begins. */
  fun xpAt(level: Int, mid: Float = xpMid): Int = (1 until level).sumOf { levelXp(it, mid) }

  // Each call replaces every table; getInt or getFloat without a default throws when that key is
  // absent, so a partial file fails partway through.
  fun load(text: String) {
    val root = JsonReader().parse(text)
    // coins and cash are required; level defaults to 1 and xp to 0.
    root["start"].let { startCoins = it.getInt("coins"); startCash = it.getInt("cash"); startLevel = it.getInt("level", 1); startXp = it.getInt("xp", 0) }
    toolCash = root.getInt("toolCash")
    barnStep = root.getInt("barnStep")
    // Example: with skipMinutes 5, a wait of 360000 ms is 1.2 spans, and skipCash rounds this up
    // to 2 cash.
    skipMinutes = root.getFloat("skipMinutes")
    lateCostLevel = root.getInt("lateCostLevel")
    lateCostStep = root.getFloat("lateCostStep")
    barnTools = root["barnTools"].strings()
    landTools = root["landTools"].strings()
    // Display names fall back to the id; associateByTo keeps file order, and a repeated id keeps
    // the last entry.
    items = root["items"].map {
      val id = it.str("id")
      Item(id, it.getString("en", id), it.str("cat"), it.getInt("level", 1), it.getFloat("value"),
        it.getInt("sell", 1), it.getInt("xp", 1), it.getString("source", ""))
    }.associateByTo(LinkedHashMap()) { it.id }
    crops = root["crops"].map {
      Crop(it.str("id"), it.getInt("level", 1), it.getFloat("minutes"), it.getInt("seed", 0), it.getInt("harvest", 2))
    }.associateByTo(LinkedHashMap()) { it.id }
    buildings = root["buildings"].map { b ->
      val id = b.str("id")
      val cost = b.getInt("cost", 0)
      // Cat.valueOf throws IllegalArgumentException if cat is not an exact enum constant name.
      BuildingDef(id, b.getString("en", id), Cat.valueOf(b.str("cat")), b.getInt("level", 1), cost,
        b.getInt("pop", 0), b.getInt("cap", 0), b.getInt("limit", 1), b.getInt("w", 1), b.getInt("d", 1),
        b.getFloat("minutes", 0f), b.getInt("xp", 0), b.getString("symbol", null),
        b["recipes"]?.map {
          Recipe(it.str("product"), it.getInt("level", 1), it.getFloat("minutes"), it["inputs"].ints(), it.getInt("out", 1))
        } ?: emptyList(),
        b["animal"]?.let {
          AnimalDef(it.str("product"), it.str("feed"), it.getFloat("minutes"), it.getInt("count"), it.getInt("max"))
        },
        b.getString("feature", null), b["restore"]?.cost(), b.getBoolean("event", false), b.getInt("beauty", 0),
        b["orchard"]?.let { OrchardDef(it.str("fruit"), it.getFloat("minutes"), it.getInt("picks"), it.getInt("harvest")) },
        b.getInt("isle", 0), b.getInt("resale", cost / 2))
    }.associateByTo(LinkedHashMap()) { it.id }
    // If two buildings list the same product, toMap keeps the later building in file order; the
    // same holds for animalOf and orchardOf.
    recipeOf = buildings.values.flatMap { b -> b.recipes.map { it.product to (b to it) } }.toMap()
    animalOf = buildings.values.mapNotNull { b -> b.animal?.let { it.product to b } }.toMap()
    orchardOf = buildings.values.mapNotNull { b -> b.orchard?.let { it.fruit to b } }.toMap()
    // levelXp indexes this list by level minus 1, so rows must appear in level order; the level
    // field itself is not used for the lookup.
    levels = root["levels"].map { LevelDef(it.getInt("level"), it.getInt("xp"), it.getInt("coins", 0), it.getInt("cash", 0)) }
    // Rows are sorted by tier after parsing, so the file may list tiers in any order.
    upgrades = root["upgrades"].map {
      Upgrade(it.getInt("tier"), it.getInt("coins"), it["bars"]?.ints() ?: emptyMap(), it.getFloat("speed"), it.getInt("level", 0))
    }.sortedBy { it.tier }
    research = root["research"].map { it.name to it.asFloat() }.toMap(LinkedHashMap())
    researchCosts = root["researchCosts"].map { it.cost() }
    // finds entries are positional arrays read as [string, int, int], and perTrip needs at least
    // two ints, taken as a pair.
    ancient = root["ancient"].let { a ->
      AncientDef(a.getInt("level"), a["zones"].map { Zone(it.str("id"), it.getInt("level"), it.cost()) },
        a.getInt("tripCoins"), a.getFloat("tripMinutes"),
        a["finds"].map { Triple(it.getString(0), it.getInt(1), it.getInt(2)) },
        a["perTrip"].asIntArray().let { it[0] to it[1] })
    }
    relicSets = root["relicSets"].map {
      val id = it.str("id")
      RelicSet(id, it.getString("en", id), it.str("source"), it["reward"].reward(), it.getInt("xp", 0), it["items"].strings())
    }
    islands = root["islands"].map { i ->
      val id = i.str("id")
      IslandDef(id, i.getInt("index"), i.getInt("level"), i.getInt("price"), i.getString("en", id), i["goods"].strings(),
        i["chapters"]?.map {
          Chapter(it.str("who"), it.str("kind"), it.getString("target", ""), it.getInt("need"), it.getInt("coins", 0),
            it.getInt("cash", 0), it.getString("decor", null))
        } ?: emptyList(),
        i.getInt("plots", 0))
    }
    // The union of every island's goods, with repeats collapsed by the set.
    isleGoods = islands.flatMap { it.goods }.toSet()
    gifts = root["gifts"].map { it.reward() }
    calendar = root["calendar"].map { it.reward() }
    // Each key is a child name parsed with toInt, so a name that is not a number throws; without
    // the section the map is empty.
    calendarChests = root["calendarChests"]?.map { it.name.toInt() to it.reward() }?.toMap() ?: emptyMap()
    cashPacks = root["cashPacks"].map {
      Pack(it.str("id"), it.getInt("cash"), it.getInt("tools", 0), it.str("price"), it.getBoolean("special", false))
    }
    coinPacks = root["coinPacks"].map { CoinPack(it.str("id"), it.getInt("coins"), it.str("price")) }
  }
}
