package com.zalrezo

import com.badlogic.gdx.math.MathUtils
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Citizens of the farm: crew who work in active buildings and walkers who visit from the street.
 *
 * Crew walk from task to task around their building (fetch hay, tend the crop, lift crates or
 * serve at the counter), go inside for a while, then come out for the next job. Walkers visit a
 * building or stroll around a park next to their street tile, then hand back to the street.
 */
class Life(private val farm: Farm) {

    /**
     * A single instance is reused by every puppet() call, so read it before the next call.
     */
    class Pose {
        var puppet: Puppet? = null
        var clip: String = ""
        var phase: Float = 0f
        var facing: Char = 'F'
    }

    // Cheap signature to detect when placements change so people spawn/despawn
    private var signature = 0L
    /**
     * Crew have walkerVariant < 0; walkers from the street have a variant of 0 or more.
     */
    val citizens = ArrayList<Citizen>()
    // Named spots (door, shop, crate, ...) of a building, as offsets from its centre.
    var spots: (Placed, String) -> List<Fx> = { _, _ -> emptyList() }
    // Sprite and puppet lookups by name.
    var hasSprite: (String) -> Boolean = { true }
    var puppetOf: (String) -> Puppet? = { null }
    // Receives a finished walker's variant and street position.
    var rejoin: (Int, Float, Float) -> Unit = { _, _, _ -> }
    // Walkers that finished during the current update.
    private val rejoining = ArrayList<Citizen>()
    private val frameCounts = HashMap<String, Int>()
    private val pose = Pose()

    /**
     * Counts the unbroken run prefix0, prefix1, … that hasSprite accepts, capped at 64, and caches
     * it per prefix. A gap ends the run, a missing prefix0 gives 0, and later changes to hasSprite
     * are not seen for a prefix already counted.
     */
    fun frames(prefix: String): Int =
        frameCounts.getOrPut(prefix) { generateSequence(0) { it + 1 }.takeWhile { hasSprite(prefix + it) }.take(64).count() }

    fun puppet(c: Citizen, stateT: Float): Pose? {
        if (c.inside || c.alpha <= 0.01f) return null
        val pf = if (c.walkerVariant >= 0) puppetOf(walkerName(c.walkerVariant))
        else puppetOf(crewName(c.role))
        pf ?: return null
        // Per-citizen offset so crew sharing a building don't animate in lockstep. hashCode() % 11
        // can be negative, so seed can be below zero.
        val seed = (c.home?.id ?: 0) * 7 + ((c.hashCode() % 11))
        pose.puppet = pf
        val step = c.step
        if (step != null && step.kind == 1) {
            Townsfolk.loop(c.role, step.loop) { pf.has(it) }?.let {
                // Starts the clip seed/10 seconds in and measures phase in clip lengths. For
                // example, t = 2, seed = 15 and a 1.5 s clip give (20 + 15) / 10 / 1.5 ≈ 2.33.
                pose.facing = 'F'; pose.clip = it; pose.phase = (c.t * LOOP_FPS + seed) / LOOP_FPS / pf.seconds(it); return pose
            }
        }
        if (step?.kind == 0 || !pf.has("idle")) {
            // anim is distance walked in tiles, so phase counts strides. Crew use a fixed
            // 0.36-tile stride.
            pose.facing = if (c.back) 'B' else 'F'; pose.clip = "walk"; pose.phase = c.anim / if (c.walkerVariant >= 0) Townsfolk.stride(c.walkerVariant) else 0.36f
            return pose
        }
        // Idle is driven by stateT rather than c.t, shifted by seed/6 seconds.
        pose.facing = 'F'; pose.clip = "idle"; pose.phase = (stateT + seed / 6f) / pf.seconds("idle")
        return pose
    }

    fun sprite(c: Citizen, stateT: Float): String? {
        if (c.inside || c.alpha <= 0.01f) return null
        val step = c.step
        // Keyed directional frames take precedence over numbered frame runs.
        val dir = if (c.back) "b" else "f"
        val seed = (c.home?.id ?: 0) * 7 + ((c.hashCode() % 11))
        val keyed = if (c.walkerVariant < 0) "pix_crew_${c.role}" else "pix_person${c.walkerVariant}"
        if (hasSprite("${keyed}_f")) return "${keyed}_$dir"
        if (c.walkerVariant >= 0) {
            val base = "person${c.walkerVariant}"
            val n = frames("${base}_f")
            if (n == 0) return null
            val f = when (step?.kind) { 0 -> Townsfolk.walkFrame(c.anim, Townsfolk.stride(c.walkerVariant), n); else -> 0 }
            return "${base}_$dir$f"
        }
        val r = c.role
        if (step != null && step.kind == 1) {
            Townsfolk.loop(r, step.loop) { frames("crew_${r}_$it") > 0 }?.let {
                val n = frames("crew_${r}_$it")
                // Loop frames advance at LOOP_FPS from the start of the step, shifted by seed and
                // wrapped to the n frames found.
                return "crew_${r}_${it}" + Math.floorMod((c.t * LOOP_FPS).toInt() + seed, n)
            }
        }
        if ((step == null || step.kind != 0) && frames("crew_${r}_idle") > 0) {
            val n = frames("crew_${r}_idle")
            // Plays at 6 frames per second (10 × 0.6) of stateT. For example, stateT = 2.5 and
            // seed = 3 give frame (15 + 3) % n.
            return "crew_${r}_idle" + Math.floorMod((stateT * 10f * 0.6f).toInt() + seed, n)
        }
        // Carry frames are used only when a carry run exists, otherwise the plain walk frames.
        val assetKey = if (c.carryNow && frames("crew_${r}_carry_f") > 0) "carry_" else ""
        val frm = frames("crew_${r}_${assetKey}f")
        if (frm == 0) return null
        val f = when (step?.kind) { 0 -> Townsfolk.walkFrame(c.anim, 0.36f, frm); else -> 0 }
        return "crew_${r}_$assetKey$dir$f"
    }

    private fun centre(p: Placed) = floatArrayOf(p.x + p.def.w / 2f, p.y + p.def.d / 2f)

    /** Closest point to (x, y) by Manhattan distance. */
    private fun near(points: List<FloatArray>, x: Float, y: Float): FloatArray? =
        points.minByOrNull { abs(it[0] - x) + abs(it[1] - y) }

    /** Three chores on this field or fields within two tiles, preferring unripe ones. */
    private fun workAt(npc: Citizen, home: Placed, now: Long) {
        // Field crew get no fade-in step, and kind 2 leaves inside set, so this puts them back
        // outside near the field's corner.
        if (npc.inside) { npc.inside = false; npc.alpha = 1f; npc.x = home.x + 0.3f; npc.y = home.y + 0.3f }
        // Fields whose corner is within two tiles on both axes. This includes home itself when it
        // is a field.
        val p = farm.placed.filter { it.def.isField && abs(it.x - home.x) <= 2 && abs(it.y - home.y) <= 2 }.ifEmpty { listOf(home) }
        val plot = p.filter { !it.isRipe(now) }.ifEmpty { p }
        repeat(3) {
            val field = plot.random()
            // Keeps a 0.3-tile margin inside the plot. This assumes the plot is at least 0.6 tiles
            // on each side.
            val x = field.x + MathUtils.random(0.3f, field.def.w - 0.3f)
            val y = field.y + MathUtils.random(0.3f, field.def.d - 0.3f)
            val verb = if (field.crop == null) "hoe" else if (field.isRipe(now)) "wait" else if (MathUtils.random() < 0.4f) "harvest" else "water"
            npc.plan.addLast(Step.walk(x, y))
            npc.plan.addLast(Step.work(verb, MathUtils.random(3f, 6f)))
        }
    }

    private fun planJob(npc: Citizen, now: Long) {
        val home = npc.home ?: return
        val door = door(home)
        val roll = MathUtils.random()

        // Field crew skip the door fade and walk straight out (see workAt).
        if (home.def.isField) {
            workAt(npc, home, now)
            return
        }

        // ---- Farm hand -------------------------------------------------------
        // Fork hay, then carry it to a trough or hive and feed.
        if (npc.role == "farmhand") {
            val hay = workSpots(home, "hay").random()
            val fodder = workSpots(home, "trough", "hive").random()
            planJobOut(npc)
            npc.plan.addLast(Step.walk(hay[0], hay[1])); npc.plan.addLast(Step.work("fork", MathUtils.random(3f, 5f)))
            npc.plan.addLast(Step.walk(fodder[0], fodder[1], true)); npc.plan.addLast(Step.work("feed", MathUtils.random(3f, 5f)))
            planJobHome(npc, door, MathUtils.random(3f, 8f)); return
        }

        // ---- General farmer --------------------------------------------------
        // Feed at a crate, trough or hay spot.
        if (npc.role == "farmer") {
            val crate = workSpots(home, "crate", "trough", "hay").random()
            planJobOut(npc)
            npc.plan.addLast(Step.walk(crate[0], crate[1])); npc.plan.addLast(Step.work("feed", MathUtils.random(3f, 5f)))
            planJobHome(npc, door, MathUtils.random(4f, 9f)); return
        }

        // ---- Dockers and workers ---------------------------------------------
        // Work at a crate or machine, carry to another spot and lift there.
        // Workers operate machines; everything else is lifting.
        if (npc.role == "docker" || npc.role == "worker") {
            val crates = workSpots(home, "crate")
            val machines = workSpots(home, "machine")
            // workSpots never returns an empty list, so this splits about 50/50. With no machine
            // spots, "machines" is the fallback row by the door.
            val from = (if (roll < 0.5f && machines.isNotEmpty() || crates.isEmpty()) machines else crates).random()
            // Arrays compare by identity, so only the chosen spot is dropped. With one spot in
            // total, from is reused.
            val to = (crates + machines).filter { it !== from }.randomOrNull() ?: from
            val lifting = if (npc.role == "worker" && machines.contains(from)) "operate" else "lift"
            planJobOut(npc)
            npc.plan.addLast(Step.walk(from[0], from[1])); npc.plan.addLast(Step.work(lifting, MathUtils.random(2.5f, 4.5f)))
            npc.plan.addLast(Step.walk(to[0], to[1], true)); npc.plan.addLast(Step.work("lift", 2f))
            // In 40% of jobs the crew stays out and walks back, and the next planJob starts from
            // there.
            if (MathUtils.random() < 0.6f) { planJobHome(npc, door, MathUtils.random(3f, 7f)); } else npc.plan.addLast(Step.walk(from[0], from[1]))
            return
        }
        // ---- Staff and chefs -------------------------------------------------
        // Work the counter; staff sometimes sweep at another spot.
        if (npc.role == "staff" || npc.role == "chef") {
            val counters = workSpots(home, "shop", "table", "crate")
            val counter = counters.random()
            planJobOut(npc)
            npc.plan.addLast(Step.walk(counter[0], counter[1])); npc.plan.addLast(Step.work(if (npc.role == "chef" || roll < 0.5f) "operate" else "sweep", MathUtils.random(3f, 6f)))
            // roll > 0.7 means the first task was already a sweep, so these staff sweep twice.
            if (npc.role == "staff" && roll > 0.7f) { val front = counters.random(); npc.plan.addLast(Step.walk(front[0], front[1])); npc.plan.addLast(Step.work("sweep", 4f)) }
            planJobHome(npc, door, MathUtils.random(4f, 10f)); return
        }

        // ---- Everyone else ---------------------------------------------------
        // Wave at a shop, crate or machine spot, then walk to another one.
        val work = workSpots(home, "shop", "crate", "machine")
        val here = work.random()
        planJobOut(npc)
        npc.plan.addLast(Step.walk(here[0], here[1])); npc.plan.addLast(Step.work("wave", MathUtils.random(2f, 3.5f)))
        val there = work.random(); npc.plan.addLast(Step.walk(there[0], there[1]))
        planJobHome(npc, door, MathUtils.random(5f, 12f))
    }

    // Walk to the door, fade out into the building (kind 4) and stay inside.
    private fun planJobHome(npc: Citizen, door: FloatArray, secs: Float) {
        // Fade out at the door, then stay hidden for secs.
        npc.plan.addLast(Step.walk(door[0], door[1])); npc.plan.addLast(Step(4)); npc.plan.addLast(Step.inside(secs))
    }

    // Fade in at the door (kind 3).
    private fun planJobOut(npc: Citizen) { if (npc.inside) npc.plan.addLast(Step(3)) }

    /** Which roles a placed building wants working inside it (some want two). */
    private fun roleOf(p: Placed): List<String> {
        if (p.def.isField) return listOf("farmer")
        val def = p.def
        if (def.animal != null) {
            return if (p.type == "cow_barn") listOf("farmhand", "farmer") else listOf("farmhand")
        }
        if (p.type == "barn") {
            return listOf("farmer", "farmhand")
        }
        if (p.type == "harbor") {
            return listOf("docker", "docker")
        }
        // Checked only when sync respawns crew, so the market opening alone adds or removes no
        // staff.
        if (p.type == "farmers_market") return if (farm.market.open()) listOf("staff") else emptyList()
        return when (def.cat) {
            Cat.FACTORY -> {
                if (p.type in KITCHENS) listOf("chef", "staff") // cook + front of house
                else if (p.tier >= 2) listOf("worker", "worker")
                else listOf("worker")
            }
            Cat.COMMUNITY, Cat.SPECIAL -> {
                // STATION wins; unlisted kitchens get a chef and anything else staff.
                val role = STATION[p.type] ?: if (p.type in KITCHENS) "chef" else "staff"
                listOf(role)
            }
            Cat.CORE -> if (p.type == "town_hall" || p.type == "airport") listOf("staff") else emptyList()
            else -> emptyList()
        }
    }

    /** Respawns the crew whenever the placements or their state change. */
    private fun sync(now: Long) {
        // Rolling hash over every field that changes crew: position, tier, flip and active state.
        // A change to any of them respawns all crew.
        var sig = farm.placed.size.toLong()
        for (p in farm.placed) {
            sig = sig * 31 + p.id * 7 + p.x * 3 + p.y + p.tier + (if (p.active(now)) 1 else 0) + (if (p.flip) 5 else 0)
        }
        if (sig != signature) {
            signature = sig
            // Walkers keep going; only crew (walkerVariant < 0) are rebuilt.
            citizens.removeAll { it.walkerVariant < 0 }
            var fields = 0
            for (p in farm.placed) {
                if (!p.active(now)) continue
                for ((i, role) in roleOf(p).withIndex()) {
                    if (p.def.isField) {
                        // Only every third field role gets a farmer, up to MAX_FIELD_FARMERS.
                        val n = fields++
                        if (n % 3 != 0 || fields > MAX_FIELD_FARMERS * 3) continue
                    }
                    val d = door(p)
                    val npc = Citizen(role, p, d[0], d[1])
                    // Staggers a building's second worker: 3 tiles into the walk cycle and 2.5 s
                    // longer inside.
                    npc.anim = 3f * i
                    npc.plan.addLast(Step.inside(i * 2.5f + MathUtils.random(0.2f, 6f)))
                    npc.inside = true
                    citizens.add(npc)
                }
            }
        }
    }

    /** Lets a walker at street tile (tileX, tileY) visit a neighbouring building; true if one took it in. */
    fun tryVisit(variant: Int, tileX: Int, tileY: Int, x: Float, y: Float, now: Long): Boolean {
        // Only walkers count towards the cap; crew are unlimited.
        if (citizens.count { it.walkerVariant >= 0 } < MAX_VISITORS) {
            // Neighbours are tried east, west, south, north, and the first that passes its roll
            // takes the walker.
            for ((dx, dy) in NEIGHBOURS) {
                val p = farm.at(tileX + dx, tileY + dy)
                if (p == null || !p.active(now)) continue
                val park = p.def.cat == Cat.DECOR && PARKS.any { p.type.contains(it) }
                // Parks 45%, houses 35%, community, factory and special 25%, everything else
                // never.
                val chance = if (park) 0.45f
                else if (p.def.cat == Cat.HOUSE) 0.35f
                else if (p.def.cat != Cat.COMMUNITY && p.def.cat != Cat.FACTORY && p.def.cat != Cat.SPECIAL) 0f
                else 0.25f
                if (chance > 0f && MathUtils.random() <= chance) {
                    val visitor = Citizen("walker", p, x, y)
                    visitor.walkerVariant = variant
                    visitor.street = floatArrayOf(x, y)
                    if (park) {
                        stroll(visitor, p, x, y)
                        citizens.add(visitor)
                        return true
                    }
                    val d = door(p)
                    // Nearest point 0.1 tiles inside the footprint to where the walker stands.
                    val cx = MathUtils.clamp(x, p.x + 0.1f, p.def.w + p.x - 0.1f)
                    val cy = MathUtils.clamp(y, p.y + 0.1f, p.def.d + p.y - 0.1f)
                    visitor.plan.addLast(Step.walk(cx, cy))
                    visitor.plan.addLast(Step.walk(d[0], d[1]))
                    // Fade out, stay 6–20 s, fade in. Walkers are not moved to the door on kind 3,
                    // so they reappear where they faded out.
                    visitor.plan.addLast(Step(4))
                    visitor.plan.addLast(Step.inside(MathUtils.random(6f, 20f)))
                    visitor.plan.addLast(Step(3))
                    visitor.plan.addLast(Step.walk(cx, cy))
                    visitor.plan.addLast(Step.walk(x, y))
                    citizens.add(visitor)
                    return true
                }
            }
        }
        return false
    }

    fun update(dt: Float, now: Long) {
        sync(now)
        // The loop runs over the count taken before updating, and done citizens are removed only
        // afterwards, so indices stay valid.
        val size = citizens.size
        for (i in 0 until size) update(citizens[i], dt, now)
        citizens.removeAll { it.done }
        // Called after removal, so rejoin may spawn or add citizens without disturbing this
        // update's list.
        for (c in rejoining) {
            val street = c.street
            if (street != null) rejoin(c.walkerVariant, street[0], street[1])
        }
        rejoining.clear()
    }

    private fun update(npc: Citizen, dt: Float, now: Long) {
        // Takes the next step when none is active and restarts its timer.
        val s = npc.step ?: npc.plan.removeFirstOrNull()?.also { npc.step = it; npc.t = 0f
            // Crew stepping out appear at their home's door.
            if (it.kind == 3 && npc.walkerVariant < 0) npc.home?.let { h -> door(h).also { d -> npc.x = d[0]; npc.y = d[1] } }
        }
        if (s == null) {
            // Crew plan their next job; walkers are done and go back to the street.
            if (npc.walkerVariant >= 0) { npc.done = true; rejoining.add(npc) } else planJob(npc, now)
            return
        }
        npc.t += dt
        when (s.kind) {
            0 -> {
                val dx = s.x - npc.x; val dy = s.y - npc.y; val d = hypot(dx, dy)
                val speed = SPEED * dt
                // Snaps to the target when it is within this frame's travel, so it never
                // overshoots and jitters. back and flip follow the move direction.
                if (d <= speed) { npc.x = s.x; npc.y = s.y; npc.step = null } else { npc.x += dx / d * speed; npc.y += dy / d * speed; npc.back = dy - dx > 0f; npc.flip = dx + dy < 0f }
                npc.anim += speed; npc.carryNow = s.carry
            }
            // Working puts down anything carried.
            1 -> { npc.carryNow = false; if (npc.t >= s.secs) npc.step = null }
            // Sets inside but never clears it; kind 3 or workAt does.
            2 -> { npc.inside = true; npc.alpha = 0f; if (npc.t >= s.secs) npc.step = null }
            // Alpha rises linearly over FADE. For example, t = 0.175 gives 0.5.
            3 -> { npc.inside = false; npc.alpha = min(1f, npc.t / FADE); if (npc.t >= FADE) { npc.alpha = 1f; npc.step = null } }
            // The citizen counts as inside only once fully faded.
            4 -> { npc.alpha = max(0f, 1f - npc.t / FADE); if (npc.t >= FADE) { npc.inside = true; npc.step = null } }
        }
    }

    companion object {
        const val SPEED = 0.42f       // tiles / second
        const val FADE = 0.35f        // seconds to fade in/out at a door
        const val LOOP_FPS = 10f // presentation-only source framerate
        const val MAX_FIELD_FARMERS = 8
        /** Cap on how many walkers are out at once. */
        const val MAX_VISITORS = 10

        private val walkerNames = HashMap<Int, String>()
        private val crewNames = HashMap<String, String>()
        private val NEIGHBOURS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
        val PARKS = listOf("fountain", "park", "garden", "bench", "gazebo", "statue", "pond", "maze", "topiary", "flower")
        val KITCHENS = setOf("bakery", "burger_bar", "pizzeria", "pizza_place", "restaurant", "asian_kitchen", "grill_house", "hotdog_stand", "brunch_cafe", "pastry_shop", "ice_cream_parlour", "donut_shop", "book_cafe", "juice_stand", "festival_kitchen", "coffee_roaster", "tea_house")
        // ---- Building kind -> worker role.
        val STATION = mapOf(
            "police" to "officer", "fire_station" to "firefighter", "clinic" to "nurse", "vet" to "nurse", "pharmacy" to "nurse",
            "coast_guard" to "docker", "car_wash" to "worker", "garage" to "worker", "gas_station" to "worker", "parking" to "worker",
            "film_studio" to "worker", "tv_station" to "worker", "post_office" to "staff", "lab" to "nurse",
            "smelter" to "worker", "tool_exchange" to "worker", "seaplane" to "docker", "mini_mart" to "staff",
        )

        /**
         * Cached so drawing doesn't build a new string every frame.
         */
        fun crewName(role: String): String = crewNames.getOrPut(role) { "crew_$role" }

        fun walkerName(i: Int): String = walkerNames.getOrPut(i) { "person$i" }
    }

    /** A short wander around a park-like spot, then back out to the street. */
    private fun stroll(npc: Citizen, o: Placed, startX: Float, startY: Float) {
        val w = o.def.w; val d = o.def.d
        // Entry point 0.2 tiles inside the attraction's nearest edge.
        val entryX = MathUtils.clamp(startX, o.x + 0.2f, o.x + w - 0.2f)
        val entryY = MathUtils.clamp(startY, o.y + 0.2f, o.y + d - 0.2f)
        npc.plan.addLast(Step.walk(entryX, entryY))
        repeat(MathUtils.random(2, 3)) {
            // A point on the right or front edge of the attraction (not its centre).
            val gx = if (MathUtils.randomBoolean()) o.x + w - 0.22f else MathUtils.random(0.2f, w - 0.2f) + o.x
            // Points in the right-edge band get a random y, all others the front edge. A random x
            // landing within 0.23 of the right edge counts as right edge.
            val gy = if (gx >= o.x + w - 0.23f) MathUtils.random(0.2f, d - 0.2f) + o.y else 0.22f + o.y
            npc.plan.addLast(Step.walk(gx, gy))
            npc.plan.addLast(Step.work("look", MathUtils.random(1.5f, 4.5f)))
        }
        npc.plan.addLast(Step.walk(entryX, entryY))
        npc.plan.addLast(Step.walk(startX, startY))
    }

    /** World position of the door spot, else the shop or table spot, else the middle of the front edge. */
    fun door(p: Placed): FloatArray {
        val local = spots(p, "door").firstOrNull()
            ?: spots(p, "shop").firstOrNull()
            ?: spots(p, "table").firstOrNull()
        val c = centre(p)
        local?.let { return floatArrayOf(c[0] + it.dx, c[1] + it.dy) }
        // With no door, shop or table spot, this uses 0.35 tiles in from the left edge when
        // flipped, otherwise from the front edge.
        return if (p.flip) floatArrayOf(p.x + 0.35f, c[1]) else floatArrayOf(c[0], p.y + 0.35f)
    }

    /** World positions of the spots with these tags in tag order, or three spots in a row by the door. */
    private fun workSpots(home: Placed, vararg tags: String): List<FloatArray> {
        val c = centre(home)
        val out = tags.flatMap { tag -> spots(home, tag).map { floatArrayOf(c[0] + it.dx, c[1] + it.dy) } }
        if (out.isNotEmpty()) return out
        val d = door(home)
        val w = home.def.w
        // The fallback never returns empty, so every caller's random() has a choice. For example,
        // w = 2 gives offsets −0.56, 0, 0.56, set 0.25 back from the door.
        return listOf(-w * 0.28f, 0f, w * 0.28f).map { shift ->
            if (home.flip) floatArrayOf(d[0] - 0.25f, d[1] + shift) else floatArrayOf(d[0] + shift, d[1] - 0.25f)
        }
    }
}
