/*
 * Draws the tappable layer above an isometric farm: help icons, building bubbles and timers, a
 * fading game booth badge, island signs, dig marks and pet and fishing bubbles. Each call to
 * renderOverlay clears the hits list and fills it again with one screen-space circle per drawn
 * bubble. Tap handling therefore only ever sees targets from the latest frame. The camera zoom is
 * kept as a multiple of a base zoom that resize derives from the screen height. With baseZoom
 * still 0 and the camera at its default zoom of 1, the early zoom check returns, so nothing is
 * drawn until resize has run.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.viewport.Viewport

class WorldView(private val assets: Assets) {

    /**
     * A round tap target in screen pixels, with y counted down from the top edge, and the action
     * to run when it is tapped.
     */
    class Hit(val x: Float, val y: Float, val r: Float, val action: () -> Unit)

    /**
     * Lateinit, so it must be assigned before renderOverlay or sceneSprite reads it.
     */
    private lateinit var farm: Farm
    private var ambient: Ambient? = null
    private val cam = OrthographicCamera()
    /**
     * The zoom at which 760 world units fill the screen height; the player's zoom is stored as
     * cam.zoom relative to this.
     */
    private var baseZoom = 0f
    /**
     * Scratch vector that screen overwrites on every call.
     */
    private val tmp = Vector3()
    /**
     * When it matches a placed building, the overlay draws a sickle bubble over it instead of the
     * other cases further down the list.
     */
    private var fieldThought: Placed? = null   // shows a sickle bubble

    /**
     * Each entry holds three floats; sendBalloon adds tile x, tile y and 0.
     */
    private val flights = arrayListOf<FloatArray>()
    private var time = 0f
    private var readOnly = false
    private var helpIcon: ((Placed) -> String?)? = null
    private var moving: Placed? = null
    /**
     * Seconds the booth badge has been visible under the current badgeKey.
     */
    private var badgeShown = 0f
    private var badgeKey = 0L
    private var order = arrayOf<DrawItem>()
    /**
     * Hits are cleared before any early return, so a skipped frame leaves no stale tap targets
     * behind.
     */
    fun renderOverlay(batch: SpriteBatch, viewport: Viewport, now: Long) {
        hits.clear()
        // The read-only view only shows help icons.
        if (readOnly && helpIcon == null) return
        // Zoomed too far out to read bubbles.
        if (cam.zoom > baseZoom * MAX_ZOOM * 1.05f) return
        viewport.apply()
        batch.projectionMatrix = viewport.camera.combined
        batch.begin()
        val bubble = assets.patch("bubble")
        val tail = assets.region("ui_bubble_tail")

        if (readOnly) {
            // Not null here, because the early return above already handles read-only mode without
            // a help icon.
            val icons = helpIcon!!
            val position = cam.position
            (farm.placed.mapNotNull { p ->
                icons.invoke(p)?.takeIf { assets.has(it) }?.let { p to it }
            })
                .sortedBy { (p, _) ->
                    val cx = p.x + p.def.w / 2f
                    // Buildings are sorted by squared screen distance from their footprint centre
                    // to the camera, so only the MAX_HELP_BUBBLES nearest buildings whose icon
                    // exists in the assets get a bubble.
                    val cy = p.y + p.def.d / 2f
                    Vector2.dst2(Iso.sx(cx, cy), Iso.sy(cx, cy), position.x, position.y)
                }
                .take(MAX_HELP_BUBBLES)
                .forEach { (p, icon) ->
                    val top = if (p.def.isField) 60f else assets.top(spriteFor(p, now)) - 30f
                    drawBubble(this, batch, tail, viewport, p.x + p.def.w / 2f, p.y + p.def.d / 2f, top, icon) {
                        // Example: with Quests.TABS at 5 the tab becomes 4; with larger counts it
                        // stays capped at 10.
                        farm.slabTab = kotlin.math.min(Quests.TABS - 1, 10)
                        callbacks.openEvents?.invoke()
                    }
                }
            // Ends the batch begun above before leaving read-only mode.
            batch.end(); return
        }

        // Bubbles and timers over the farm's buildings.
        val halfW = cam.viewportWidth * cam.zoom / 2 + 300f
        val halfH = cam.viewportHeight * cam.zoom / 2 + 500f
        for (p in farm.placed) {
            val wx = p.x + p.def.w / 2f
            val wy = p.y + p.def.d / 2f
            // Skip buildings well outside the view on either axis.
            val sx = Iso.sx(wx, wy)
            val sy = Iso.sy(wx, wy)
            if (kotlin.math.abs(sx - cam.position.x) > halfW) continue
            if (kotlin.math.abs(sy - cam.position.y) > halfH) continue
            // Only the first matching case runs, so a building under construction shows its timer
            // and nothing else.
            when {
                p.building(now) -> {
                    // Build length in milliseconds, at least 1 so a zero-minute build cannot
                    // divide by zero. Example: 2 minutes gives 120000; with 30000 ms left the
                    // progress is 0.75.
                    val total = (p.def.minutes * 60000).toLong().coerceAtLeast(1L)
                    drawTimer(this, batch, viewport, wx, wy, 30f, 1f - (p.buildEnd - now) / total.toFloat(), p.buildEnd - now)
                }
                p.wrapped ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now) + 20f, "ui_excl") {
                        // Opens the birthday screen while it is open, otherwise the picker.
                        farm.slabTab = farm.nearestSlabTab(p); if (farm.birthdayOpen(now)) callbacks.openBirthday?.invoke() else callbacks.openPicker?.invoke()
                    }
                p.def.makes && p.shelf.isNotEmpty() ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now), iconOf(p.shelf.first())) {
                        callbacks.pickUp?.invoke(p)
                    }
                p.def.makes && p.jobs.isNotEmpty() && p.active(now) ->
                    drawWorking(this, batch, bubble, now, viewport, p, wx, wy, lift(this, p, now))
                p.def.animal != null && p.animals?.any { it.ready(now) } == true ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now) - 60f, iconOf(p.def.animal!!.product)) {
                        callbacks.collectPen?.invoke(p)
                    }
                // Shown only when some order's ready time has passed and the farm can fill it.
                p.def.id == "balloon_port" && farm.orders?.any { it.readyAt <= now && farm.canFill(it) } == true ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now), "icon_coin") {
                        farm.slabTab = farm.nearestSlabTab(p); callbacks.openPost?.invoke()
                    }
                p.def.id == "farmers_market" && p.active(now) && farm.market.pending(now) > 0 ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now), if (farm.market.soldCount(now) > 0) "icon_coin" else "ui_market") {
                        farm.slabTab = farm.nearestSlabTab(p); callbacks.openShop?.invoke()
                    }
                p.def.id == "harbor" && farm.boatHere && farm.crates?.any { !it.filled && farm.count(it.item) >= it.qty } == true ->
                    drawBubble(this, batch, tail, viewport, wx + 3f, wy, lift(this, p, now), "boat") {
                        farm.slabTab = farm.nearestSlabTab(p); callbacks.openShop?.invoke()
                    }
                p.def.id == "airport" && p.active(now) && farm.airCrates?.any { !it.filled && farm.count(it.item) >= it.qty } == true ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now), "icon_coin") {
                        farm.slabTab = farm.nearestSlabTab(p); callbacks.openShop?.invoke()
                    }
                p == fieldThought ->
                    drawBubble(this, batch, tail, viewport, p.x + 1.2f, p.y + 0.8f, 150f, "ui_sickle") {}
                // A tripEnd of 0 means no trip is running; any positive time already reached means
                // the trip has finished.
                p.def.id == "ancient_city" && farm.tripEnd in 1..now ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now), "icon_gold_ore") {
                        // Falls back to the first metal when no find was recorded.
                        val t = farm.tripFound ?: Atlas.metals.first()
                        callbacks.toastShort?.invoke(I18n.f("trip.report", farm.tripTicks.toInt(), I18n.get("metal.${t.first}"), t.second))
                        farm.stash(t.first, t.second)?.let { callbacks.grantFly?.invoke(p, it) }
                        // Clearing tripEnd removes the bubble, so the report and the stash run
                        // once per trip.
                        farm.tripEnd = 0
                    }
                p.def.id == "event_workshop" && farm.events.batchReady(now) ->
                    drawBubble(this, batch, tail, viewport, wx, wy, lift(this, p, now), iconOf(farm.events.batchToken)) {
                        farm.slabTab = farm.nearestSlabTab(p); callbacks.openEvents?.invoke()
                    }
                p.def.id == "event_workshop" && farm.events.batchRunning(now) ->
                    drawTimer(this, batch, viewport, wx, wy, 30f,
                        (now - farm.events.batchFrom).toFloat() / (farm.events.batchDone - farm.events.batchFrom).coerceAtLeast(1L),
                        farm.events.batchDone - now)
            }
        }
        // Game booth badge, skipped while the booth itself is being moved.
        val booth = if (farm.harvest.open() && moving?.type != "game_booth") farm.find("game_booth") else null

        // The badge needs both an open booth that is not being moved and the harvest badge flag.
        val serverBubble = booth != null && farm.harvest.badge(now)
        // New day for the badge: the local day changed or a fresh refill arrived.
        val day = maxOf(farm.harvest.refilledAt, Market.localDay(now))
        // A new key resets the visible time, so the badge can show again in full.
        if (day != badgeKey) { badgeKey = day; badgeShown = 0f }
        // The badge timer only advances while the badge is shown.
        if (serverBubble) badgeShown += Gdx.graphics.deltaTime.coerceAtMost(0.1f)
        val bubbleIcon = assets.m3Icon
        // The badge shows for at most BADGE_SECONDS seconds of visible time per key, then stays hidden until
        // the key changes.
        if (serverBubble && booth != null && bubbleIcon != null && badgeShown < BADGE_SECONDS) {
            // Fade in, hold, fade out.
            val a = minOf(1f, minOf(badgeShown / 0.4f, (BADGE_SECONDS - badgeShown) / 1f))
            val anchor = stagePos(this, viewport, booth.x + booth.def.w / 2f, booth.y + booth.def.d / 2f,
                assets.top(spriteFor(booth, now)) - 4f)
            // Alpha ramps up over the first 0.4 s and down over the last second, e.g. 0.5 at 0.2
            // s. The size grows with it, from 78.2 at alpha 0 to 92 at alpha 1.
            val s = 92f * (0.85f + 0.15f * a)
            val bob = MathUtils.sin(time * 2.6f) * 5f
            batch.setColor(1f, 1f, 1f, a)
            batch.draw(bubbleIcon, anchor.x - s / 2f, anchor.y + bob, s, s)
            batch.color = Color.WHITE
            // Projects to window pixels and flips y to a top origin offset by screenY. The hit
            // radius is 55 percent of the drawn size converted to pixels.
            val t = viewport.project(Vector2(anchor.x, anchor.y + bob + s / 2f))
            hits.add(Hit(t.x, viewport.screenHeight - t.y + viewport.screenY, s * viewport.screenWidth / viewport.worldWidth * 0.55f,
                { farm.slabTab = farm.nearestSlabTab(booth); callbacks.openHarvest?.invoke() }))
        }
        // Plot expansion timer.
        if (farm.expandingPlot >= 0) {
            val pp = WorldMap.plots[farm.expandingPlot]
            // Progress is one minus the remaining milliseconds over the plot's expansion time.
            drawTimer(this, batch, viewport, pp.sx + 0.5f, pp.sy + 0.5f, 60f,
                1f - (farm.expandEnd - now) / (pp.minutes * 60_000f), farm.expandEnd - now)
        }
        // Gift bubble.
        farm.bubble?.let { b ->
            drawBubble(this, batch, tail, viewport, b.x, b.y, 150f + MathUtils.sin(time * 1.5f) * 10f, "ui_gift_box") {
                callbacks.visitDone?.invoke(); view?.bubble = null
            }
        }
        // Islands: buy signs, dig marks, caches and observatory gifts.
        val mapSize = WorldMap.size
        for (isle in farm.isles) {
            // Islands with no matching map area are skipped.
            val ring = WorldMap.areas.firstOrNull { it.index == isle.index } ?: continue
            if (!isle.owned) {
                val cx = (ring.x0 + ring.x1) / 2f
                val cy = (ring.y0 + ring.y1) / 2f
                val pos = stagePos(this, viewport, cx, cy, 260f)
                // Hidden islands stay unnamed until reached.
                val title = if (isle.isHidden && !isle.reached()) "?" else I18n.get("island.${isle.id}")
                val sub = if (isle.reached()) I18n.get("island.buy")
                    else I18n.f("island.level", isle.def.level)
                // The sign is as wide as the wider of the title and the subtitle plus its 32-pixel
                // icon and gap, plus 48 padding. Example: title 100 and subtitle 80 give max(100,
                // 120) + 48 = 168.
                val bw = maxOf(Ui.width(assets.fontBody, title),
                               Ui.width(assets.fontBodySmall, sub) + 40f) + 48f
                // The bob phase is offset by island index, so signs move out of step.
                val by = pos.y + MathUtils.sin(time * 1.4f + isle.index) * 5f
                drawFit(bubble, batch, pos.x - bw / 2f, by, bw, 96f)
                assets.fontBody.color = DARK
                assets.fontBody.draw(batch, title, pos.x - Ui.width(assets.fontBody, title) / 2f, by + 96f - 18f)
                assets.fontBody.color = Color.WHITE
                val ic = assets.region(if (isle.reached()) "icon_coin" else "ui_lock")
                val tw = Ui.width(assets.fontBodySmall, sub)
                batch.draw(ic, pos.x - (tw + 40f) / 2f, by + 14f, 32f, 32f)
                assets.fontBodySmall.setColor(0.42f, 0.3f, 0.2f, 1f)
                assets.fontBodySmall.draw(batch, sub, pos.x - (tw + 40f) / 2f + 40f, by + 30f + 10f)
                assets.fontBodySmall.color = Color.WHITE
                val t = viewport.project(Vector2(pos.x, by + 96f / 2f))
                // The tap radius is half the sign width converted to screen pixels.
                hits.add(Hit(t.x, viewport.screenHeight - t.y + viewport.screenY, bw * 0.5f * viewport.screenWidth / viewport.worldWidth,
                    { callbacks.visitDone?.invoke(); view?.openedIsle = isle.index }))
                // An unowned island shows only its sign.
                continue
            }
            if (isle.isHidden) {
                // Dig marks on the hidden island.
                for (d in isle.openMarks(now)) {
                    // A mark packs a tile as x * mapSize + y. Example: with mapSize 100, a mark of
                    // 1234 gives x 12 and y 34.
                    val x = d / mapSize; val y = d % mapSize
                    drawBubble(this, batch, tail, viewport, x + 0.5f, y + 0.5f, 60f, "icon_shovel") {
                        callbacks.digIsle?.invoke(isle, d)
                    }
                }
                for (cache in isle.caches) {
                    // Caches with no tile are skipped.
                    val d = isle.cacheTile(cache) ?: continue
                    val x = d / mapSize; val y = d % mapSize
                    drawBubble(this, batch, tail, viewport, x + 0.5f, y + 0.5f, 90f, "icon_amber") {
                        callbacks.digIsle?.invoke(isle, cache)
                    }
                }
            }
            // Gift waiting at the observatory.
            if (isle.giftReady(now)) {
                // The observatory gift bubble appears only while that building exists.
                farm.find("aurora_observatory")?.let { obs ->
                    drawBubble(this, batch, tail, viewport, obs.x + obs.def.w / 2f, obs.y + obs.def.d / 2f,
                        assets.top(spriteFor(obs, now)) - 30f, "ui_star") {
                        callbacks.openedIsle = isle.index
                    }
                }
            }
        }
        // Pet gifts.
        for (pet in farm.pets.pets) {
            if (farm.pets.hasGift(pet, now)) {
                drawBubble(this, batch, tail, viewport, pet.x, pet.y, 54f, "ui_gift_box") {
                    Kit.pet = pet; callbacks.openPetGift?.invoke(pet)
                }
            }
        }
        // Fishing spot while casts remain.
        if (farm.pets.fishingOpen() && farm.pets.casts > 0) {
            // The spot holds a tile pair; the bubble is centred on that tile.
            farm.pets.spot?.let { (sx, sy) ->
                drawBubble(this, batch, tail, viewport, sx + 0.5f, sy + 0.5f, 40f, "ui_rod") {
                    callbacks.openPets?.invoke()
                }
            }
        }
        // Ends the batch begun near the top of the method.
        batch.end()
    }

    /**
     * Written only by renderOverlay and read by whatever handles taps.
     */
    private val hits = arrayListOf<Hit>()
    fun resize(w: Int, h: Int) {
        // Keeps the player's zoom as a ratio, so it survives a change in screen height.
        val zoom = if (baseZoom > 0f) cam.zoom / baseZoom else 1f
        val px = cam.position.x; val py = cam.position.y
        cam.setToOrtho(false, w.toFloat(), h.toFloat())
        // The old position is restored unless both coordinates were 0.
        if (px != 0f || py != 0f) cam.position.set(px, py, 0f)
        // Example: a height of 760 gives baseZoom 1, and 1520 gives 0.5, so 760 world units always
        // span the screen.
        baseZoom = 760f / h.toFloat()
        cam.zoom = baseZoom * zoom
    }

    fun sceneSprite(s: Scenery): String {
        // The falls temple shows its ruin until the island's temple is restored.
        if (s.id == "falls_temple" && farm.isleAt(s.isle)?.templeRestored() != true) {
            return s.id + "_ruin"
        }
        return s.id
    }

    fun screen(x: Float, y: Float, lift: Float, out: Vector2): Vector2 {
        // Converts the tile position to isometric world coordinates raised by lift, then to window
        // pixels. The result is written into out with y flipped to count from the top.
        tmp.set(Iso.sx(x, y), Iso.sy(x, y) + lift, 0f)
        cam.project(tmp)
        return out.set(tmp.x, cam.viewportHeight - tmp.y)
    }

    /** A balloon lifts off from the balloon port. */
    fun sendBalloon() {
        // Nothing happens when there is no balloon port; otherwise the flight starts 1.5 tiles
        // into its footprint.
        farm.find("balloon_port")?.let { p ->
            flights.add(floatArrayOf(p.x + 1.5f, p.y + 1.5f, 0f))
        }
    }

    fun setAmbient(v: Ambient) {
        ambient = v
        // Stores the ambient and passes it to wire right away.
        wire(v)
    }
}
