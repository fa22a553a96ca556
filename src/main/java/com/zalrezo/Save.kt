/*
 * Converts a farm to a JSON string and back again. On the way out, write fills a libGDX JsonWriter
 * field by field and hands the nested parts to writeLand, to the order helper and to each
 * subsystem's own write. On the way in, read parses the text, copies values into a new Farm with
 * defaults for absent keys, and drops ids the current content no longer knows. It then repairs the
 * layout by remapping tile keys, restoring core buildings, applying island rules and adding a
 * market before the subsystems read their own sections. Many optional keys are written only when
 * they differ from the defaults that read falls back to, so the two methods must change together.
 */
package com.zalrezo

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.JsonWriter
import java.io.IOException
import java.io.StringWriter

/**
 * The farm's save format: the simulation flattens into a JSON string and is read back from it.
 */
object Save {

    /**
     * Written under "v" at the top of every save.
     */
    const val VERSION = 3

    /** Map size assumed for saves that don't record one; their tile keys get remapped
     *  onto the current size when read. */
    const val OLD_MAP = 104

    /**
     * Writes one order as an unnamed object, so the caller must first open an array or set a name,
     * as write does for "plane". The two pops close "items" and then the order object.
     */
    private fun JsonWriter.order(o: Order) {
        `object`()
        set("id", o.id); set("c", o.customer); set("coins", o.coins); set("xp", o.xp)
        // Matching readOrder, "r" falls back to 0 and a missing "b" gives no bonus.
        o.readyAt.let { set("r", it) }
        o.bonus?.let { set("b", it) }
        `object`("items")
        for (e in o.items) set(e.key, e.value)
        pop(); pop()
    }

    /** Converts a tile key written under another map size to the current packing. */
    private fun readKey(mapSize: Int, key: Int): Int {
        // When sizes match, the key is returned unchanged.
        if (mapSize == WorldMap.size) return key
        // Keys pack a tile as x + y * size. For example, with an old size of 104 and key 210, x =
        // 2 and y = 2, so a current size of 120 gives 2 + 2 * 120 = 242.
        val x = key % mapSize
        val y = key / mapSize
        return x + y * WorldMap.size
    }

    /**
     * Reads an object written by the order helper. Only required keys are read without a default,
     * so they throw if missing.
     */
    private fun readOrder(v: JsonValue): Order {
        // A LinkedHashMap keeps the items in the order they appear in the save.
        val items = LinkedHashMap<String, Int>()
        var child = v.get("items").child
        // Item names not found in Content.items are dropped silently, so an order can come back
        // with fewer entries than it was saved with.
        while (child != null) { if (child.name in Content.items) items[child.name] = child.asInt(); child = child.next }
        val bonusKey = v.getString("b", null)
        // Bonus items no longer in the content are dropped.
        val bonus = if (bonusKey != null && bonusKey in Content.items) bonusKey else null
        return Order(v.getInt("id"), v.getInt("c"), items, v.getInt("coins"), v.getInt("xp"), v.getLong("r", 0L), bonus)
    }

    /** Parses a save back into a farm. */
    fun read(text: String): Farm {
        // JsonReader throws on malformed text, so a broken save fails here before any farm exists.
        val root = JsonReader().parse(text)
        // The Farm is built from the saved seed, or from 7 if no seed was recorded.
        val farm = Farm(root.getLong("seed", 7L))

        farm.extraBuilders = root.getInt("builders", 0)
        farm.passMember = root.getBoolean("passMember", false)
        farm.passCheckedAt = root.getLong("passChecked", 0L)
        // coins, cash, xp, level and nextId have no default, so JsonValue.getInt throws if any of
        // them is missing.
        farm.coins = root.getInt("coins")
        farm.cash = root.getInt("cash")
        farm.xp = root.getInt("xp")
        farm.level = root.getInt("level")
        farm.xpMid = root.getFloat("xpMid", 1f)
        farm.pendingLevelUps = root.getInt("pendingLevelUps", 0)
        farm.barnLevel = root.getInt("barnLevel", 1)
        farm.nextId = root.getInt("nextId")
        farm.expandingPlot = root.getInt("expandingPlot", -1)
        farm.expandEnd = root.getLong("expandEnd", 0L)
        farm.boatHere = root.getBoolean("boatHere", false)
        farm.boatLeaveAt = root.getLong("boatLeaveAt", 0L)
        farm.boatBackAt = root.getLong("boatBackAt", 0L)
        farm.boatRewardCoins = root.getInt("boatRewardCoins", 0)
        farm.boatRewardTools = root.getInt("boatRewardTools", 0)
        farm.planeBackAt = root.getLong("planeBackAt", 0L)
        farm.calendarDay = root.getInt("calendarDay", 0)
        farm.calendarLast = root.getLong("calendarLast", -1L)
        // The modulo keeps the step inside the gift list. For example, a saved 7 with 5 gifts
        // gives step 2.
        farm.giftStep = root.getInt("giftStep", 0) % Content.gifts.size
        farm.toolChest = root.getInt("toolChest", 0)
        farm.cashChest = root.getInt("cashChest", 0)
        farm.wheelLastFree = root.getLong("wheelLastFree", -1L)
        farm.wheelStreak = root.getInt("wheelStreak", 0)
        farm.wheelMeter = root.getInt("wheelMeter", 0)
        farm.likeLast = root.getLong("likeLast", -1L)
        farm.nextBubbleAt = root.getLong("nextBubbleAt", 0L)

        // A save with no tutorial key counts as already past the tutorial.
        farm.tutorial = root.getInt("tutorial", Tutorial.DONE)
        // The default is the level read above, so this line has to stay after the level is set.
        farm.shopSeenLevel = root.getInt("shopSeenLevel", farm.level)

        // Each collection is filled only when its key is present, so an absent section leaves the
        // collection as Farm created it.
        root.get("stock")?.let { s -> var c = s.child
            // Unknown item ids are skipped.
            while (c != null) {
                if (c.name in Content.items) farm.stock[c.name] = c.asInt()
                c = c.next
            }
        }
        // Stats are taken as written, with no check against the content tables.
        root.get("stats")?.let { s -> var c = s.child
            while (c != null) { farm.stats[c.name] = c.asInt(); c = c.next }
        }
        // Plot indices are not tile keys, so they are added without remapping.
        root.get("plots")?.let { arr -> var c = arr.child
            while (c != null) { farm.unlockedPlots.add(c.asInt()); c = c.next }
        }
        // Tile keys from an older map size are remapped onto the current coordinates.
        val mapSize = root.getInt("mapSize", OLD_MAP)
        root.get("roadsLaid")?.let { arr -> var c = arr.child
            while (c != null) { farm.userRoads.add(readKey(mapSize, c.asInt())); c = c.next }
        }
        root.get("roadsTaken")?.let { arr -> var c = arr.child
            while (c != null) { farm.removedRoads.add(readKey(mapSize, c.asInt())); c = c.next }
        }
        root.get("roadKinds")?.let { o -> var c = o.child
            while (c != null) {
                // Object names are tile keys stored as text, and a name that is not a number is
                // skipped.
                val key = c.name?.toIntOrNull()
                // Out-of-range shape indices are dropped.
                if (key != null && c.asInt() in Farm.ROAD_SPRITES.indices) farm.roadKinds[readKey(mapSize, key)] = c.asInt()
                c = c.next
            }
        }
        // Each building must have "t", "id", "x" and "y". The short keys that follow fall back to
        // the same defaults that writeLand leaves out: 0, false, 4 slots, tier 1 and no picks.
        root.get("placed")?.let { arr -> var c = arr.child
            while (c != null) {
                val type = c.getString("t")
                // Unknown building types are skipped.
                if (type in Content.buildings) {
                    val p = Placed(c.getInt("id"), type, c.getInt("x"), c.getInt("y"))
                    p.buildEnd = c.getLong("be", 0L)
                    p.wrapped = c.getBoolean("wr", false)
                    p.slots = c.getInt("slots", 4)
                    p.tier = c.getInt("tr", 1)
                    p.ruined = c.getBoolean("ru", false)
                    p.flip = c.getBoolean("fl", false)
                    // plantedAt has no default, so it is required whenever a crop is stored.
                    if (c.has("crop")) {
                        p.crop = c.getString("crop"); p.plantedAt = c.getLong("at"); p.growMs = c.getLong("gm", 0L)
                    }
                    // A last crop missing from Content.crops becomes null.
                    p.lastCrop = c.getString("lc", null)?.takeIf { it in Content.crops }
                    p.picks = c.getInt("pk", 0)
                    val jobs = c.get("jobs")
                    if (jobs != null) { var j = jobs.child
                        while (j != null) {
                            p.jobs.add(Job(j.getString("p"), j.getLong("s"), j.getLong("e"))); j = j.next
                        }
                    }
                    val shelf = c.get("shelf")
                    if (shelf != null) { var s2 = shelf.child
                        while (s2 != null) {
                            p.shelf.add(s2.asString()); s2 = s2.next
                        }
                    }
                    val animals = c.get("an")
                    if (animals != null) {
                        var a = animals.child
                        while (a != null) {
                            // Each animal is saved as a two-element array holding fedAt and then
                            // readyAt, matching the writer's order.
                            val v = a.asLongArray()
                            p.animals.add(Animal(v[0], v[1])); a = a.next
                        }
                    }
                    // When no animals were saved, a building whose definition has an animal gets
                    // that definition's count of fresh Animal instances.
                    if (p.animals.isEmpty()) p.def.animal?.let { repeat(it.count) { p.animals.add(Animal()) } }
                    farm.placed.add(p)
                }
                c = c.next
            }
        }
        root.get("orders")?.let { arr -> var c = arr.child
            while (c != null) { farm.orders.add(readOrder(c)); c = c.next }
        }
        // The plane order is a single object rather than an array, and it stays null when the key
        // is absent.
        root.get("plane")?.let { farm.planeOrder = readOrder(it) }
        root.get("crates")?.let { arr -> var c = arr.child
            while (c != null) {
                farm.crates.add(Crate(c.getString("i"), c.getInt("q"), c.getInt("c"), c.getInt("x"), c.getBoolean("f"))); c = c.next
            }
        }
        root.get("quests")?.let { arr -> var c = arr.child
            while (c != null) {
                farm.quests.add(Quest(c.getInt("id"), c.getString("k"), c.getString("t"),
                    c.getInt("n"), c.getInt("p"), c.getInt("c"), c.getInt("m"), c.getInt("g", 0))); c = c.next
            }
        }
        root.get("research")?.let { s -> var c = s.child
            while (c != null) { if (c.name in Content.research) farm.research[c.name] = c.asInt(); c = c.next }
        }
        // Without "ancientZone", the older "ancientCleared" flag gives zone 1 when true and 0
        // otherwise.
        farm.ancientZone = root.getInt("ancientZone", if (root.getBoolean("ancientCleared", false)) 1 else 0)
        farm.tripEnd = root.getLong("tripEnd", 0L)
        farm.airBackAt = root.getLong("airBackAt", 0L)
        root.get("air")?.let { arr -> var c = arr.child
            while (c != null) {
                // Unlike regular crates, air crates whose item is unknown are skipped.
                if (c.getString("i") in Content.items) farm.airCrates.add(
                    Crate(c.getString("i"), c.getInt("q"), c.getInt("c"), c.getInt("x"), c.getBoolean("f")))
                c = c.next
            }
        }
        // Core buildings missing from the save are restored at their start spot, unless
        // something already stands on any of its tiles.
        for (building in WorldMap.start) {
            // A start entry is skipped unless its type is a CORE building and no building of that
            // type is present.
            if (Content.buildings[building.type]?.cat != Cat.CORE || farm.find(building.type) != null) continue
            // nextId is advanced even if the spot turns out to be blocked and the building is
            // never added.
            val core = Placed(farm.nextId++, building.type, building.x, building.y)
            if (core.def.restore != null) core.ruined = true
            // Checks every tile in the w × d footprint against every placed building.
            val blocked = (building.x until building.x + core.def.w).any { tx ->
                (building.y until building.y + core.def.d).any { ty -> farm.placed.any { it.covers(tx, ty) } }
            }
            if (!blocked) farm.placed.add(core)
        }
        // A save with "isle" but no "isles" is treated as coming from the single-isle layout.
        if (root.has("isle") && !root.has("isles")) {
            // A save from the single-isle layout loses its island plots and whatever stands on
            // island tiles, or (apart from core buildings) off land.
            farm.unlockedPlots.removeAll { (WorldMap.plots.getOrNull(it)?.isle ?: 0) > 0 }
            farm.placed.removeAll { p ->
                (p.x until p.x + p.def.w).any { tx ->
                    (p.y until p.y + p.def.d).any { ty ->
                        WorldMap.isIsle(tx, ty) || p.def.cat != Cat.CORE && !WorldMap.isLand(tx, ty)
                    }
                }
            }
            // An expansion in progress on a removed island plot is cancelled.
            if (farm.expandingPlot >= 0 && (WorldMap.plots.getOrNull(farm.expandingPlot)?.isle ?: 0) > 0) farm.expandingPlot = -1
        }
        // Island buildings must stand wholly on their own isle.
        farm.placed.removeAll { p ->
            p.def.isle > 0 && (p.x until p.x + p.def.w).any { tx ->
                (p.y until p.y + p.def.d).any { ty -> WorldMap.isle(tx, ty) != p.def.isle }
            }
        }
        // Called after every addition or removal of buildings above and before the market search
        // and any later placement.
        farm.rebuildGrid()
        // A farm without the farmers market gets one on a free spot near its start position.
        if (farm.find("farmers_market") == null) {
            val market = Content.building("farmers_market")
            // The market is added only if the start list names a farmers market spot and
            // freeSpotNear returns a free position, so the farm can still end up without one.
            val spot = WorldMap.start.firstOrNull { it.type == "farmers_market" }?.let { farm.freeSpotNear(market, it.x, it.y) }
            if (spot != null) {
                val (sx, sy) = spot
                farm.place("farmers_market", sx, sy, farm.nextId++)
            }
        }
        // Each subsystem reads its own section, which is null when absent. The harvest section is
        // read from the key "m3".
        farm.market.read(root.get("market"))
        farm.friends.read(root.get("friends"))
        farm.plan.read(root.get("plan"))
        farm.events.read(root.get("events"))
        farm.pets.read(root.get("pets"))
        farm.story.read(root.get("story"))
        farm.club.read(root.get("club"))
        // Each island looks up its section by its own id inside "isles".
        for (il in farm.isles) il.read(root.get("isles")?.get(il.id))
        farm.season.read(root.get("season"))
        farm.contest.read(root.get("contest"))
        farm.rank.read(root.get("rank"))
        farm.harvest.read(root.get("m3"))
        farm.stickers.read(root.get("stickers"))
        // Unknown building ids are dropped.
        root.get("free")?.let { s -> var c = s.child
            while (c != null) { if (c.name in Content.buildings) farm.freeBuilds[c.name] = c.asInt(); c = c.next }
        }
        // fitGrown and settleSign run after buildings, subsystems and free builds are all loaded,
        // and before the shop and offer fields below are read.
        farm.fitGrown()
        farm.settleSign()
        root.get("bought")?.let { s -> var c = s.child
            while (c != null) { farm.bought += c.asString(); c = c.next }
        }
        farm.maxSeen = root.getLong("maxSeen", 0L)
        farm.saveSeq = root.getLong("seq", 0L)
        root.get("granted")?.let { s -> var c = s.child
            while (c != null) { farm.granted += c.asString(); c = c.next }
        }
        farm.questNextAt = root.getLong("questNextAt", 0L)
        farm.questCashDay = root.getLong("questCashDay", -1L)
        farm.questCashToday = root.getInt("questCashToday", 0)
        farm.luckDay = root.getLong("luckDay", -1L)
        // The saved keys "luck" and "bonusOrders" differ from the field names, matching the names
        // used in write.
        farm.luckToday = root.getInt("luck", 0)
        farm.bonusToday = root.getInt("bonusOrders", 0)
        farm.levelDoubled = root.getInt("levelDoubled", 0)
        root.get("toolAds")?.let { s -> var c = s.child
            while (c != null) { if (c.name in Content.items) farm.toolAds[c.name] = c.asInt(); c = c.next }
        }
        root.get("adSteps")?.let { s -> var c = s.child
            while (c != null) { farm.adSteps[c.name] = c.asInt(); c = c.next }
        }
        farm.starterUntil = root.getLong("starterUntil", 0L)
        farm.starterShows = root.getInt("starterShows", 0)
        farm.starterDay = root.getLong("starterDay", -1L)
        farm.secondUntil = root.getLong("secondUntil", 0L)
        farm.secondShown = root.getBoolean("secondShown", false)
        farm.levelPackLevel = root.getInt("levelPack", 0)
        farm.levelPackUntil = root.getLong("levelPackUntil", 0L)
        root.get("levelPacks")?.let { arr -> var c = arr.child
            while (c != null) { farm.levelPacksBought.add(c.asInt()); c = c.next }
        }
        farm.weeklyBought = root.getLong("weeklyBought", -1L)
        farm.weeklyShown = root.getLong("weeklyShown", -1L)
        farm.halloweenShown = root.getLong("halloweenShown", -1L)
        farm.halloweenShown = root.getLong("halloweenShown", -1L)
        // rebaseXp runs last, once xp, level and xpMid are all set.
        farm.rebaseXp()
        return farm
    }

    /** Writes the land: unlocked plots, the map size, laid and removed roads with their
     *  shape indices, and the placed buildings. */
    internal fun writeLand(json: JsonWriter, farm: Farm) {
        json.array("plots")
        for (i in farm.unlockedPlots.sorted()) json.value(i)
        json.pop()
        // Recording the current size lets a later read remap keys if the map size changes.
        json.set("mapSize", WorldMap.size)
        json.array("roadsLaid")
        for (key in farm.userRoads.sorted()) json.value(key)
        json.pop()
        json.array("roadsTaken")
        for (key in farm.removedRoads.sorted()) json.value(key)
        json.pop()
        json.`object`("roadKinds")
        // Written in key order.
        for ((key, kind) in farm.roadKinds.toSortedMap()) json.set(key.toString(), kind)
        json.pop()
        json.array("placed")
        for (p in farm.placed) {
            json.`object`()
            json.set("id", p.id); json.set("t", p.type); json.set("x", p.x); json.set("y", p.y)
            // Optional fields are written only when they differ from the defaults read uses, which
            // keeps the save small without changing what comes back.
            if (p.buildEnd != 0L) json.set("be", p.buildEnd)
            if (p.wrapped) json.set("wr", true)
            if (p.slots != 4) json.set("slots", p.slots)
            if (p.tier != 1) json.set("tr", p.tier)
            if (p.ruined) json.set("ru", true)
            if (p.flip) json.set("fl", true)
            // A crop is always written together with its planting time and grow time, which read
            // needs to restore it.
            p.crop?.let { json.set("crop", it); json.set("at", p.plantedAt); json.set("gm", p.growMs) }
            p.lastCrop?.let { json.set("lc", it) }
            if (p.picks > 0) json.set("pk", p.picks)
            if (p.jobs.isNotEmpty()) {
                json.array("jobs")
                for (j in p.jobs) { json.`object`(); json.set("p", j.product); json.set("s", j.startAt); json.set("e", j.endAt); json.pop() }
                json.pop()
            }
            if (p.shelf.isNotEmpty()) {
                json.array("shelf"); for (s in p.shelf) json.value(s); json.pop()
            }
            if (p.animals.isNotEmpty()) {
                json.array("an")
                // Each animal is written as a two-element array holding fedAt and then readyAt.
                for (a in p.animals) { json.array(); json.value(a.fedAt); json.value(a.readyAt); json.pop() }
                json.pop()
            }
            json.pop()
        }
        json.pop()
    }

    @Throws(IOException::class)
    fun write(farm: Farm): String {
        val out = StringWriter()
        // OutputType.json writes standard JSON with quoted names, which JsonReader in read parses.
        val json = JsonWriter(out).apply { setOutputType(JsonWriter.OutputType.json) }
        // A single root object is opened here and closed by the last pop before close.
        json.`object`()
        json.set("v", VERSION)
        json.set("seed", farm.seed)
        json.set("builders", farm.extraBuilders)
        json.set("passMember", farm.passMember)
        json.set("passChecked", farm.passCheckedAt)
        json.set("coins", farm.coins)
        json.set("cash", farm.cash)
        json.set("xp", farm.xp)
        json.set("level", farm.level)
        // xpMid is written only when it is not 1, the value read falls back to.
        if (farm.xpMid != 1f) json.set("xpMid", farm.xpMid)
        json.set("pendingLevelUps", farm.pendingLevelUps)
        json.set("barnLevel", farm.barnLevel)
        json.set("nextId", farm.nextId)
        json.set("expandingPlot", farm.expandingPlot)
        json.set("expandEnd", farm.expandEnd)
        json.set("boatHere", farm.boatHere)
        json.set("boatLeaveAt", farm.boatLeaveAt)
        json.set("boatBackAt", farm.boatBackAt)
        json.set("boatRewardCoins", farm.boatRewardCoins)
        json.set("boatRewardTools", farm.boatRewardTools)
        json.set("planeBackAt", farm.planeBackAt)
        json.set("calendarDay", farm.calendarDay)
        json.set("calendarLast", farm.calendarLast)
        json.set("giftStep", farm.giftStep)
        json.set("toolChest", farm.toolChest)
        json.set("cashChest", farm.cashChest)
        json.set("wheelLastFree", farm.wheelLastFree)
        json.set("wheelStreak", farm.wheelStreak)
        json.set("wheelMeter", farm.wheelMeter)
        json.set("likeLast", farm.likeLast)
        json.set("nextBubbleAt", farm.nextBubbleAt)
        json.set("tutorial", farm.tutorial)
        json.set("shopSeenLevel", farm.shopSeenLevel)

        json.`object`("stock")
        for (e in farm.stock) json.set(e.key, e.value)
        json.pop()
        json.`object`("stats")
        for (e in farm.stats) json.set(e.key, e.value)
        json.pop()

        // Writes the land fields at the top level of the root object.
        writeLand(json, farm)

        json.array("orders")
        for (o in farm.orders) json.order(o)
        json.pop()
        // name sets the key that the order helper's unnamed object then takes, and no key is
        // written when there is no plane order.
        farm.planeOrder?.let { json.name("plane"); json.order(it) }

        json.array("crates")
        for (c in farm.crates) {
            json.`object`()
            json.set("i", c.item); json.set("q", c.qty); json.set("c", c.coins); json.set("x", c.xp)
            json.set("f", c.filled)
            json.pop()
        }
        json.pop()

        json.`object`("research")
        for (e in farm.research) json.set(e.key, e.value)
        json.pop()
        json.set("ancientZone", farm.ancientZone)
        json.set("tripEnd", farm.tripEnd)
        json.set("airBackAt", farm.airBackAt)
        json.array("air")
        for (c in farm.airCrates) {
            json.`object`(); json.set("i", c.item); json.set("q", c.qty); json.set("c", c.coins); json.set("x", c.xp); json.set("f", c.filled); json.pop()
        }
        json.pop()

        json.array("quests")
        for (q in farm.quests) {
            json.`object`()
            json.set("id", q.id); json.set("k", q.kind); json.set("t", q.target)
            json.set("n", q.need); json.set("p", q.progress); json.set("c", q.coins); json.set("m", q.cash)
            json.set("g", q.giver)
            json.pop()
        }
        json.pop()

        // Section order here does not have to match read, because read looks each section up by
        // name.
        farm.market.write(json)
        farm.friends.write(json)
        farm.plan.write(json)
        farm.events.write(json)
        farm.pets.write(json)
        farm.story.write(json)
        farm.club.write(json)
        farm.stickers.write(json)
        // Each island writes its own named entry inside this object, which read then finds by
        // island id.
        json.`object`("isles")
        for (il in farm.isles) il.write(json)
        json.pop()
        farm.season.write(json)
        farm.contest.write(json)
        farm.rank.write(json)
        farm.harvest.write(json)

        json.`object`("free")
        for (e in farm.freeBuilds) json.set(e.key, e.value)
        json.pop()

        json.array("bought")
        for (id in farm.bought) json.value(id)
        json.pop()
        // Keeps the highest clock time seen, from this session or from the save.
        json.set("maxSeen", maxOf(Clock.getMaxSeen(), farm.maxSeen))
        json.set("seq", farm.saveSeq)
        json.array("granted")
        for (id in farm.granted) json.value(id)
        json.pop()

        json.set("questNextAt", farm.questNextAt)
        json.set("questCashDay", farm.questCashDay)
        json.set("questCashToday", farm.questCashToday)
        json.set("luckDay", farm.luckDay)
        json.set("luck", farm.luckToday)
        json.set("bonusOrders", farm.bonusToday)
        json.set("levelDoubled", farm.levelDoubled)
        json.`object`("toolAds")
        for (e in farm.toolAds) json.set(e.key, e.value)
        json.pop()
        json.`object`("adSteps")
        for (e in farm.adSteps) json.set(e.key, e.value)
        json.pop()
        json.set("starterUntil", farm.starterUntil)
        json.set("starterShows", farm.starterShows)
        json.set("starterDay", farm.starterDay)
        // secondShown is written only together with secondUntil. When both are absent, read falls
        // back to 0 and false.
        if (farm.secondUntil > 0) { json.set("secondUntil", farm.secondUntil); json.set("secondShown", farm.secondShown) }
        if (farm.levelPackLevel > 0) { json.set("levelPack", farm.levelPackLevel); json.set("levelPackUntil", farm.levelPackUntil) }
        if (farm.levelPacksBought.isNotEmpty()) { json.array("levelPacks"); for (l in farm.levelPacksBought) json.value(l); json.pop() }
        // Negative timestamps are left out, and read fills them back in as -1.
        if (farm.weeklyBought >= 0) json.set("weeklyBought", farm.weeklyBought)
        if (farm.weeklyShown >= 0) json.set("weeklyShown", farm.weeklyShown)
        if (farm.halloweenShown >= 0) json.set("halloweenShown", farm.halloweenShown)
        json.pop()
        // close finishes the writer, and the StringWriter then holds the whole document.
        json.close()
        return out.toString()
    }
}
