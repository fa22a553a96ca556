/*
 * Loads a skinned 2D puppet from a little-endian binary tagged PUP2 and draws it posed through a
 * libGDX Batch. The constructor parses facings, each with textured quad meshes whose vertices
 * carry four bone weights, and named clips holding per-frame 2×3 affine matrices per bone as half
 * floats. draw and posed pick a facing that has the clip, interpolate that clip's matrices into
 * the shared maps array with bonesAt, then skin each layer's vertices from it. bonesAt must run
 * before skin for the pose to apply, so one Puppet cannot pose two clips at once. Coarser meshes
 * are built lazily per facing for the global detail step, and puppets are cached by name.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Puppet(bytes: ByteArray) {

    /**
     * Shared by every puppet: the drawing grid step and the cache of loaded rigs.
     */
    companion object {
        const val NEAR = 3
        const val FAR = 5

        var forced: Int = 0
        var detail: Int = NEAR               // grid step of the meshes drawn (1 or less = full detail)

        /**
         * Reads a string stored as one unsigned length byte then that many UTF-8 bytes, so at most
         * 255 bytes.
         */
        private fun str(buffer: ByteBuffer): String {
            val n = buffer.get().toInt() and 0xff
            return ByteArray(n).also { buffer.get(it) }.toString(Charsets.UTF_8)
        }

        /** float16 to float */
        fun half(h: Short): Float {
            // Splits an IEEE half into 1 sign bit, 5 exponent bits biased by 15 and 10 fraction
            // bits; e.g. 0xC000 has sign 1, exponent 16 and fraction 0, giving -2f.
            val sign = if (h.toInt() and 0x8000 != 0) -1f else 1f
            val exp = (h.toInt() ushr 10) and 0x1F
            val frac = h.toInt() and 0x3FF
            return when (exp) {
                0 -> sign * (1f / (1 shl 14)) * (frac / 1024f)            // subnormal
                0x1F -> if (frac == 0) sign * Float.POSITIVE_INFINITY else Float.NaN
                else -> sign * (1f + frac / 1024f) * Math.scalb(1f, exp - 15)
            }
        }

        /**
         * Misses are cached as null too, so a name with no rig file, or no Gdx.files, is looked up
         * only once.
         */
        private val loaded = HashMap<String, Puppet?>()

        fun of(name: String): Puppet? = loaded.getOrPut(name) {
            val f = Gdx.files?.internal("rigs/$name.pup")
            if (f != null && f.exists()) Puppet(f.readBytes()) else null
        }
    }

    class Clip(val fps: Float, val frames: Int, val data: FloatArray) { // [frame][bone][a b c d e f], row-major
        /**
         * e.g. 24 frames at 12 fps last 2 seconds.
         */
        val seconds get() = frames / fps
    }

    /**
     * pos and uv hold an x,y pair per vertex, weight holds four per vertex matching bone, and
     * quads holds four vertex indices per quad, read as unsigned shorts.
     */
    class Layer(
        val region: String, val pos: FloatArray, val uv: FloatArray,
        /** four bone indices per vertex */
        val bone: ByteArray, val weight: FloatArray, val quads: ShortArray,
    ) {
        val verts get() = pos.size / 2

        /** A coarser copy of this layer: every `step`th cell of the rest-position grid becomes one quad,
         *  whose corners take their bones and weights from the original vertex at (or nearest to) that
         *  grid point. Returns this layer when it can't be coarsened. */
        fun coarse(step: Int): Layer {
            if (step <= 1 || quads.size < 4) return this
            // Takes corners 0→1 as one cell along x and 0→3 as one cell along y.
            val dx = pos[quads[1] * 2] - pos[quads[0] * 2]  // one grid cell in rest space, along ix
            val dy = pos[quads[3] * 2 + 1] - pos[quads[0] * 2 + 1] // ...and along iy
            if (dx == 0f || dy == 0f) return this
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
            for (i in 0 until verts) { minX = minOf(minX, pos[i * 2]); minY = minOf(minY, pos[i * 2 + 1]) }
            // Grid coordinates counted in cells from the lowest x and y, e.g. minX = -8 and dx = 2
            // put a vertex at x = -2 on ix 3.
            fun ix(i: Int) = Math.round((pos[i * 2] - minX) / dx)
            fun iy(i: Int) = Math.round((pos[i * 2 + 1] - minY) / dy)
            // original vertex on each grid point, and the grid's extent
            val indexOf = HashMap<Int, Int>()
            var maxX = 0; var maxY = 0
            for (i in 0 until verts) {
                // Packs (ix, iy) into one key; if two vertices share a grid point, the later index
                // wins.
                indexOf[ix(i) * 65536 + iy(i)] = i
                maxX = maxOf(maxX, ix(i)); maxY = maxOf(maxY, iy(i))
            }
            // least-squares fit of u against x and of v against y, so new corners get their uv from rest position
            var su = 0.0; var sbu = 0.0; var su2 = 0.0; var suu = 0.0; var subu = 0.0; var sbu2 = 0.0
            var syy = 0.0; var sw = 0.0
            for (i in 0 until verts) {
                val x = pos[i * 2].toDouble(); val y = pos[i * 2 + 1].toDouble()
                val u = uv[i * 2].toDouble(); val w = uv[i * 2 + 1].toDouble()
                // su, suu, sbu, su2 are Σx, Σx², Σu, Σxu; subu, syy, sw, sbu2 are Σy, Σy², Σv,
                // Σyv.
                su += x; suu += x * x; sbu += u; su2 += u * x; subu += y; syy += y * y; sw += w; sbu2 += w * y
            }
            val n = verts.toDouble()
            // Least-squares slope and intercept; e.g. points (x 0, u 0) and (x 10, u 1) give du
            // 0.1 and bu 0.
            val du = (su2 * n - su * sbu) / (suu * n - su * su)
            val bu = (sbu - su * du) / n
            val dv = (sbu2 * n - subu * sw) / (syy * n - subu * subu)
            val bv = (sw - subu * dv) / n

            // Coarse cells holding the first corner of some original quad, e.g. with step 3 a
            // corner at (7,4) marks cell (2,1); cells with no quad stay empty, so holes survive at
            // coarse resolution.
            val keep = LinkedHashSet<Int>()
            var m = 0
            while (m < quads.size / 4) {
                val i = quads[m * 4].toInt() and 0xffff
                keep += (ix(i) / step) * 65536 + (iy(i) / step)
                m++
            }
            val outPos = ArrayList<Float>(); val outUv = ArrayList<Float>()
            val outBone = ArrayList<Byte>(); val outWeight = ArrayList<Float>()
            val cornerOf = HashMap<Int, Int>()
            // Returns the output index of the corner at a grid point, clamped to the grid and
            // created once, so neighbouring quads share vertices.
            fun corner(jx: Int, jy: Int): Int {
                val cx = jx.coerceIn(0, maxX); val cy = jy.coerceIn(0, maxY)
                val ck = cx * 65536 + cy
                cornerOf[ck]?.let { return it }
                // no original vertex on this grid point: take one from a growing square around it
                var i = indexOf[ck] ?: -1
                if (i < 0) {
                    var r = 1
                    // Radius grows to 2·step+2, e.g. 8 cells for step 3; the first hit in
                    // ox-then-oy order is used.
                    while (i < 0 && r <= step * 2 + 2) {
                        for (ox in -r..r) for (oy in -r..r) {
                            if (i < 0) indexOf[cy + oy + (cx + ox) * 65536]?.let { i = it }
                        }
                        r++
                    }
                }
                // Position comes from the grid and uv from the fitted lines; only bones and
                // weights come from the found vertex, and without one the corner is bound wholly
                // to bone 0.
                val px = cx * dx + minX; val py = cy * dy + minY
                outPos += px; outPos += py
                outUv += (px * du + bu).toFloat(); outUv += (py * dv + bv).toFloat()
                for (b in 0 until 4) {
                    outBone += if (i >= 0) bone[i * 4 + b] else 0.toByte()
                    outWeight += if (i >= 0) weight[i * 4 + b] else if (b == 0) 1f else 0f
                }
                cornerOf[ck] = outPos.size / 2 - 1
                return cornerOf[ck]!!
            }
            val outQuads = ShortArray(keep.size * 4)
            var q = 0
            for (ck in keep) {
                // e.g. cell (2,1) with step 3 spans grid points (6,3) to (9,6).
                val jx = ck / 65536 * step; val jy = ck % 65536 * step
                val a = corner(jx, jy); val bv2 = corner(jx + step, jy)
                val c = corner(jx + step, jy + step); val d = corner(jx, jy + step)
                // a quad whose corners collapse pairwise has no area
                if (a == bv2 && c == d) continue
                if (bv2 == c && d == a) continue
                outQuads[q + 0] = a.toShort(); outQuads[q + 1] = bv2.toShort()
                outQuads[q + 2] = c.toShort(); outQuads[q + 3] = d.toShort()
                q += 4
            }
            // copyOf drops the slots left by skipped quads.
            return Layer(region, outPos.toFloatArray(), outUv.toFloatArray(), outBone.toByteArray(), outWeight.toFloatArray(), outQuads.copyOf(q))
        }
    }

    class Facing(val layers: List<Layer>, val clips: Map<String, Clip>) {
        /**
         * Coarsened lists per step, built on first request and then kept.
         */
        private val lods = HashMap<Int, List<Layer>>()
        fun layersAt(step: Int): List<Layer> =
            if (step <= 1) layers else lods.getOrPut(step) {
                layers.map { it.coarse(step) }
            }
    }

    /**
     * Divides the displayed height in draw to give screen pixels per rig unit.
     */
    val ppu: Float
    val bones: Int
    val facings: Map<Char, Facing>
    /**
     * Current pose, six terms per bone: written by bonesAt, read by skin.
     */
    private val maps: FloatArray // matrixes
    // scratch, so skinning a sprite every frame doesn't allocate
    private var xy = FloatArray(0)
    /**
     * Five floats per vertex (x, y, packed colour, u, v), 20 per quad, the layout Batch takes for
     * vertex-array draws.
     */
    private var quadBuf = FloatArray(0)

    init {
        // Header is a 4-byte tag, float ppu, unsigned byte bone count and unsigned byte facing
        // count, followed by each facing's layers then its clips.
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val tag = ByteArray(4); b.get(tag)
        val s = tag.toString(Charsets.UTF_8)
        require(s == "PUP2") { "not a puppet: $s" }
        ppu = b.float
        bones = b.get().toInt() and 0xff
        val nFacings = b.get().toInt() and 0xff
        val fs = HashMap<Char, Facing>()
        repeat(nFacings) {
            val f = b.get().toInt().toChar()
            val layers = ArrayList<Layer>()
            repeat(b.get().toInt() and 0xff) {
                val region = str(b)
                val n = b.short.toInt() and 0xffff
                val pos = FloatArray(n * 2); val uv = FloatArray(n * 2)
                val bone = ByteArray(n * 4); val wt = FloatArray(n * 4)
                for (v in 0 until n) {
                    // Signed 16-bit values at 1/32 resolution span about ±1024 units.
                    pos[v * 2] = b.short / 32f; pos[v * 2 + 1] = b.short / 32f    // pos (1/32 res)
                    uv[v * 2] = (b.short.toInt() and 0xffff) / 65535f             // uv  (1/65535 res)
                    uv[v * 2 + 1] = (b.short.toInt() and 0xffff) / 65535f
                    val at = v * 4
                    b.get(bone, at, 4)                                            // 4 bone indices
                    var sum = 0f; for (t in 0 until 4) { wt[at + t] = (b.get().toInt() and 0xff) / 255f; sum += wt[at + t] }
                    // e.g. weight bytes 100 and 100 become 0.5 and 0.5; all-zero weights stay zero
                    // and skin leaves that vertex at rest.
                    if (sum > 0) for (t in 0 until 4) wt[at + t] /= sum
                }
                val q = ShortArray((b.short.toInt() and 0xffff) * 4)
                for (i in q.indices) q[i] = b.short
                layers += Layer(region, pos, uv, bone, wt, q)
            }
            val clips = HashMap<String, Clip>()
            repeat(b.get().toInt() and 0xff) {
                val name = str(b)
                val fps = b.float
                val frames = b.short.toInt() and 0xffff
                // Six halves per bone per frame, giving the bones·6 stride bonesAt reads.
                val n = frames * bones * 6
                val data = FloatArray(n) { half(b.short) }
                clips[name] = Clip(fps, frames, data)
            }
            fs[f] = Facing(layers, clips)
        }
        facings = fs
        maps = FloatArray(bones * 6)
    }

    /** matrixes for the clip at `time` (fraction of the loop, wraps) → maps */
    private fun bonesAt(clip: Clip, time: Float) {
        // Wraps time into [0, 1) and scales to frames, e.g. 8 frames at time 1.3 give t = 2.4,
        // blending frame 2 toward 3 by 0.4; time -0.25 lands on frame 6.
        val t = ((time % 1f) + 1f) % 1f * clip.frames
        // j wraps, so the last frame blends back into frame 0.
        val i = t.toInt().coerceIn(0, clip.frames - 1); val j = (i + 1) % clip.frames
        val f = t - i
        val stride = bones * 6
        val a = i * stride; val c = j * stride
        for (k in maps.indices) maps[k] = clip.data[a + k] * (1 - f) + clip.data[c + k] * f
    }

    /** Prefer the asked-for facing, else any facing that has the clip. */
    private fun facingFor(f: Char, clip: String) = facings[f]?.takeIf { clip in it.clips } ?: facings.values.find { clip in it.clips }

    /**
     * Weighted sum of each bone's affine transform per vertex, skipping non-positive weights;
     * since loading normalises weights, this is a weighted average. out needs at least verts·2
     * floats.
     */
    private fun skin(layer: Layer, out: FloatArray) {
        for (v in 0 until layer.verts) {
            val x = layer.pos[v * 2]; val y = layer.pos[v * 2 + 1]
            var xx = 0f; var yy = 0f; var sum = 0f
            for (t in 0 until 4) {
                val w = layer.weight[v * 4 + t]
                if (w <= 0f) continue
                val b = (layer.bone[v * 4 + t].toInt() and 0xff) * 6   // bone index
                val tx = maps[b] * x + maps[b + 1] * y + maps[b + 4]   // pose
                val ty = maps[b + 2] * x + maps[b + 3] * y + maps[b + 5] // pose
                xx += tx * w; yy += ty * w; sum += w
            }
            // unweighted vertices stay at their rest position
            if (!(sum <= 0f)) { out[v * 2] = xx; out[v * 2 + 1] = yy } else { out[v * 2] = x; out[v * 2 + 1] = y }
        }
    }

    /**
     * Draw the posed puppet at (cx, cy), optionally with its shadow.
     */
    fun draw(b: Batch, region: (String) -> Any, cx: Float, cy: Float, h: Float, flip: Boolean, alpha: Float, facing: Char, clip: String, time: Float, shadow: Boolean = true) {
        // Draws nothing when no facing has the clip; otherwise the chosen facing holds it, so
        // getValue finds it.
        val face = facingFor(facing, clip) ?: return
        val c = face.clips.getValue(clip)
        bonesAt(c, time)
        // e.g. h = 1.5 and ppu = 32 give s = 4.5.
        val s = 96f * h / ppu   // displayed height → pixels per unit
        if (shadow) {
            // region must return a TextureRegion for rig_shadow and for every layer region, or the
            // cast throws.
            val sh = region("rig_shadow") as TextureRegion
            val shw = sh.regionWidth * s; val shh = sh.regionHeight * s
            // Shadow is centred on (cx, cy) at the same scale and faded by alpha; the batch colour
            // is reset afterwards.
            b.setColor(1f, 1f, 1f, alpha); b.draw(sh, cx - shw / 2, cy - shh / 2, shw, shh); b.setColor(Color.WHITE)
        }
        val tint = Color.toFloatBits(1f, 1f, 1f, alpha)
        // Negating only the x scale mirrors the mesh about cx.
        val sx = if (flip) -s else s
        for (layer in face.layersAt(detail)) {
            val r = (region(layer.region) as TextureRegion)
            if (xy.size < layer.verts * 2) xy = FloatArray(layer.verts * 2)
            skin(layer, xy)
            val quads = layer.quads.size / 4
            if (quadBuf.size < quads * 20) quadBuf = FloatArray(quads * 20)
            // Layer uv in 0..1 maps into the region's part of its texture.
            val u0 = r.u; val du = r.u2 - r.u; val v0 = r.v; val dv = r.v2 - r.v
            var o = 0
            for (q in 0 until quads) for (v in 0 until 4) {
                val vi = layer.quads[q * 4 + v].toInt() and 0xffff
                // Vertices are copied per quad, so one shared by several quads is written once for
                // each.
                quadBuf[o++] = cx + xy[vi * 2] * sx; quadBuf[o++] = cy + xy[vi * 2 + 1] * s
                quadBuf[o++] = tint
                quadBuf[o++] = u0 + layer.uv[vi * 2] * du; quadBuf[o++] = v0 + layer.uv[vi * 2 + 1] * dv
            }
            // One call per layer, so layers are drawn in file order.
            b.draw(r.texture, quadBuf, 0, o)
        }
    }

    /**
     * Checking this first keeps seconds from throwing.
     */
    fun has(clip: String) = facings.values.any { clip in it.clips }
    /** Skinned vertex positions of every layer at `time`, in the puppet's own units (never flipped). */
    fun posed(facing: Char, clip: String, time: Float): List<FloatArray>? {
        // Unlike draw, skins the full-detail layers into fresh arrays, whatever detail is set to.
        val face = facingFor(facing, clip) ?: return null
        bonesAt(face.clips.getValue(clip), time)
        return face.layers.map { layer -> FloatArray(layer.verts * 2).also { skin(layer, it) } }
    }
    /**
     * firstNotNullOf throws NoSuchElementException when no facing has the clip; otherwise the
     * first facing in map order that has it gives the length.
     */
    fun seconds(clip: String) = facings.values.firstNotNullOf { it.clips[clip] }.seconds
}
