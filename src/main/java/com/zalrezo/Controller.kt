/*
 * Turns scroll, raw touches and gestures into camera movement and game actions on the town. The
 * raw adapter claims single-finger strokes while road painting or while dragging the placement
 * ghost. The gesture overrides handle taps, pans, flings, pinches and long presses, and each one
 * bails out while the HUD is modal. Those paths share the fields below: the painting and
 * ghost-drag flags, the last finger position, the grab offset and the fling velocity. update(dt)
 * must run every frame so that edge scrolling and fling drift advance. Placement runs
 * startPlacement or startMove, then setGhost on every ghost move, then confirmPlacement or
 * cancelPlacement.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Timer

/**
 * Input controller.
 *
 * Handles gestures and raw touches on the world: panning, flinging, pinch and
 * scroll zoom, taps on buildings and scenery, long press to move a building,
 * placing new buildings and painting roads.
 */
class Controller(private val g: ZalreZoGame) : GestureDetector.GestureAdapter() {

    /**
     * Raw touch handler. Returning true from touchDown claims the stroke, so this adapter's own
     * drag and up handlers see the matching events. Only pointer 0 paints, so a second finger
     * never lays road.
     */
    val raw: InputAdapter = object : InputAdapter() {
        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // Each scroll step scales zoom by 1 + 0.1 × amountY, so amountY 1 turns zoom 1.0 into
            // 1.1 and amountY −1 turns it into 0.9. view.clamp() then runs on the new value.
            view.cam.zoom = (view.cam.zoom * (1f + amountY * 0.1f))
            view.clamp()
            return true
        }

        override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            // Any new finger stops leftover fling drift.
            vel.setZero()
            // a finger down in road mode paints rather than picks
            if (view.roadMode != 0 && !hud.modal && pointer == 0) {
                painting = true
                // Reset for each stroke, so a coin failure is reported at most once per stroke.
                paintFailed = false
                dragX = screenX.toFloat()
                dragY = screenY.toFloat()
                // The tile under the finger is painted at once, before any drag.
                paintAt(dragX, dragY)
                return true
            }
            val placing = view.ghostType
            if (placing != null && !hud.modal && pointer <= 0) {
                val sx = screenX.toFloat(); val sy = screenY.toFloat()
                val world = view.ground(sx, sy)
                val tx = MathUtils.floor(world.x); val ty = MathUtils.floor(world.y)
                val b = Content.building(placing)
                // The grab area is the footprint plus a one-tile margin on every side. With ghostX
                // 10 and width 2, tiles 9 through 12 count, because the range is inclusive.
                if (tx in (view.ghostX - 1)..(view.ghostX + b.w) &&
                    ty in (view.ghostY - 1)..(view.ghostY + b.d)
                ) {
                    draggingGhost = true
                    dragX = sx; dragY = sy
                    // Remembers which tile of the ghost was grabbed, so dragging keeps that tile
                    // under the finger instead of snapping the ghost's corner to it.
                    grabDx = tx - view.ghostX; grabDy = ty - view.ghostY
                    return true
                }
            }
            // Touches outside road mode and outside the ghost are left unclaimed.
            return false
        }

        override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
            if (painting && pointer == 0) {
                dragX = screenX.toFloat(); dragY = screenY.toFloat()
                paintAt(dragX, dragY); return true
            }
            if (!draggingGhost) return false
            dragX = screenX.toFloat(); dragY = screenY.toFloat()
            val world = view.ground(dragX, dragY)
            // Subtracting the grab offset keeps the ghost at the same offset from the finger.
            setGhost(MathUtils.floor(world.x) - grabDx, MathUtils.floor(world.y) - grabDy)
            return true
        }

        override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            // Only the painting finger ends a stroke. A ghost drag ends on any pointer's release.
            if (painting && pointer == 0) { painting = false; return true }
            if (!draggingGhost) return false
            draggingGhost = false
            return true
        }
    }

    private val farm get() = g.farm
    private val view get() = g.view
    private val hud get() = g.hud

    /**
     * Fling velocity in screen pixels per second. update() moves the camera by it and decays it.
     */
    private val vel = Vector2()
    /**
     * Camera zoom when the current pinch or touch began. Pinch scales from it.
     */
    private var zoomStart = 1f
    /**
     * World point under the starting pinch midpoint. It is kept under the fingers while zooming.
     */
    private val pinchWorld = Vector2()
    private var pinching = false
    /**
     * Last field tapped. It is set only in tapPlaced.
     */
    var lastField: Placed? = null
    private var draggingGhost = false
    private var grabDx = 0
    private var grabDy = 0
    private var painting = false
    private var paintFailed = false
    /**
     * Latest screen position of the painting or ghost-dragging finger. update() reads it for edge
     * scrolling even when the finger holds still.
     */
    private var dragX = 0f
    private var dragY = 0f

    private fun now() = Clock.now()

    // Acts on the object behind a tapped bubble or marker.
    fun bubble(o: Any) {
        // tapPlaced gets 0f, 0f, which makes a field tray fall back to the building's own screen
        // centre.
        val now = now()
        when (o) {
            is Placed -> tapPlaced(o, 0f, 0f, now)
            is Pet -> patPet(o)
            WorldView.FISH -> hud.panels.openFishing()
            is IsleTap -> isleTap(o, -1f, -1f)
            is Bubble -> {
                val sp = view.screen(o.x, o.y, 150f)
                // The reward effect shows only if popBubble returns something, and its contents
                // come from the bubble object o. The pop sound plays either way.
                val f = farm.popBubble(now)
                if (f != null) hud.rewardFx(sp.x, sp.y, o.item?.let { mapOf(it to 1) } ?: emptyMap(), o.coins, 0)
                Sfx.pop()
            }
        }
    }

    fun patPet(p: Pet) {
        val r = farm.pets.pat(p, now())
        // Any kind other than "cat", compared ignoring case, sounds as a dog.
        Sfx.animal(if (p.kind.equals("cat", true)) "cat" else "dog")
        if (r != null) {
            val sp = view.screen(p.x, p.y, 70f)
            hud.rewardFx(sp.x, sp.y, r.item?.let { mapOf(it to r.qty) } ?: emptyMap(),
                r.coins, 0)
        }
    }

    /**
     * A negative fx marks a call with no tap point, as from bubble(). The effect position is then
     * derived from the tile key.
     */
    private fun isleTap(tap: IsleTap, fx: Float, fy: Float) {
        val now = now()
        val key = when (tap.kind) {
            1 -> tap.key
            // For kind 2 the key is first mapped through cacheTile. If that gives null, the key
            // becomes 0.
            2 -> tap.isle.cacheTile(tap.key) ?: 0
            else -> 0
        }
        // The key packs a tile as x × WorldMap.size + y, plus 0.5 for the tile centre. With a size
        // of 100, key 1234 becomes x 12.5 and y 34.5.
        val sp = if (fx >= 0f) null else view.screen(key / WorldMap.size + 0.5f, key % WorldMap.size + 0.5f, 80f)
        val px = sp?.x ?: fx
        val py = sp?.y ?: fy
        when (tap.kind) {
            0 -> {
                Sfx.select(); hud.panels.openIsland(tap.isle)
            }
            1 -> {
                val find = tap.isle.dig(tap.key, now)
                if (find != null) {
                    Sfx.harvestFruit(); hud.rewardFx(px, py, find.items, find.coins, 0, find.cash)
                }
            }
            // Sound and reward happen only when openCache returns a find.
            2 -> tap.isle.openCache(tap.key)?.let { find ->
                Sfx.unwrap(); hud.rewardFx(px, py, find.items, find.coins, 0, find.cash)
            }
            3 -> hud.panels.openObservatory()
        }
    }

    private fun paintAt(x: Float, y: Float) {
        val t = view.ground(x, y)
        val tx = MathUtils.floor(t.x); val ty = MathUtils.floor(t.y)
        // While a stroke is active, staying on the cursor tile does nothing. Small drags and
        // edge-scroll repaints therefore don't re-lay the same tile.
        if (tx == view.roadCursorX && ty == view.roadCursorY && painting) return
        view.roadCursorX = tx; view.roadCursorY = ty
        // Mode 1 lays road. Every other non-zero mode takes up road, and a successful removal only
        // pops.
        when (view.roadMode) {
            1 -> {
                // Skips tiles that already hold this kind. A road of a different kind is laid
                // over.
                if (farm.isRoad(tx, ty) && farm.roadKind(tx, ty) == view.roadKind) return
                when (val r = farm.layRoad(tx, ty, view.roadKind)) {
                    is Result.Ok -> Sfx.pop()
                    is Result.Fail -> if (!paintFailed && r.reason == "coins") {
                        paintFailed = true; hud.fail(r)
                    }
                }

            }
            else -> when (farm.takeUpRoad(tx, ty)) {
                is Result.Ok -> Sfx.pop(); else -> {}
            }
        }
    }

    /**
     * A modal HUD swallows nothing here. Returning false lets the tap go unhandled. Transient
     * popups close before any tap is acted on.
     */
    override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
        if (hud.modal) return false
        hud.closeTransient()

        // placing: tapping the ground moves the ghost
        if (view.ghostType != null) {
            val t = view.ground(x, y)
            val b = Content.building(view.ghostType!!)
            // Centres the ghost on the tapped tile. Integer division means a width of 3 puts the
            // tapped tile one column from the left edge.
            setGhost(MathUtils.floor(t.x) - b.w / 2, MathUtils.floor(t.y) - b.d / 2)
            return true
        }

        // when visiting, on-screen hit targets come first, then tapping a building lends a hand
        if (g.visiting) {
            // Hit targets are scanned from last to first, so the last one added wins. The distance
            // must be strictly less than the radius.
            for (i in view.hits.indices.reversed()) {
                val hp = view.hits[i]
                if (Vector2.dst(x, y, hp.x, hp.y) < hp.r) { hp.action(); return true }
            }
            val h = view.pick(x, y, now())
            (h as? Placed)?.let { g.lendHand(it) }
            return true
        }

        // on-screen hit targets take the tap first, topmost first
        for (i in view.hits.indices.reversed()) {
            val hp = view.hits[i]
            if (Vector2.dst(x, y, hp.x, hp.y) < hp.r) { hp.action(); return true }
        }

        val now = now()
        val hit = view.pick(x, y, now)
        // The road tray opens only when nothing, or only a tree, was picked. Any other pick takes
        // priority over a road underneath.
        if (hit == null || hit is Tree) {
            val world = view.ground(x, y)
            val tx = MathUtils.floor(world.x); val ty = MathUtils.floor(world.y)
            if (farm.isRoad(tx, ty)) { Sfx.select(); hud.roadTray(tx, ty, x, y); return true }
        }

        // A Mover honks a truck horn for kind 2 or for a big type, and a car horn otherwise. honk
        // is set to 0.5.
        when (hit) {
            is Placed -> { touchSound(hit, now); tapPlaced(hit, x, y, now) }
            is Plot -> hud.panels.openExpand(hit)
            is Pet -> patPet(hit)
            is Mover -> { Sfx.touch(if (hit.kind == 2) "truck_horn" else if (hit.type?.big == true) "truck_horn" else "car_horn", 0.32f); hit.honk = 0.5f }
            is Tree -> Sfx.select()
            is IsleTap -> isleTap(hit, x, y)
            is Scenery -> { Sfx.select()
                // A "_pool" suffix is dropped, so pool variants share the title text with their
                // base scenery.
                hud.info(I18n["scene." + hit.id.removeSuffix("_pool")], listOf(I18n[sceneAbout(hit)]), x, y) }
            WorldView.FISH -> hud.panels.openFishing()
            WorldView.BOAT -> { Sfx.select(); hud.panels.openBoat() }
        }
        // Every tap that gets this far counts as handled, even if nothing matched.
        return true
    }

    // a touch on the town sounds like the thing that was touched
    private fun touchSound(p: Placed, now: Long) {
        val d = p.def
        // Animal buildings sound their animal only while active; otherwise a plain select plays.
        // Animal ids missing from this table sound as a pig.
        if (d.animal != null && p.active(now))
            Sfx.animal(when (d.id) {
                "duck_pond" -> "duck"; "goat_farm" -> "goat"; "sheep_farm" -> "sheep"
                "cow_barn" -> "cow"; "bee_farm" -> "bee"; "chicken_coop" -> "chicken"
                else -> "pig" })
        else Sfx.select()
    }

    /**
     * Checks run in a fixed order: ruined, under construction, wrapped, then the building's kind.
     * x and y of 0 mean no tap point, and c, the footprint centre on screen, is used instead.
     */
    private fun tapPlaced(p: Placed, x: Float, y: Float, now: Long) {
        view.highlight = p; view.highlightT = 0.5f
        val c = view.screen(p.x + p.def.w / 2f, p.y + p.def.d / 2f, 60f)
        if (p.ruined) { hud.panels.openLandmark(p); return }
        if (p.building(now)) { hud.buildInfo(p, c.x, c.y); return }
        if (p.wrapped) {
            val r = farm.unwrap(p)
            if (r is Result.Ok) {
                Sfx.unwrap()
                // The done sound follows the unwrap sound 0.3 seconds later.
                Timer.schedule(object : Timer.Task() { override fun run() = Sfx.done() }, 0.3f)
                hud.rewardFx(c.x, c.y, emptyMap(), 0, p.def.xp)
                if (p.def.pop > 0) hud.floatPop(c.x, c.y, p.def.pop)
                // Ambient life is repopulated when the unwrapped building adds population or when
                // some ambient type needs this building type.
                if (p.def.pop > 0 || Ambient.TYPES.any { it.needs == p.type }) g.ambient.populate()
                g.tutorial.event("unwrap")
            }

            return
        }
        when {
            p.def.isField -> { lastField = p; hud.fieldTray(p, if (x == 0f) c.x else x, if (y == 0f) c.y else y) }
            p.def.orchard != null -> {
                val o = p.def.orchard!!
                // A ripe orchard is picked straight away; an unripe one opens its tray instead.
                if (p.isRipe(now)) {
                    val got = farm.pick(p, now)
                    if (got is Result.Ok) {
                        Sfx.harvestFruit()
                        hud.rewardFx(c.x, c.y, mapOf(o.fruit to o.harvest), 0, Content.item(o.fruit).xp)
                        // Withering is checked after the pick, so the toast reflects the state the
                        // harvest left behind.
                        if (p.withered()) hud.toast(I18n.get("orchard.now_withered"))
                    } else hud.fail(got)
                } else hud.orchardTray(p, c.x, c.y)
            }
            p.def.makes -> {
                // The farm state is updated before the shelf check, so goods finished by now are
                // already on the shelf.
                farm.update(now)
                if (p.shelf.isNotEmpty()) hud.collect(p) else hud.panels.openFactory(p)
            }
            p.def.animal != null ->
                if (p.animals.any { it.ready(now) }) {
                    // Tries every animal slot and counts the successes. Three collected eggs give
                    // a reward of 3 of the product and 3 × the item's xp. Zero successes report a
                    // "barn" failure.
                    var took = 0
                    for (i in 0 until p.animals.size)
                        if (farm.collectAnimal(p, i, now) is Result.Ok) took++
                    if (took > 0) {
                        Sfx.collect()
                        hud.rewardFx(c.x, c.y, mapOf(p.def.animal!!.product to took), 0,
                            Content.item(p.def.animal!!.product).xp * took)
                        g.tutorial.event("collect")
                    } else hud.fail(Result.Fail("barn"))
                    Sfx.click(); return
                } else hud.panels.openFarm(p)
            // Field, orchard, factory and animal tests all come first, so those kinds never reach
            // these id or category branches. Specific ids are tested before categories.
            p.def.id == "barn" -> hud.panels.openBarn()
            p.def.id == "balloon_port"   -> hud.panels.openOrders()
            p.def.id == "farmers_market" ->
                if (farm.market.open()) hud.panels.openMarket()
                else hud.panels.openInfo(I18n.building("farmers_market"), "farmers_market", I18n.f("market_locked", p.def.level))
            p.def.id == "harbor"         -> hud.panels.openBoat()
            p.def.id == "ancient_city"   -> hud.panels.openAncient()
            p.def.id == "event_workshop" ->
                if (farm.events.batchReady(now)) hud.panels.collectWorkshop() else hud.panels.openWorkshop()
            p.def.id == "airport"        -> hud.panels.openAirport()
            p.def.id == "game_booth"     -> hud.panels.openHarvest()
            p.def.id == "coop"           -> hud.panels.openClub()
            p.def.id == "pet_house"      -> hud.panels.openPetHouse()
            p.def.id == "collection_hall" -> hud.panels.openCollection()
            p.def.id == "aurora_observatory" -> hud.panels.openObservatory()
            p.def.id == "sauna"          -> hud.panels.openSauna()
            p.def.id == "explorer_camp"  -> hud.panels.openCamp()
            p.def.id == "town_sign"      -> hud.info(I18n["app"], listOf(I18n["pop"] + ": " + farm.popNow(now) + "/" + farm.popCap(now)), c.x, c.y)
            p.def.cat == Cat.SPECIAL -> hud.panels.openSpecial(p)
            p.def.cat == Cat.HOUSE   -> hud.info(I18n.building(p.type), listOf(I18n.f("info.house", p.def.pop)), c.x, c.y)
            p.def.cat == Cat.COMMUNITY -> hud.info(I18n.building(p.type), listOf(I18n.f("info.community", p.def.cap)), c.x, c.y)
            p.def.cat == Cat.DECOR   -> hud.info(I18n.building(p.type), listOf(I18n["info.decor"]), c.x, c.y, p)
        }
        // Plays for every branch except those that returned early above.
        Sfx.click()
    }

    // Text key describing a piece of scenery.
    private fun sceneAbout(s: Scenery): String {
        // The falls temple has its own text, which depends on whether its isle's temple has been
        // restored.
        if (s.id == "falls_temple") {
            val landNow = farm.isleAt(s.isle)
            if (landNow != null && landNow.templeRestored()) return "scene.falls_temple.lit"
            return "scene.falls_temple.about"
        }
        return "scene.${s.id.removeSuffix("_pool")}.about"
    }

    override fun pan(x: Float, y: Float, deltaX: Float, deltaY: Float): Boolean {
        if (hud.modal) return false
        // The pan delta is scaled by zoom so the world tracks the finger at any zoom. The y sign
        // is flipped because screen y grows downward.
        view.cam.position.add(-deltaX * view.cam.zoom, deltaY * view.cam.zoom, 0f)
        view.clamp(); hud.closeTransient(); return true
    }

    override fun fling(velocityX: Float, velocityY: Float, button: Int): Boolean {
        if (hud.modal) return false
        // Flings are capped at 3000 pixels per second.
        vel.set(velocityX, velocityY).limit(3000f); return true
    }

    /**
     * Zoom gestures are accepted but do nothing here; pinch() does the actual zooming.
     */
    override fun zoom(initialDistance: Float, distance: Float) = !hud.modal

    override fun touchDown(x: Float, y: Float, pointer: Int, button: Int): Boolean {
        // Records the zoom at every touch and returns false, so gesture detection continues.
        zoomStart = view.cam.zoom; return false
    }

    private fun screenToWorld(x: Float, y: Float): Vector2 {
        // The camera is updated first so unproject uses its current position and zoom.
        val v = Vector3(x, y, 0f); view.cam.update(); view.cam.unproject(v) ; return Vector2(v.x, v.y)
    }

    override fun pinch(i1: Vector2, i2: Vector2, p1: Vector2, p2: Vector2): Boolean {
        if (hud.modal) return false
        val cam = view.cam
        // The first pinch event captures the starting zoom and the world point under the starting
        // midpoint.
        if (!pinching) {
            pinching = true; zoomStart = cam.zoom
            pinchWorld.set(screenToWorld((i1.x + i2.x) / 2f, (i1.y + i2.y) / 2f))
        }
        // Zoom scales by the ratio of starting to current finger distance. Spreading from 200 to
        // 400 pixels at zoom 1 gives 0.5. The max(1, …) guard prevents division by zero.
        cam.zoom = i1.dst(i2) * zoomStart / kotlin.math.max(1f, p1.dst(p2))
        view.clamp()
        val nowp = screenToWorld((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
        // Shifts the camera so the anchored world point sits back under the current midpoint.
        // Clamping before this step makes nowp use the clamped zoom.
        cam.position.add(pinchWorld.x - nowp.x, pinchWorld.y - nowp.y, 0f)
        view.clamp(); return true
    }

    override fun pinchStop() { pinching = false }

    override fun longPress(x: Float, y: Float): Boolean {
        // Long press does nothing while placing, while visiting, or under a modal HUD.
        if (hud.modal || view.ghostType != null || g.visiting) return false
        val h = view.pick(x, y, now()) as? Placed ?: return false
        if (!Farm.movable(h.type)) return false
        startMove(h); return true
    }

    /**
     * Must run every frame. It edge-scrolls during painting or ghost dragging and applies fling
     * drift.
     */
    fun update(dt: Float) {
        if (painting) {
            val w = Gdx.graphics.width.toFloat(); val h = Gdx.graphics.height.toFloat()
            // The edge margin is 10% of the shorter screen side, so a 1080×1920 screen gets 108
            // pixels.
            val m = kotlin.math.min(w, h) * 0.1f
            val ex = if (dragX < m) -1f else if (dragX > w - m) 1f else 0f
            // The vertical direction is inverted because screen y grows downward.
            val ey = if (dragY < m) 1f else if (dragY > h - m) -1f else 0f
            if (ex != 0f || ey != 0f) {
                // Scrolls at 500 pixels per second, scaled by zoom. It then repaints under the
                // still finger, since the world has slid beneath it.
                view.cam.position.add(ex * 500f * dt * view.cam.zoom, ey * 500f * dt * view.cam.zoom, 0f)
                view.clamp(); paintAt(dragX, dragY)
            }
        }
        if (draggingGhost) {
            val w = Gdx.graphics.width.toFloat(); val h = Gdx.graphics.height.toFloat()
            // Ghost dragging uses a wider 12% margin and a faster 600.
            val m = kotlin.math.min(w, h) * 0.12f
            val ex = if (dragX < m) -1f else if (dragX > w - m) 1f else 0f
            val ey = if (dragY < m) 1f else if (dragY > h - m) -1f else 0f
            if (ex != 0f || ey != 0f) {
                view.cam.position.add(ex * 600f * dt * view.cam.zoom, ey * 600f * dt * view.cam.zoom, 0f)
                view.clamp()
                val world = view.ground(dragX, dragY)
                setGhost(MathUtils.floor(world.x) - grabDx, MathUtils.floor(world.y) - grabDy)
            }
        }
        // Drift stops once both velocity components are within 1 of zero.
        if (vel.isZero(1f)) return
        view.cam.position.add(-vel.x * dt * view.cam.zoom, vel.y * dt * view.cam.zoom, 0f)
        // Decay of 0.02^dt leaves 2% of the velocity after one second, about 0.937 per frame at 60
        // frames per second.
        vel.scl(Math.pow(0.02, dt.toDouble()).toFloat())
        view.clamp()
    }

    // --- placement ---

    // search outward in rings from the screen centre for the nearest spot that fits
    fun startPlacement(type: String) {
        val b = Content.building(type)
        view.moving = null
        view.ghostType = type; view.ghostFlip = false
        val world = view.ground(view.cam.viewportWidth / 2f, view.cam.viewportHeight / 2f)
        val bx = MathUtils.floor(world.x) - b.w / 2; val by = MathUtils.floor(world.y) - b.d / 2
        var best = bx to by
        outer@ for (ring in 0..16) for (dx in -ring..ring) for (dy in -ring..ring) {
            // Only cells on the ring's border are tested. Ring 0 is the centre spot, and 16 rings
            // cover a 33×33 square. If nothing fits, the ghost stays centred and setGhost marks it
            // as not fitting.
            if (kotlin.math.max(kotlin.math.abs(dx), kotlin.math.abs(dy)) != ring) continue
            if (farm.fits(b, bx + dx, by + dy)) { best = bx + dx to by + dy; break@outer }
        }
        setGhost(best.first, best.second)
        view.focus(best.first + b.w / 2f, best.second + b.d / 2f)
    }

    fun rotatePlacement() {
        if (view.ghostType == null) return
        // Flipping an absent ghost is ignored.
        view.ghostFlip = !view.ghostFlip; Sfx.click()
    }

    /** Road kind laid by the given type, or null if it lays none. */
    fun roadKindOf(type: String) = when (type) {
        "cobbles" -> 1; else -> null
    }

    // --- roads ---

    /** Enters road mode; dragging then lays or takes up road. */
    fun startRoads(tool: Int = 1, kind: Int = view.roadKind) {
        // Clears any ghost first so placement and road mode are never active together.
        cancelPlacement()
        // Cursor −1 ensures the first tile touched is never treated as a repeat.
        view.roadMode = tool; view.roadKind = kind; view.roadCursorX = -1
        hud.closeTransient()
    }

    fun stopRoads() {
        view.roadMode = 0; view.roadCursorX = -1; painting = false
        // Ambient life is repopulated after the road layout may have changed.
        g.ambient.populate()
    }

    /** Current road mode. */
    val roadMode: Int get() = view.roadMode

    fun startMove(o: Placed) {
        // Setting moving makes setGhost exclude the building's own tiles from the fit check.
        view.moving = o; view.highlight = o; view.ghostType = o.type; view.ghostFlip = o.flip
        setGhost(o.x, o.y); hud.closeTransient(); Sfx.pop()
    }

    /** Builds the ghost, or finishes a move, at its current spot. */
    fun confirmPlacement() {
        // With no ghost there is nothing to confirm.
        val type = view.ghostType ?: return
        val now = now()
        view.moving?.let { p ->
            if (farm.move(p, view.ghostX, view.ghostY, view.ghostFlip)) {
                Sfx.pop(); cancelPlacement()
            } else hud.fail(Result.Fail("blocked"))
            return
        }
        val def = Content.building(type)
        when (val r = farm.build(type, view.ghostX, view.ghostY, now, view.ghostFlip)) {
            // Any result that isn't a Fail counts as success.
            !is Result.Fail -> {
                Sfx.build()
                val sp = view.screen(view.ghostX + def.w / 2f, view.ghostY + def.d / 2f, 60f)
                if (def.cost > 0) hud.floatText("-${def.cost}", sp.x, sp.y)
                // Xp flies to its counter only for buildings that need no construction.
                if (!def.needsConstruction && def.xp > 0) hud.fly(g.a.icon("xp"), sp.x, sp.y, hud.xpTarget)
                g.tutorial.event("built:$type")
                // Fields stay in placement mode, moving the ghost on to the next spot.
                if (def.isField && farm.canBuild(def, now) is Result.Ok) {
                    // The next field goes one width to the right if it fits, otherwise one depth
                    // down. setGhost records whether that spot fits.
                    val nx = view.ghostX + def.w
                    if (farm.fits(def, nx, view.ghostY)) setGhost(nx, view.ghostY)
                    else setGhost(view.ghostX, view.ghostY + def.d)
                } else cancelPlacement()
            }
            is Result.Fail -> {
                hud.fail(r)
                // Only a "builders" failure ends placement and opens the builders panel. Other
                // failures keep the ghost for another try.
                if (r.reason == "builders") { cancelPlacement(); hud.panels.openBuilders() }
            }
        }
    }

    fun cancelPlacement() { view.ghostType = null; view.moving = null }

    /** Moves the ghost to a tile and records whether it fits there. */
    private fun setGhost(gx: Int, gy: Int) {
        // Ignored when no ghost is active.
        val type = view.ghostType ?: return
        val def = Content.building(type)
        view.ghostX = gx; view.ghostY = gy
        // Passing moving keeps the moved building from blocking its own new spot.
        view.ghostOk = farm.fits(def, gx, gy, view.moving)
    }
}
