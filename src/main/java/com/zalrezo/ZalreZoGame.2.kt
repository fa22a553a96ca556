/*
 * Starts a game session: bootTown chooses a town (a fresh one, a save file named on the command
 * line, or the store), then applies a long chain of command-line switches that set analytics
 * properties, override sky and events, and grant items, buildings and pets. Once the town is
 * settled it wires the platform callbacks, builds the ambient traffic and the world view, and
 * points the camera. bootUi builds the interface and the dev panel. capturePhoto turns the current
 * frame into PNG bytes and hands them to the platform.
 */
package com.zalrezo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import java.io.ByteArrayOutputStream

class ZalreZoGame : ApplicationAdapter() {
    /**
     * Read straight away by the WorldView constructor in bootTown, so it must be assigned before
     * then; reading an unset lateinit throws.
     */
    lateinit var a: Assets
    /**
     * Set to true only when bootTown has to create a brand-new Farm.
     */
    private var freshTown = false
    /**
     * Keep the town and ambient built at boot, alongside the current farm and ambient.
     */
    private var home: Farm? = null
    private var homeAmbient: Ambient? = null
    private var startupAt = 0L
    lateinit var view: WorldView

    private fun bootTown() {
        val realNow = Clock.now()
        // --fresh wins over --load. A load path that cannot be read or parsed yields null through
        // runCatching, so it leads to a new town rather than the stored save.
        val loaded = when {
            arg("fresh") != null -> null
            arg("load") != null -> runCatching { Save.read(Gdx.files.absolute(arg("load")!!).readString("UTF-8")) }.getOrNull()
            else -> store.load()
        }
        farm = when {
            // The town level is clamped to 10..100 and defaults to EndgameTown.LEVEL. The forced store
            // overwrites whatever save was there.
            endgame && (loaded == null || arg("endgame") == "new") ->
                EndgameTown.build(realNow, level = arg("townlevel")?.toIntOrNull()?.coerceIn(10, 100) ?: EndgameTown.LEVEL)
                    .also { store.store(it, force = true) }
            // No usable save, so a new town starts and the tutorial event is logged.
            loaded == null -> {
                Farm(realNow).apply { newGame(realNow); freshTown = true; Track.ev("tutorial_begin") }
            }
            else -> loaded
        }
        // Runs whenever a save was read, even when the endgame branch replaced it with a built
        // town.
        if (loaded != null) Clock.adopt(loaded)
        if (endgame) WorldView.maxZoom = 6f
        if (store.recovered) Track.ev("save_backup_used")
        Remote.apply()
        farm.rebaseXp()
        Track.prop("level", farm.level); Track.prop("lang", I18n.lang)
        // A missing purchases counter counts as 0, so the player is reported as "no".
        Track.prop("payer", if ((farm.stats["purchases"] ?: 0) > 0) "yes" else "no")
        Track.prop("purchases", Track.band((farm.stats["purchases"] ?: 0), Track.PURCHASE_BANDS))
        // videos backfill: sum whatever ad_* counters the town already has
        if ("videos" !in farm.stats) farm.stats["videos"] = farm.stats.entries.sumOf { if (it.key.startsWith("ad_")) it.value else 0 }
        Track.videos(farm)
        Track.prop("club", if (farm.friends.club.isNotBlank()) "yes" else "no")
        // --level adds exactly the XP gap to the target level: with xp 120 and xpAt(lvl) 500,
        // addXp gets 380. It then clears pending level-ups, grants coins and cash, and marks the
        // tutorial and shop as seen.
        arg("level")?.toIntOrNull()?.let { lvl -> farm.addXp(Content.xpAt(lvl) - farm.xp); farm.pendingLevelUps = 0; farm.coins += 50000; farm.cash += 500; farm.tutorial = 99; farm.shopSeenLevel = lvl }
        // dev: skips the tutorial
        if (arg("notut") != null) farm.tutorial = 99
        // dev: buy isles by id without the coin grind: --isles=<id>,<id>
        arg("isles")?.split(",")?.forEach { id -> farm.isles.find { it.id == id }?.takeIf { !it.owned && it.reached() }?.let { farm.coins += it.def.price; it.buy(realNow) } }
        if (arg("club_server") != null) Club.serverScoring = true
        if (arg("market_players") != null) PlayerMarket.on = true
        if (arg("town_contest") != null) Contest.on = true
        // Both a bare --rank_board (blank value) and --dev alone end up with mode "on".
        if (arg("dev") != null || arg("rank_board") != null) { Rank.mode = arg("rank_board")?.ifBlank { "on" } ?: "on"; Rank.pinned = true }
        arg("showcase")?.toIntOrNull()?.let { Showcase.grow(farm, it, realNow) }
        arg("hour")?.toFloatOrNull()?.let { Sky.hourOverride = it }
        arg("boost")?.let { n -> Boost.entries.firstOrNull { it.name.equals(n, true) }?.let { farm.events.boostOverride = it } }
        arg("festival")?.let { farm.events.festivalOverride = it }
        arg("events")?.let { p -> runCatching { Events.remote = Events.parse(Gdx.files.absolute(p).readString("UTF-8")) } }
        // dev: give the farm named pets without the adoption grind: --pets=<type>,<type>
        arg("pets")?.split(",")?.forEach { type -> if (type.isNotBlank()) farm.pets.pets.add(Pet(type, type).apply { giftAt = realNow - 1 }) }
        if (arg("rain") != null) Sky.rainOverride = true
        if (arg("dry") != null) Sky.dryOverride = true
        arg("season")?.toIntOrNull()?.let { Sky.seasonOverride = it }
        // Tools go in first and the farm is updated before producible() is read, so items that
        // need those tools are included. After that the barn is raised one level at a time until
        // free space is no longer negative.
        if (arg("rich") != null) {
            for (id in Content.barnTools + Content.landTools) farm.add(id, 10)
            farm.update(realNow)
            for (id in farm.producible(realNow)) farm.add(id, 30)
            Content.items.values.filter { it.cat == "metal" && it.id.endsWith("_bar") }.forEach { farm.add(it.id, 10) }
            while (farm.freeSpace() < 0) farm.barnLevel++
        }
        arg("place")?.let { spec ->
            for (part in spec.split(";")) {
                // Spec format is "type@x,y" joined by ';', for example "mill@10,12;well@3,4". A
                // part is skipped unless it has exactly two integers and a known building type.
                val type = part.substringBefore("@")
                val xy = part.substringAfter("@").split(",").mapNotNull { it.trim().toIntOrNull() }
                if (xy.size != 2 || type !in Content.buildings) continue
                val def = Content.building(type)
                // nearest fitting cell, searching squares of growing radius around the requested one
                val (px, py) = (0..10).asSequence()
                    .flatMap { r -> (-r..r).asSequence().flatMap { dx -> (-r..r).asSequence().map { dy -> Pair(xy[0] + dx, xy[1] + dy) } } }
                    .firstOrNull { (fx, fy) -> farm.fits(def, fx, fy) } ?: continue
                val p = farm.place(type, px, py)
                // Orchards at an odd x start their fruit a day (86400000 ms) earlier than those at
                // an even x.
                if (def.orchard != null) farm.startFruit(p, realNow - (px % 2) * 86400_000L)
                Gdx.app.log("place", "$type at $px,$py")
            }
        }
        // Setting both times 1 ms in the past makes every animal count as fed and ready.
        if (arg("ready") != null) for (p in farm.placed) for (a in p.animals) { a.fedAt = realNow - 1; a.readyAt = realNow - 1 }
        home = farm
        farm.tick(realNow)
        Track.sessionStart(farm)
        Host.onDeliver = { id, payload -> deliver(id, payload) }
        Host.onSubs = { subscriptionsNow(it) }
        // A vehicle has art when its first frame `vb_<id>_0` exists and it has both a rig and a traffic path.
        Ambient.hasArt = { id -> a.has("vb_${id}_0") && VehicleRigs.of(id) != null && TrafficPaths.of(id) != null }
        ambient = Ambient(farm).apply { populate() }
        homeAmbient = ambient
        view = WorldView(a, farm, ambient)
        // With --nopuppet, puppetOf returns null for everything.
        if (arg("nopuppet") != null) ambient.life.puppetOf = { null }
        view.resize(Gdx.graphics.width, Gdx.graphics.height)
        view.focus(36f, 34f)
        view.onBubble = { ctl.bubble(it) }
        // Overrides the default focus only when exactly two numbers parse.
        arg("at")?.let { at -> val xy = at.split(",").mapNotNull { it.toFloatOrNull() }; if (xy.size == 2) view.focus(xy[0], xy[1]) }
        // --zoom is a multiplier on baseZoom; clamp() then keeps the camera within bounds.
        arg("zoom")?.toFloatOrNull()?.let { view.cam.zoom = view.baseZoom * it; view.clamp() }
        // dev: focus the first building of a type, optionally forcing its tier: --find=<type>:<tier>
        arg("find")?.let { spec ->
            val type = spec.substringBefore(":")
            // Without a colon the tier is null, and the building's tier is left as it is.
            val tier = spec.substringAfter(":", "").toIntOrNull()
            farm.placed.firstOrNull { it.type == type }?.let { p ->
                tier?.let { p.tier = it }
                // Centres the camera on the building's footprint, halfway along w and d.
                view.focus(p.x + p.def.w / 2f, p.y + p.def.d / 2f)
            }
        }
        arg("pupdetail")?.toIntOrNull()?.let { Puppet.forced = it }
    }

    private fun bootUi() {
        rebuildUi()
        openDevPanel()
        // The reminder toast is skipped while recording or taking a shot.
        if (endgame && arg("record") == null && arg("shot") == null)
            hud.toast("Endgame test town (dev) · --endgame=off for your own town")
    }

    /** Saves the current frame as a PNG through the platform. Reads the back buffer, so the HUD is in it. */
    private fun capturePhoto() {
        val w = Gdx.graphics.backBufferWidth
        val h = Gdx.graphics.backBufferHeight
        val px = Pixmap.createFromFrameBuffer(0, 0, w, h)
        // The frame buffer is upside-down to Pixmap's origin; copy the rows in reverse.
        val flipped = Pixmap(w, h, Pixmap.Format.RGBA8888)
        // Source row y goes to row h-1-y; with h = 4, row 0 lands on row 3.
        for (y in 0 until h) flipped.drawPixmap(px, 0, y, w, 1, 0, h - 1 - y, w, 1)
        val bytes = ByteArrayOutputStream()
        // The buffer starts at 1.5 bytes per pixel. Flip is off because the rows are already
        // reversed by hand.
        val png = PixmapIO.PNG((w * h * 1.5f).toInt())
        png.setFlipY(false)
        png.write(bytes, flipped)
        // All three native objects can be released here because the PNG data already sits in the
        // byte stream.
        png.dispose(); px.dispose(); flipped.dispose()
        // The toast is posted back to the render thread.
        Host.platform.savePhoto(bytes.toByteArray()) { ok -> Gdx.app.postRunnable { hud.toast(I18n.get(if (ok) "photo_saved" else "photo_failed")) } }
    }
}
