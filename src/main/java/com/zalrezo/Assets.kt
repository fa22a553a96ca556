package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.Texture.TextureWrap
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import java.util.BitSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The game's art and fonts: the texture atlas `<atlasDir>/game.atlas`, libGDX's own default font
 * at the sizes the screens use, and the ground textures. `<atlasDir>/sprites.json` gives the world
 * sprites, by region name: `anchor` [x, y, k] (the ground point in region pixels from the top-left,
 * and the draw scale), `fx` [[kind, dx, dy, arg, arg2], ...] (effects, offsets from the anchor)
 * and `life` [[kind, dx, dy], ...] (townsfolk spots, in tiles from the footprint's centre).
 */
class Assets(val scale: Float) : Disposable {
	lateinit var font: BitmapFont; lateinit var fontBig: BitmapFont; lateinit var fontSmall: BitmapFont
	lateinit var fontTitle: BitmapFont; lateinit var fontBody: BitmapFont
	lateinit var fontBodySmall: BitmapFont; lateinit var fontBodyBig: BitmapFont

	private lateinit var data: TextureAtlas.TextureAtlasData
	private lateinit var atlas: TextureAtlas
	private val regions = HashMap<String, TextureAtlas.AtlasRegion>()
	private val dynamic = HashMap<String, TextureRegion>()
	private val patches = HashMap<String, NinePatch>()
	private val sprites = HashMap<String, Spr>()
	private val meta = HashMap<String, JsonValue>()
	private val missing = HashSet<String>()
	/** Alpha maps of the world sprites, filled on the loader thread; null until then. */
	@Volatile private var alpha: Map<String, BitSet>? = null

	lateinit var grass: Texture; lateinit var sand: Texture; lateinit var water: Texture
	lateinit var snow: Texture; lateinit var clouds: Texture
	/** Per map cell: r land, g sand, b shallow water. */
	lateinit var mask: Texture
	/** Per map cell: r snow, g jungle, b cold sea. */
	lateinit var biome: Texture
	/** The frame drawn round a pass holder's face, when the game has one. */
	var passFrame: Texture? = null
	/** The match-3 badge over the booth. */
	val m3Icon: TextureRegion? get() = if (has("ui_m3")) region("ui_m3") else null

	/** Parts still to load, one per [loadOne]. */
	private val pending = ArrayDeque(listOf<() -> Boolean>({ loadTextures(this) }, { loadSounds(this) }))

	init {
		reloadFonts()
		loadOne()
	}

	/** Loads the next part not yet loaded; false when all are in. */
	fun loadOne(): Boolean = pending.removeFirstOrNull()?.invoke() ?: false

	/** The sound part; true once it is in. */
	fun loadSoundsPart(): Boolean = loadSounds(this)

	/** The townsfolk and animal roles: their sprites ship in the atlas and Puppet reads rigs/ on use. */
	fun loadRolesPart(): Boolean = true

	/** Builds the fonts again, e.g. for a new language; the old ones are freed. */
	fun reloadFonts() {
		if (this::font.isInitialized) fonts().forEach { it.dispose() }
		font = newFont(24f); fontBig = newFont(30f); fontSmall = newFont(19f); fontTitle = newFont(36f)
		fontBody = newFont(22f); fontBodySmall = newFont(18f); fontBodyBig = newFont(28f)
	}

	private fun fonts() = listOf(font, fontBig, fontSmall, fontTitle, fontBody, fontBodySmall, fontBodyBig)

	/** libGDX's default font (15 px) scaled to [size]. */
	private fun newFont(size: Float): BitmapFont = BitmapFont().apply {
		data.setScale(size / 15f)
		setUseIntegerPositions(false)
		regions.forEach { it.texture.setFilter(TextureFilter.Linear, TextureFilter.Linear) }
	}

	/** After a pause: the map textures are built from pixmaps, which a lost GL context drops. */
	fun wake() {
		mask.dispose(); biome.dispose()
		mapTextures()
	}

	fun has(name: String): Boolean = name in dynamic || name in regions

	/** The region [name]; an unknown name gives the plain pixel, reported once. */
	fun region(name: String): TextureRegion = dynamic[name] ?: regions[name] ?: run {
		if (missing.add(name)) Gdx.app?.error("assets", "no region $name")
		regions.getValue("vehicle_px")
	}

	fun icon(itemId: String): TextureRegion = region("icon_$itemId")

	fun patch(name: String): NinePatch = patches.getOrPut(name) { atlas.createPatch(name) ?: NinePatch(region(name)) }

	/** Adds or, with null, removes a region drawn from a texture made at run time. */
	fun putDynamic(name: String, tex: Texture?) {
		(dynamic.remove(name)?.texture)?.dispose()
		if (tex != null) dynamic[name] = TextureRegion(tex)
	}

	/** [text] with the signs and spaces [font] lacks replaced (Glyphs). */
	fun drawable(font: BitmapFont, text: String): String = Glyphs.fit(text) { font.data.getGlyph(it) != null }

	/** The font for building signs. */
	fun signFont(text: String): BitmapFont = fontTitle

	/** The sprite [name] with its anchor; without one it stands on its bottom centre. */
	fun spr(name: String): Spr = sprites.getOrPut(name) {
		val r = region(name)
		val a = meta[name]?.get("anchor")?.asFloatArray()
		if (a != null) Spr(r, a[0], a[1], a.getOrElse(2) { 1f }) else Spr(r, r.regionWidth / 2f, r.regionHeight.toFloat())
	}

	/** Height of the sprite above its anchor. */
	fun top(sprite: String): Float = spr(sprite).top

	/** The effects of a sprite, offsets from its anchor. */
	fun fx(key: String): List<Fx> = spots(key, "fx")

	/** The townsfolk spots (door, shop, ...) of a building sprite. */
	fun life(sprite: String): List<Fx> = spots(sprite, "life")

	private fun spots(key: String, kind: String): List<Fx> =
		meta[key]?.get(kind)?.map { Fx(it.getString(0), it.getFloat(1), it.getFloat(2), if (it.size > 3) it.getFloat(3) else 0f, if (it.size > 4) it.getFloat(4) else 0f) } ?: emptyList()

	/**
	 * Whether the sprite [key] is opaque at ([dx], [dy]) from its anchor (y up), mirrored when
	 * [flip]; null while there is no alpha map for it.
	 */
	fun solidAt(key: String, dx: Float, dy: Float, flip: Boolean): Boolean? {
		val bits = alpha?.get(key) ?: return null
		val s = spr(key)
		val u = (s.ax + if (flip) -dx else dx) / s.k
		val v = (s.ay - dy) / s.k
		val w = s.region.regionWidth; val h = s.region.regionHeight
		if (u < 0f || v < 0f || u >= w || v >= h) return false
		return bits[v.toInt() * w + u.toInt()]
	}

	private fun texture(path: String, wrap: Boolean = true): Texture = Texture(Gdx.files.internal(path)).apply {
		setFilter(TextureFilter.Linear, TextureFilter.Linear)
		if (wrap) setWrap(TextureWrap.Repeat, TextureWrap.Repeat)
	}

	/** The mask and biome textures, one texel a map cell, from WorldMap. */
	private fun mapTextures() {
		val n = WorldMap.size
		val m = Pixmap(n, n, Pixmap.Format.RGBA8888); val b = Pixmap(n, n, Pixmap.Format.RGBA8888)
		for (x in 0 until n) for (y in 0 until n) {
			val t = WorldMap.terrainAt(x, y)
			// Shallow water: 1 next to land, 0.5 two cells off.
			val near = (1..2).firstOrNull { r -> (-r..r).any { i -> (-r..r).any { j -> WorldMap.isLand(x + i, y + j) } } }
			val shallow = if (t != 0 || near == null) 0 else 255 / near
			m.drawPixel(x, y, ((if (t != 0) 255 else 0) shl 24) or ((if (t == 1) 255 else 0) shl 16) or (shallow shl 8) or 255)
			val area = WorldMap.areas.firstOrNull { x in it.x0 until it.x1 && y in it.y0 until it.y1 }?.id
			val snowy = area == Isle.AURORA && t != 0; val jungle = area == Isle.HIDDEN && t != 0
			val cold = area == Isle.AURORA && t == 0
			b.drawPixel(x, y, ((if (snowy) 255 else 0) shl 24) or ((if (jungle) 255 else 0) shl 16) or ((if (cold) 255 else 0) shl 8) or 255)
		}
		mask = Texture(m).apply { setFilter(TextureFilter.Linear, TextureFilter.Linear) }
		biome = Texture(b).apply { setFilter(TextureFilter.Linear, TextureFilter.Linear) }
		m.dispose(); b.dispose()
	}

	override fun dispose() {
		if (this::atlas.isInitialized) atlas.dispose()
		fonts().forEach { it.dispose() }
		dynamic.values.forEach { it.texture.dispose() }
		listOf(grass, sand, water, snow, clouds, mask, biome).forEach { it.dispose() }
		passFrame?.dispose()
	}

	companion object {
		/** The atlas folder: "atlas", or "atlas#tcf_astc" for the ASTC-compressed copy. */
		var atlasDir = "atlas"

		/** One background thread reads the atlas pages for the alpha maps. */
		private val loader: ExecutorService by lazy { newLoader() }

		@JvmStatic fun newLoader(): ExecutorService = Executors.newSingleThreadExecutor { newLoaderThread(it) }

		@JvmStatic fun newLoaderThread(r: Runnable): Thread = Thread(r, "assets").apply { isDaemon = true }

		/** Whether libGDX's default font draws a language's own name. */
		@JvmStatic fun fontCovers(lang: I18n.Lang): Boolean {
			val glyphs = BitmapFont.BitmapFontData(Gdx.files.classpath("com/badlogic/gdx/utils/lsans-15.fnt"), false)
			return lang.own.all { it == ' ' || glyphs.getGlyph(it) != null }
		}

		/** The texture part: the atlas, the ground textures and the pass frame. */
		@JvmStatic fun loadTextures(a: Assets): Boolean {
			val file = Gdx.files.internal("$atlasDir/game.atlas")
			a.data = TextureAtlas.TextureAtlasData(file, file.parent(), false)
			a.atlas = TextureAtlas(a.data)
			for (r in a.atlas.regions) a.regions[r.name] = r
			Gdx.files.internal("$atlasDir/sprites.json").takeIf { it.exists() }?.let { f ->
				for (m in JsonReader().parse(f)) a.meta[m.name] = m
			}
			a.grass = a.texture("gfx/grass.png"); a.sand = a.texture("gfx/sand.png")
			a.water = a.texture("gfx/water.png"); a.snow = a.texture("gfx/snow.png")
			a.clouds = a.texture("gfx/clouds.png")
			a.mapTextures()
			a.passFrame = Gdx.files.internal("gfx/pass_frame.png").takeIf { it.exists() }?.let { a.texture(it.path(), false) }
			val data = a.data; val anchored = a.meta.filterValues { it.has("anchor") }.keys
			loader.execute { a.alpha = alphaMaps(data, anchored) }
			return true
		}

		/** The sound part: Sfx, M3Sfx, Music and Ambience open their files under sfx/ on first use. */
		@JvmStatic fun loadSounds(a: Assets): Boolean = true

		/** One bit a pixel, set where the pixel is mostly opaque, for every anchored region on a page that decodes to a pixmap. */
		private fun alphaMaps(data: TextureAtlas.TextureAtlasData, anchored: Set<String>): Map<String, BitSet> {
			val out = HashMap<String, BitSet>()
			for (page in data.pages) {
				val pix = runCatching { Pixmap(page.textureFile) }.getOrNull() ?: continue
				for (r in data.regions) {
					if (r.page !== page || r.name !in anchored) continue
					val bits = BitSet(r.width * r.height)
					for (v in 0 until r.height) for (u in 0 until r.width)
						if (pix.getPixel(r.left + u, r.top + v) and 0xff >= 128) bits.set(v * r.width + u)
					out[r.name] = bits
				}
				pix.dispose()
			}
			return out
		}
	}
}
