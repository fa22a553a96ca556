package com.zalrezo

class WorldView(private val assets: Assets) {
    var baseZoom = 1f
    var farm: Farm
    var ghostFlip = false
    var ghostOk = false
    var ghostType: String? = null
    var ghostX = 0
    var ghostY = 0
    var helpIcon: ((String) -> Unit)? = null
    var highlight: Any? = null
    var highlightT = 0f
    var moving: Placed? = null
    var onBubble: (Placed) -> Unit
    var onHelp: ((String) -> Unit)? = null
    var readOnly = false
    var roadCursorX = 0
    var roadCursorY = 0
    var roadKind = 0
    var roadMode = 0
    var time = 0f
    var townName: String? = null

    private val SIZE_KEYS: Array<String>
    private val TIERS: Array<String>

    /**
     * Takes the larger of width and depth and clamps it to 2..5, so only SIZE_KEYS[2] through
     * SIZE_KEYS[5] are ever read. For example, a 1 by 7 footprint gives 7, which becomes 5.
     */
    fun sizeKey(d: BuildingDef): Int = maxOf(d.w, d.d).coerceIn(2, 5)

    /**
     * The checks run in a fixed order and the first match wins. Construction goes first, then
     * wrapped, barn, ruined, orchard, non-field buildings and finally fields. So a ruined building
     * that is still under construction shows the site sprite.
     */
    fun spriteFor(p: Placed, now: Long): String {
        val d = p.def
        if (p.building(now)) return cat("site_", SIZE_KEYS[sizeKey(d)])
        if (p.wrapped) return cat("crate_", SIZE_KEYS[sizeKey(d)])
        if (d.id == "barn") return barnSprite()
        if (p.ruined) return cat(d.id, "_ruin")
        // A missing crop shows the dead look and a ripe orchard uses the plain sprite. Otherwise
        // the "_grow" variant is used, but only when that asset exists.
        d.orchard?.let {
            val s = when {
                p.crop == null -> "_dead"
                p.isRipe(now) -> ""
                else -> "_grow"
            }
            if (s.isEmpty()) return d.sprite
            val spec = cat(d.sprite, s)
            return if (assets.has(spec)) spec else d.sprite
        }
        if (!d.isField) {
            // Walk down from the current tier to the highest one that has art;
            // fall back to the base sprite.
            var t = p.tier
            while (t > 1) {
                // Tiers past the end of TIERS fall back to a generated suffix, so tier 7 tries
                // "_t7". Tier 1 or lower never enters the loop and goes straight to the base
                // sprite.
                val rung = cat(d.sprite, TIERS.getOrElse(t) { "_t$t" })
                if (assets.has(rung)) return rung
                t--
            }
            return d.sprite
        }
        // A field with no crop is drawn as bare soil, whatever its other state.
        val crop = p.crop ?: return "field_soil"
        // The growth span is clamped to at least 1 so the division never divides by zero. Take
        // plantedAt 100, ripeAt 300 and now 200: prog is 0.5, which is not below 0.5, so the stage
        // is "_grow".
        val span = (p.ripeAt() - p.plantedAt).coerceAtLeast(1f)
        val prog = (now - p.plantedAt) / span
        val stage = when {
            prog >= 1f -> "_ripe"
            prog < 0.5f -> "_sprout"
            else -> "_grow"
        }
        return cat(cat("field_", crop), stage)
    }

    // Memoised sprite names for tree kinds without their own variant list.
    private val otherTrees = HashMap<String, String>()

    fun treeSprite(t: Tree): String {
        // Oaks cycle through three variants and pines through two, chosen by the tree's index.
        when (t.kind) {
            "oak" -> return OAKS[t.index % 3]
            "pine" -> return PINES[t.index % 2]
        }
        return otherTrees.getOrPut(t.kind) { "wild_${t.kind}" }
    }

    class Burst(val p: Placed, val product: String, val at: Float)
    class Hit(val x: Float, val y: Float, val r: Float, val action: () -> Unit)

    /**
     * A mutable draw record that is reused rather than reallocated. Each setter returns the item
     * itself, so set, at and raw can be chained in one expression.
     */
    class DrawItem {
        var depth = 0f
        var ref: Any? = null
        var gx = 0f
        var gy = 0f
        var sprite: String = ""
        var flip = false
        var lift = 0f
        var text: String? = null
        var puppet: Puppet? = null
        var shadow = true
        var veh: Mover? = null
        var parked: VehicleRig? = null
        var parkedH = 0f
        var phase = 0f
        var ox = 0f; var oy = 0f; var scale = 1f
        var sway = 0f
        var rawH = 0f; var rawW = 0f; var alpha = 1f
        var sx = 1f
        var tint = 1f; var flagRgb = -1
        var facing = 'F'
        var clip = ""

        /**
         * Sets only the offset and scale and leaves every other field as it was.
         */
        fun at(x: Float, y: Float, s: Float = 1f): DrawItem {
            ox = x; oy = y; scale = s; return this
        }

        fun raw(h: Float, alpha: Float = 1f, w: Float = 0f): DrawItem {
            rawH = h; this.alpha = alpha; rawW = w; return this
        }

        // Reuses this item for a new draw; phase, facing and clip are left as they were.
        fun set(d: Float, r: Any?, x: Float, y: Float, s: String, flip: Boolean = false): DrawItem {
            depth = d; ref = r; gx = x; gy = y; sprite = s; this.flip = flip
            lift = 0f; text = null; puppet = null; shadow = true; veh = null; parked = null
            ox = 0f; oy = 0f; scale = 1f; sway = 0f; rawH = 0f; rawW = 0f; alpha = 1f
            sx = 1f; tint = 1f; flagRgb = -1; return this
        }
    }

    companion object {
        var maxZoom: Float
        private val OAKS: Array<String>
        private val PINES: Array<String>
        val TREEISH: List<String> = listOf("tree", "oak", "pine", "palm", "birch", "sakura", "cypress", "jacaranda", "kumquat", "banana", "hickory", "topiary")
        /**
         * Sedan and hatch appear twice, so an index into these five entries lands on each of them
         * twice as often as on pickup.
         */
        val PARKED: List<String> = listOf("sedan", "hatch", "pickup", "sedan", "hatch")

        val HERD: Map<String, String>
        val HERD_FACES_RIGHT: Set<String> = setOf("cow", "sheep", "pig", "goat", "duck")
        val HERD_STRIDE: Map<String, Float>
        val HERD_SIZE: Map<String, Float>

        val ACTOR: Any
        val BOAT: Any
        val FISH: Any
        val GHOST: Any
    }
}
