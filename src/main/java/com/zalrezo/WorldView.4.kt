package com.zalrezo

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.viewport.Viewport
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Draws the farm world: roads, herds, glows and the tappable overlay bubbles.  */
class WorldView(assets: Assets, farm: Farm) {
    private fun hasHerdArt(name: String): Boolean {
        var known = herdArt[name]
        if (known == null) {
            // A false result is cached too, so missing art is looked up once per name.
            known = assets.has("walk_" + name + "_stand")
            herdArt[name] = known
        }
        return known
    }

    private fun herdPuppet(name: String): Puppet? {
        var p = herdPuppets[name]
        if (p == null) {
            // A null from puppetOf is stored but reads as a miss, so it is asked again on the next
            // call.
            p = ambient.life.puppetOf.invoke("animal_$name")
            herdPuppets[name] = p
        }
        return p
    }

    /**
     * Each animal runs 3.6 s cycles, offset by its seed; the hash picks a pattern per cycle, and
     * the first and last tenth of a cycle rest. Example: seed 1, t0 0 gives t 1.618, cycle 0,
     * pattern 5, frame 9 + 8 % 3 = 11.
     */
    private fun herdFrame(seed: Int, t0: Float): Int {
        val t = seed * 1.618f % 3.6f + t0
        val cyc = (t / 3.6f).toInt()
        val ph = (t - cyc * 3.6f) / 3.6f
        val rest = ph < 0.1f || ph > 0.9f // idle breather
        // ushr(4) clears the sign bit, so the % 6 below always yields 0..5 even when the hash
        // product overflows negative.
        val patt = ((seed * 19349663) xor (cyc * 73856093)).ushr(4) % 6
        val phaseTime = 3.6f * ph
        return when (patt) {
            2 -> if (rest) 4 else 5
            3 -> if (rest) 6 else 7
            // Patterns 4 and 5 share frames 9..11 at 5 frames a second; patterns 0 and 1 fall to
            // the else, cycling frames 0..3 at 3 a second.
            4, 5 -> if (rest) 8 else 9 + (phaseTime * 5).toInt() % 3
            else -> (phaseTime * 3).toInt() % 4
        }
    }

    var farm: Farm
    val assets: Assets
    var ambient: Ambient
    private val items: ArrayList<DrawItem>
    private var used: Int
    val cam: OrthographicCamera
    val tmp2: Vector2
    val hits: ArrayList<Hit>
    var baseZoom: Float = 0f // reference zoom that sign scaling is measured against
    // receives tapped overlay targets: placed items, pets, bubbles, isles and the fish
    var onBubble: (Any) -> Unit = {}
    var time: Float = 0f // animation clock
    // pluggable herd artwork: an animal with a walk_<id>_stand atlas region is drawn
    // from it; everything else still paints the kind-keyed puppet below
    private val herdArt: HashMap<String?, Boolean> = HashMap()
    private val herdPuppets = HashMap<String?, Puppet?>()
    var onHelp: ((Placed) -> Unit)? = null // fires when a placed item's help target is tapped

    init {
        this.assets = assets
        this.farm = farm
        this.ambient = Ambient(assets, farm)
        this.items = ArrayList<DrawItem>()
        this.used = 0
        this.cam = OrthographicCamera()
        this.tmp2 = Vector2()
        this.hits = ArrayList<Hit>()
    }

    private fun item(): DrawItem { // pooled per-frame draw record
        // Records are reused across frames and only grow when every one is in use; a returned
        // record still holds its old fields.
        if (this.used == this.items.size) this.items.add(DrawItem())
        return this.items.get(this.used++)
    }

    // atlas region name for a product, cached per id so the string is built once
    private val iconNames = HashMap<String?, String?>()
    private fun iconOf(name: String?): String? {
        var icon = this.iconNames[name]
        if (icon == null) { icon = "icon_" + name; this.iconNames[name] = icon }
        return icon
    }
    // road tiles: rebuilt when the farm's roads change, each named by its road kind and
    // a bitmask of the neighbouring road tiles it joins
    private var roadKeys: IntArray = IntArray(0)
    private var roadNames: Array<String?> = arrayOfNulls(0)
    private var roadCount: Int = 0
    private var roadsSeen: Long = -1
    private var roadsFarm: Farm? = null
    private fun roadTiles() {
        // userRoads gets 14 bits and the other counts 13 each, so counts below 8192 keep their
        // fields apart; a farm swap is caught by the identity check below.
        val key = (farm.roadsChanged.toLong() shl 40) or (farm.userRoads.size.toLong() shl 26) or (farm.removedRoads.size.toLong() shl 13) or farm.unlockedPlots.size.toLong() // change stamp
        if (key == roadsSeen && farm === roadsFarm) return
        roadsSeen = key; roadsFarm = farm
        val all = ArrayList<Int>(WorldMap.roads.size + farm.userRoads.size)
        for (t in WorldMap.roads) {
            val off = t
            // Base tiles also in userRoads are skipped here because addAll appends them next; this
            // keeps each offset once.
            if (!farm.userRoads.contains(off)) all.add(off)
        }
        all.addAll(farm.userRoads)
        roadKeys = IntArray(all.size); roadNames = Array(all.size) { "" }; roadCount = 0
        for (off in all) {
            // Offsets are packed as gx * WorldMap.size + gy.
            val gx = off / WorldMap.size; val gy = off % WorldMap.size
            // Tiles that no longer read as road are dropped, so roadCount can end below the array
            // length; readers must stop at roadCount.
            if (!farm.isRoad(gx, gy)) continue
            // Neighbour bits: 1 is +x, 2 is -x, 4 is +y, 8 is -y, so m is 0..15 and each
            // SURFACE_NAMES row needs 16 names. Example: roads at +x and -y give m = 9.
            var m = 0
            if (farm.isRoad(gx + 1, gy)) m = m or 1
            if (farm.isRoad(gx - 1, gy)) m = m or 2
            if (farm.isRoad(gx, gy + 1)) m = m or 4
            if (farm.isRoad(gx, gy - 1)) m = m or 8
            roadKeys[roadCount] = off
            roadNames[roadCount++] = SURFACE_NAMES[farm.roadKind(gx, gy)][m]
        }
    }

    // world signs grow with zoom but sub-linearly (zoom^0.75), never below 1.3x
    private fun signScale(): Float =
        SIGN_SCALE * Math.pow(max(1f, this.cam.zoom / this.baseZoom).toDouble(), 0.75).toFloat()

    // whether a type name contains one of the TREEISH words, cached per type
    private val treeishTypes = HashMap<String, Boolean>()
    private fun treeish(type: String): Boolean {
        var tree = treeishTypes[type]
        if (tree == null) {
            // Words match as substrings, so any type containing "pine" counts.
            tree = TREEISH.any { type.contains(it) }
            treeishTypes[type] = tree
        }
        return tree
    }

    class Hit(val x: Float, val y: Float, val r: Float, val action: () -> Unit)  // a tappable screen region

    // a progress bar with the remaining time written above it
    private fun drawTimer(batch: SpriteBatch, stage: Viewport, wx: Float, wy: Float, wz: Float, prog: Float, left: Long) {
        val tl = stagePos(stage, wx, wy, wz)
        val bgd = this.assets.patch("bar_bg")
        val w = 100f
        val h = 22f
        drawFit(bgd, batch, tl.x - w / 2, tl.y, w, h)
        /**
         * Same rule as the bubble bar: the fill is at least h wide, and under 2% it is skipped.
         * Example: prog 0.1 would be 10 wide but draws 22.
         */
        if (prog > 0.02f) drawFit(this.assets.patch("bar_green"), batch, tl.x - w / 2, tl.y, max(h, w * prog), h)
        val f = this.assets.fontSmall
        val s = I18n.time(left)
        f.draw(batch, s, tl.x - Ui.width(f, s) / 2, tl.y + 42f)
    }

    // the placed item's soonest-finishing job: a bubble plate with the product icon and a
    // progress bar; tapping it hands the placed item to onBubble
    private fun drawWorking(batch: SpriteBatch, bubble: NinePatch, now: Long, stage: Viewport, placed: Placed, wx: Float, wy: Float, wz: Float) {
        // Nothing is drawn or made tappable when the item has no jobs.
        val job = placed.jobs.minByOrNull { it.endAt } ?: return
        val tl = stagePos(stage, wx, wy, wz)
        val bob = MathUtils.sin(this.time * 2.4f + wx) * 3f
        val bw = 92f
        val bh = 74f
        // slightly translucent bubble plate
        batch.setColor(1f, 1f, 1f, 0.92f)
        drawFit(bubble, batch, tl.x - bw / 2, tl.y + bob, bw, bh)
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE)
        // the product itself, breathing
        val r = this.assets.region(this.iconOf(job.product))
        val pulseRatio = 1f + 0.07f * MathUtils.sin(this.time * 5f)
        val sc = min(40f / r.regionWidth, 38f / r.regionHeight) * pulseRatio
        batch.draw(r, tl.x - r.regionWidth * sc / 2, tl.y + bob + 26f + (40f - r.regionHeight * sc) / 2, r.regionWidth * sc, r.regionHeight * sc)
        // progress as a bar along the bottom of the bubble
        val prog = ((now - job.startAt).toFloat() / (job.endAt - job.startAt).coerceAtLeast(1L)).coerceIn(0f, 1f)
        val bgPatch = this.assets.patch("bar_bg")
        val bx = tl.x - bw / 2 + 10
        val byt = tl.y + bob + 8f
        drawFit(bgPatch, batch, bx.toFloat(), byt, (bw - 20f), 16f)
        // The fill never draws narrower than its height so the nine-patch keeps its end caps;
        // below 2% it is not drawn.
        if (prog > 0.02f) drawFit(this.assets.patch("bar_green"), batch, bx.toFloat(), byt, max(16f, (bw - 20f) * prog), 16f)
        val sp = stage.project(Vector2(tl.x, tl.y + bob + bh / 2))
        val wsx = sp.x
        // The projected y grows upward, so it is flipped against the viewport height and offset to
        // match tap coordinates.
        val wsy = stage.screenHeight - sp.y + stage.screenY
        // The radius is 55% of the bubble height, converted from stage units to screen pixels.
        hits.add(Hit(wsx, wsy, bh * stage.screenWidth / stage.worldWidth * 0.55f, { onBubble(placed) }))
    }

    // vehicle drawing helper, built on first use
    private val vehicleArt by lazy { VehicleArt(this.assets) }

    // overlay anchor height: just below the top of the placed item's sprite
    private fun lift(placed: Placed, now: Long): Float {
        return this.assets.top(this.spriteFor(placed, now)) - 30f
    }

    private fun stagePos(stage: Viewport, wx: Float, wy: Float, wz: Float): Vector2 {
        return stage.unproject(this.screen(wx, wy, wz, this.tmp2))
    }

    // a bobbing bubble with an icon in it; tapping it runs action
    private fun drawBubble(batch: SpriteBatch, bubble: TextureRegion, stage: Viewport, wx: Float, wy: Float, wz: Float, icon: String, action: () -> Unit) {
        val s = stagePos(stage, wx, wy, wz)
        val b = MathUtils.sin(this.time * 3f + wx) * 4f
        val pw = 84f
        val ph = 91f
        batch.draw(bubble, s.x - pw / 2, s.y + b - 16f, pw, ph)
        val r = this.assets.region(icon)
        // The icon fits a 58 by 54 box inside the bubble, keeping its aspect ratio.
        val fs = min((pw - 26f) / r.regionWidth, 54f / r.regionHeight)
        batch.draw(r, s.x - r.regionWidth * fs / 2, s.y + b + 6f + (ph - 22f - r.regionHeight * fs) / 2, r.regionWidth * fs, r.regionHeight * fs)
        val sp = stage.project(Vector2(s.x, s.y + b + 75f / 2))
        val wsx = sp.x
        val wsy = stage.screenHeight - sp.y + stage.screenY
        hits.add(Hit(wsx, wsy, 75f * stage.screenWidth / stage.worldWidth * 0.6f, action))
    }

    // a glow light whose alpha is scaled by fade
    private fun glow(fade: Float, marginX: Float, marginY: Float, batch: Batch, region: TextureRegion, wx: Float, wy: Float, lift: Float, size: Float, alpha: Float) {
        light(marginX, marginY, batch, region, wx, wy, lift, size, alpha * fade)
    }

    // whether a world point lies within the margins plus 800 around the camera
    private fun nearCamera(marginX: Float, marginY: Float, wx: Float, wy: Float): Boolean {
        // This check pads the margins by 800, while light culls at the bare margins.
        val pad = 800f
        return abs(Iso.sx(wx, wy) - cam.position.x) < marginX + pad && abs(Iso.sy(wx, wy) - cam.position.y) < marginY + pad
    }

    // a tinted light sprite centred on a world point, skipped when it is beyond the margins
    // from the camera; squash scales its height
    private fun light(marginX: Float, marginY: Float, batch: Batch, region: TextureRegion, wx: Float, wy: Float, lift: Float, size: Float, alpha: Float,
            r: Float = 1f, g: Float = 1f, b: Float = 1f, squash: Float = 1f) {
        val sx = Iso.sx(wx, wy)
        val sy = Iso.sy(wx, wy) + lift
        if (abs(sx - cam.position.x) > marginX || abs(sy - cam.position.y) > marginY) return
        // The batch keeps this tint afterwards, so callers reset its colour before drawing
        // untinted sprites.
        batch.setColor(r, g, b, alpha)
        val h = size * squash
        batch.draw(region, sx - size / 2, sy - h / 2, size, h)
    }

    companion object {
        // tap target handed to onBubble when the fish is tapped
        private val FISH: Any = Any()
        private val TREEISH: List<String> = listOf("tree", "oak", "pine", "palm", "birch", "sakura", "cypress", "jacaranda", "kumquat", "banana", "hickory", "topiary") // words that mark a type as a tree

        // whether a world point projects inside the given screen bounds
        private fun visible(minX: Float, maxX: Float, minY: Float, maxY: Float, wx: Float, wy: Float): Boolean {
            val sx = Iso.sx(wx, wy)
            val sy = Iso.sy(wx, wy)
            return minX <= sx && sx <= maxX && minY <= sy && sy <= maxY
        }

        private fun tapFieldBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapWrappedBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapHarborBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapAnimalBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapBoothBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapTripBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapMarketBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapPetBody(view: WorldView, pet: Pet) {
            view.onBubble.invoke(pet)
        }
        private fun tapBubbleBody(view: WorldView, bubble: Bubble) {
            view.onBubble.invoke(bubble)
        }
        private fun tapShelfBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapOrdersBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapWorkshopBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun tapAirportBody(view: WorldView, placed: Placed) {
            view.onBubble.invoke(placed)
        }
        private fun isleTapBuyBody(view: WorldView, isle: Isle) {
            view.onBubble.invoke(IsleTap(isle, 0))
        }
        private fun isleTapMarkBody(view: WorldView, isle: Isle, which: Int) {
            // The second IsleTap argument tells the isle overlays apart: 0 and 3 carry no index, 1
            // and 2 pass which.
            view.onBubble.invoke(IsleTap(isle, 1, which))
        }
        private fun isleTapCacheBody(view: WorldView, isle: Isle, which: Int) {
            view.onBubble.invoke(IsleTap(isle, 2, which))
        }
        private fun isleTapGiftBody(view: WorldView, isle: Isle) {
            view.onBubble.invoke(IsleTap(isle, 3))
        }
        private fun fishTapBody(view: WorldView) {
            view.onBubble.invoke(FISH)
        }
        /**
         * With no onHelp set, a help tap does nothing.
         */
        private fun helpTapBody(view: WorldView, placed: Placed) { view.onHelp?.invoke(placed) }
    }
}
