/*
 * Draws textured quads through one shared vertex buffer, tagging each vertex with the texture unit
 * it samples so quads with different textures can share a draw call. Every draw overload reduces
 * its inputs to four corners with texture coordinates and funnels into corners, which assigns a
 * unit through unit and appends 24 floats. flush uploads the buffer, binds the collected textures
 * to their units and renders. It runs when the buffer fills, when every unit is taken, when a
 * state change is requested and at end. Calls must sit between begin and end, since corners and
 * end check the drawing flag.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Affine2
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.BufferUtils

/**
 * A [Batch] that lets one flush batch many distinct textures.
 *
 * SpriteBatch only batches consecutive draws using the *same* texture, so a per-sprite
 * texture change breaks the batch and issues its own draw call. WorldBatch avoids this
 * by packing each sprite's texture into an extra per-vertex attribute (which "unit" to
 * sample) and binding up to [MAX_UNITS] textures, so a batch of sprites becomes a
 * single draw call as long as it needs no more textures than there are units.
 */
class WorldBatch(private val maxSprites: Int = 2000) : Batch {

    companion object {
        /** Upper bound on the texture units sampled in one draw call. */
        const val MAX_UNITS = 8

        /** Floats per vertex: position (2), packed color, texture coordinates (2), unit. */
        private const val VERTEX = 6

        /**
         * The alpha is scaled by 255/254 because libGDX's packed float colours cannot hold the top
         * alpha value, so a fully opaque packed colour arrives as 254/255 and would otherwise
         * never reach 1.0.
         */
        private const val VERT = """
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;
attribute float a_unit;
uniform mat4 u_projTrans;
varying vec4 v_color;
varying vec2 v_uv;
varying float v_unit;
void main() {
    v_color = a_color;
    v_color.a = v_color.a * (255.0 / 254.0);
    v_uv = a_texCoord0;
    v_unit = a_unit;
    gl_Position = u_projTrans * a_position;
}
"""

        /**
         * Builds a fragment shader that picks a sampler with an if/else chain on v_unit, cutting
         * at half-way thresholds so float interpolation cannot pick the wrong unit. For units = 3
         * it yields: if v_unit < 0.5 use u_tex0, else if v_unit < 1.5 use u_tex1, else use u_tex2.
         * With units = 1 there is no branch and u_tex0 is always sampled.
         */
        private fun frag(units: Int): String {
            val sb = StringBuilder()
            sb.append("#ifdef GL_ES\nprecision mediump float;\n#endif\n")
            sb.append("varying vec4 v_color;\nvarying vec2 v_uv;\nvarying float v_unit;\n")
            for (i in 0 until units) sb.append("uniform sampler2D u_tex").append(i).append(";\n")
            sb.append("void main() {\n    vec4 c;\n")
            for (i in 0 until units) {
                when {
                    units == 1 -> sb.append("    c = texture2D(u_tex0, v_uv);\n")
                    i == 0 -> sb.append("    if (v_unit < 0.5) c = texture2D(u_tex0, v_uv);\n")
                    i == units - 1 -> sb.append("    else c = texture2D(u_tex").append(i).append(", v_uv);\n")
                    else -> sb.append("    else if (v_unit < ").append(i)
                        .append(".5) c = texture2D(u_tex").append(i).append(", v_uv);\n")
                }
            }
            sb.append("    gl_FragColor = v_color * c;\n}\n")
            return sb.toString()
        }

        /**
         * Applies the affine matrix to (x, y) and keeps only the x row; transformY below does the
         * same for the y row.
         */
        private fun transformX(m: Affine2, x: Float, y: Float) = m.m00 * x + m.m01 * y + m.m02

        private fun transformY(m: Affine2, x: Float, y: Float) = m.m10 * x + m.m11 * y + m.m12

        /** Texture units the fragment shader may use, falling back to [MAX_UNITS] if the driver reports none. */
        private fun maxUnits(): Int {
            // The buffer is larger than the single value GL writes here. The query needs a current
            // GL context, so the batch must be built on the render thread.
            val units = BufferUtils.newIntBuffer(16)
            Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_IMAGE_UNITS, units)
            return units.get(0).takeIf { it > 0 } ?: MAX_UNITS
        }
    }

    /**
     * The colour last set by a setColor overload; packed holds the same colour as the float that
     * is written into each vertex.
     */
    private val color: Color = Color(1f, 1f, 1f, 1f)
    private var packed = color.toFloatBits()
    private var blending = true
    /**
     * Blend factors applied at each flush while blending is on. They start at standard
     * premultiplied-free alpha blending for both colour and alpha.
     */
    private var srcRgb = GL20.GL_SRC_ALPHA
    private var dstRgb = GL20.GL_ONE_MINUS_SRC_ALPHA
    private var srcA = GL20.GL_SRC_ALPHA
    private var dstA = GL20.GL_ONE_MINUS_SRC_ALPHA

    /**
     * Each sprite takes 4 vertices and 6 indices, so the mesh holds maxSprites quads. The
     * attribute order here must match the six floats written per vertex in corners.
     */
    private val mesh = Mesh(
        SpriteBatch.defaultVertexDataType, false, maxSprites * 4, maxSprites * 6,
        VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
        VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"),
        VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"),
        VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_unit")
    )

    /**
     * idx is the write offset into this array, counted in floats. 24 floats make one sprite.
     */
    private val vertices = FloatArray(maxSprites * VERTEX * 4)
    /**
     * The unit count is clamped to 1..MAX_UNITS because frag and bound are sized by MAX_UNITS.
     * Only the first units slots of bound are ever filled.
     */
    private val units: Int = maxUnits().coerceIn(1, MAX_UNITS)
    private val bound = arrayOfNulls<Texture>(MAX_UNITS)
    private var boundCount = 0
    private var idx = 0
    private var drawing = false

    private val shader = ShaderProgram(VERT, frag(units))
    private var custom: ShaderProgram? = null

    private val projection = Matrix4()
    private val transform = Matrix4()
    private val combined = Matrix4()

    /** Number of draw calls issued since [begin]. */
    var renderCalls = 0
        private set

    /**
     * The shader is compiled during property initialisation, before this block runs, so a compile
     * failure is reported here together with its log.
     */
    init {
        check(shader.isCompiled) { "world batch shader: ${shader.log}" }
        val indices = ShortArray(maxSprites * 6)
        var i = 0
        var v = 0
        // Each quad gets two triangles over its four vertices: (v, v+1, v+2) and (v+2, v+3, v).
        // For the second sprite, v = 4 gives 4,5,6,6,7,4.
        while (i < indices.size) {
            indices[i] = v.toShort()
            indices[i + 1] = (v + 1).toShort()
            indices[i + 2] = (v + 2).toShort()
            indices[i + 3] = (v + 2).toShort()
            indices[i + 4] = (v + 3).toShort()
            indices[i + 5] = v.toShort()
            i += 6
            v += 4
        }
        mesh.setIndices(indices)
        // The default projection maps one unit to one pixel of the window size read at
        // construction. A later resize is not picked up unless setProjectionMatrix is called.
        projection.setToOrtho2D(0f, 0f, Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
    }

    /**
     * Shared scratch array for texture coordinates. Each caller must use the result before the
     * next call overwrites it.
     */
    private val uv = FloatArray(8)

    /**
     * Fills the coordinates in the corner order used by transformed: (u,v) for x1/y1, (u,v2) for
     * x1/y2, (u2,v2) for x2/y2 and (u2,v) for x2/y1.
     */
    private fun axisUv(u: Float, v: Float, u2: Float, v2: Float): FloatArray {
        uv[0] = u; uv[1] = v; uv[2] = u; uv[3] = v2
        uv[4] = u2; uv[5] = v2; uv[6] = u2; uv[7] = v
        return uv
    }

    private fun corners(
        texture: Texture,
        x1: Float, y1: Float, u: Float, v: Float,
        x2: Float, y2: Float, u2: Float, v2: Float,
        x3: Float, y3: Float, u3: Float, v3: Float,
        x4: Float, y4: Float, u4: Float, v4: Float,
        colorBits: Float = packed
    ) {
        // A flush on a full buffer is done before unit() so the new sprite always fits.
        check(drawing) { "WorldBatch.begin must be called before draw." }
        if (idx == vertices.size) flush()

        // unit() may itself flush and reset idx to 0, so the write offset has to be read after
        // this call, not before.
        val unit = unit(texture).toFloat()
        val verts = vertices
        var i = idx
        verts[i++] = x1; verts[i++] = y1; verts[i++] = colorBits; verts[i++] = u; verts[i++] = v; verts[i++] = unit
        verts[i++] = x2; verts[i++] = y2; verts[i++] = colorBits; verts[i++] = u2; verts[i++] = v2; verts[i++] = unit
        verts[i++] = x3; verts[i++] = y3; verts[i++] = colorBits; verts[i++] = u3; verts[i++] = v3; verts[i++] = unit
        verts[i++] = x4; verts[i++] = y4; verts[i++] = colorBits; verts[i++] = u4; verts[i++] = v4; verts[i] = unit
        idx += VERTEX * 4
    }

    /**
     * Maps one rectangle of texture coordinates onto the four corners: corner 1 gets (u,v), corner
     * 2 (u,v2), corner 3 (u2,v2) and corner 4 (u2,v).
     */
    private fun quad(
        texture: Texture,
        x1: Float, y1: Float, x2: Float, y2: Float,
        x3: Float, y3: Float, x4: Float, y4: Float,
        u: Float, v: Float, u2: Float, v2: Float
    ) {
        corners(texture, x1, y1, u, v, x2, y2, u, v2, x3, y3, u2, v2, x4, y4, u2, v)
    }

    private fun rect(texture: Texture, x: Float, y: Float, w: Float, h: Float, u: Float, v: Float, u2: Float, v2: Float) {
        // Corners go bottom-left, top-left, top-right, bottom-right. For x=10, y=20, w=4, h=2 that
        // is (10,20), (10,22), (14,22), (14,20).
        quad(texture, x, y, x, y + h, x + w, y + h, x + w, y, u, v, u2, v2)
    }

    private fun transformed(
        texture: Texture, x: Float, y: Float, originX: Float, originY: Float,
        width: Float, height: Float, scaleX: Float, scaleY: Float, rotation: Float, uv: FloatArray
    ) {
        // Corners are first made relative to the origin, then scaled and rotated about it, and
        // finally moved back by the origin's world position cx, cy.
        val cx = originX + x
        val cy = originY + y
        var x1 = -originX
        var y1 = -originY
        var x2 = width - originX
        var y2 = height - originY

        if (scaleX != 1f || scaleY != 1f) {
            x1 *= scaleX; y1 *= scaleY
            x2 *= scaleX; y2 *= scaleY
        }

        val lx1: Float; val ly1: Float
        val lx2: Float; val ly2: Float
        val lx3: Float; val ly3: Float
        val lx4: Float; val ly4: Float

        if (rotation == 0f) {
            lx1 = x1; ly1 = y1
            lx2 = x1; ly2 = y2
            lx3 = x2; ly3 = y2
            lx4 = x2; ly4 = y1
        } else {
            val cos = MathUtils.cosDeg(rotation)
            val sin = MathUtils.sinDeg(rotation)
            val x1cos = cos * x1
            val x1sin = sin * x1
            val y1cos = cos * y1
            val y1sin = sin * y1
            val x2cos = cos * x2
            val x2sin = sin * x2
            val y2cos = cos * y2
            val y2sin = sin * y2

            lx1 = x1cos - y1sin; ly1 = y1cos + x1sin
            lx2 = x1cos - y2sin; ly2 = y2cos + x1sin
            lx3 = x2cos - y2sin; ly3 = y2cos + x2sin
            // The fourth corner comes from the parallelogram rule rather than a fourth rotation.
            // For width 2, height 1, origin 0 and rotation 90 the corners are (0,0), (-1,0),
            // (-1,2) and, by this rule, (0,2).
            lx4 = lx1 + (lx3 - lx2); ly4 = ly3 - (ly2 - ly1)
        }

        corners(
            texture,
            cx + lx1, cy + ly1, uv[0], uv[1],
            cx + lx2, cy + ly2, uv[2], uv[3],
            cx + lx3, cy + ly3, uv[4], uv[5],
            cx + lx4, cy + ly4, uv[6], uv[7]
        )
    }

    /**
     * Textures are matched by identity, so a texture already in this batch reuses its unit. If
     * every unit is taken, the batch is flushed, which empties bound, and the new texture lands in
     * unit 0.
     */
    private fun unit(texture: Texture): Int {
        for (i in 0 until boundCount) if (bound[i] === texture) return i
        if (boundCount == units) flush()
        bound[boundCount] = texture
        return boundCount++
    }

    override fun begin() {
        check(!drawing) { "WorldBatch.end must be called before begin." }
        renderCalls = 0
        // Depth writes stay off while drawing and are restored in end.
        Gdx.gl.glDepthMask(false)
        (custom ?: shader).bind()
        setupMatrices()
        drawing = true
    }

    override fun end() {
        check(drawing) { "WorldBatch.begin must be called before end." }
        // Pending sprites must be drawn before the flag drops. GL blending is switched off again
        // after end whenever the batch had it enabled.
        if (idx > 0) flush()
        drawing = false
        Gdx.gl.glDepthMask(true)
        if (blending) Gdx.gl.glDisable(GL20.GL_BLEND)
    }

    override fun flush() {
        // An empty flush still forgets the collected textures, so the next sprite starts assigning
        // units from 0.
        if (idx == 0) {
            boundCount = 0
            return
        }
        renderCalls++

        val spritesInBatch = idx / (VERTEX * 4)
        // Each texture is bound to the unit index the vertices recorded. Going in reverse leaves
        // unit 0 as the active unit afterwards.
        for (i in boundCount - 1 downTo 0) bound[i]!!.bind(i)
        mesh.setVertices(vertices, 0, idx)

        if (blending) {
            Gdx.gl.glEnable(GL20.GL_BLEND)
            // A source colour factor of -1 skips the glBlendFuncSeparate call and leaves the blend
            // function GL already has.
            if (srcRgb != -1) Gdx.gl.glBlendFuncSeparate(srcRgb, dstRgb, srcA, dstA)
        } else {
            Gdx.gl.glDisable(GL20.GL_BLEND)
        }

        // Six indices per sprite are drawn, using the custom shader when one is set.
        mesh.render(custom ?: shader, GL20.GL_TRIANGLES, 0, spritesInBatch * 6)
        idx = 0
        for (i in 0 until boundCount) bound[i] = null
        boundCount = 0
    }

    override fun enableBlending() {
        if (blending) return
        // The queued sprites are drawn under the old blending state before it changes;
        // disableBlending does the same.
        flush()
        blending = true
    }

    override fun disableBlending() {
        if (!blending) return
        flush()
        blending = false
    }

    override fun getColor(): Color = color

    override fun setColor(tint: Color) {
        color.set(tint)
        // packed is taken from the argument, which equals the stored colour after the copy into
        // color.
        packed = tint.toFloatBits()
    }

    override fun setColor(r: Float, g: Float, b: Float, a: Float) {
        color.set(r, g, b, a)
        packed = color.toFloatBits()
    }

    override fun getPackedColor(): Float = packed

    override fun setPackedColor(packedColor: Float) {
        // The packed float is decoded back into color so getColor stays consistent with the packed
        // value.
        Color.abgr8888ToColor(color, packedColor)
        packed = packedColor
    }

    override fun draw(
        texture: Texture, x: Float, y: Float, originX: Float, originY: Float, width: Float, height: Float,
        scaleX: Float, scaleY: Float, rotation: Float, srcX: Int, srcY: Int, srcWidth: Int, srcHeight: Int,
        flipX: Boolean, flipY: Boolean
    ) {
        // Source pixels become normalised coordinates, with v taken from the bottom edge
        // srcY+srcHeight because texture rows run downward. On a 64-pixel-wide texture, srcX 16
        // and srcWidth 16 give u=0.25 and u2=0.5. Flipping swaps the pair on that axis.
        val invTexWidth = 1f / texture.width
        val invTexHeight = 1f / texture.height
        var u = srcX * invTexWidth
        var v = (srcY + srcHeight) * invTexHeight
        var u2 = (srcX + srcWidth) * invTexWidth
        var v2 = srcY * invTexHeight
        if (flipX) {
            val tmp = u
            u = u2
            u2 = tmp
        }
        if (flipY) {
            val tmp = v
            v = v2
            v2 = tmp
        }
        transformed(texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, axisUv(u, v, u2, v2))
    }

    override fun draw(texture: Texture, x: Float, y: Float, w: Float, h: Float, srcX: Int, srcY: Int, srcWidth: Int, srcHeight: Int, flipX: Boolean, flipY: Boolean) {
        val invTexWidth = 1f / texture.width
        val invTexHeight = 1f / texture.height
        var u = srcX * invTexWidth
        var v = (srcY + srcHeight) * invTexHeight
        var u2 = (srcX + srcWidth) * invTexWidth
        var v2 = srcY * invTexHeight
        // Flipping here picks the swapped pair instead of swapping in place; the result matches
        // the rotated overload above.
        val tu = if (flipX) u2 else u
        val tu2 = if (flipX) u else u2
        val tv = if (flipY) v2 else v
        val tv2 = if (flipY) v else v2
        rect(texture, x, y, w, h, tu, tv, tu2, tv2)
    }

    override fun draw(texture: Texture, x: Float, y: Float, srcX: Int, srcY: Int, srcWidth: Int, srcHeight: Int) {
        val invTexWidth = 1f / texture.width
        val invTexHeight = 1f / texture.height
        rect(texture, x, y, srcWidth.toFloat(), srcHeight.toFloat(), srcX * invTexWidth, (srcHeight + srcY) * invTexHeight, (srcX + srcWidth) * invTexWidth, srcY * invTexHeight)
    }

    override fun draw(texture: Texture, x: Float, y: Float, width: Float, height: Float, u: Float, v: Float, u2: Float, v2: Float) {
        rect(texture, x, y, width, height, u, v, u2, v2)
    }

    override fun draw(texture: Texture, x: Float, y: Float) {
        draw(texture, x, y, texture.width.toFloat(), texture.height.toFloat())
    }

    override fun draw(texture: Texture, x: Float, y: Float, width: Float, height: Float) {
        // The full texture is mapped with v=1 at the bottom edge and v=0 at the top, matching the
        // row order used by the source-rectangle overloads.
        rect(texture, x, y, width, height, 0f, 1f, 1f, 0f)
    }

    /**
     * Reads SpriteBatch's layout of five floats per vertex (x, y, packed colour, u, v), 20 per
     * sprite, with count given in floats. The first vertex's colour is applied to all four
     * corners, and a trailing group shorter than 20 floats is skipped.
     */
    override fun draw(texture: Texture, spriteVertices: FloatArray, offset: Int, count: Int) {
        var i = offset
        while (i + 20 <= offset + count) {
            corners(
                texture,
                spriteVertices[i], spriteVertices[i + 1], spriteVertices[i + 3], spriteVertices[i + 4],
                spriteVertices[i + 5], spriteVertices[i + 6], spriteVertices[i + 8], spriteVertices[i + 9],
                spriteVertices[i + 10], spriteVertices[i + 11], spriteVertices[i + 13], spriteVertices[i + 14],
                spriteVertices[i + 15], spriteVertices[i + 16], spriteVertices[i + 18], spriteVertices[i + 19],
                spriteVertices[i + 2]
            )
            i += 20
        }
    }

    override fun draw(region: TextureRegion, x: Float, y: Float) {
        draw(region, x, y, region.regionWidth.toFloat(), region.regionHeight.toFloat())
    }

    override fun draw(region: TextureRegion, x: Float, y: Float, width: Float, height: Float) {
        // A region's v2 is its bottom edge, so it goes on the bottom corners.
        rect(region.texture, x, y, width, height, region.u, region.v2, region.u2, region.v)
    }

    override fun draw(region: TextureRegion, x: Float, y: Float, originX: Float, originY: Float, width: Float, height: Float, scaleX: Float, scaleY: Float, rotation: Float) {
        transformed(region.texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, axisUv(region.u, region.v2, region.u2, region.v))
    }

    override fun draw(region: TextureRegion, x: Float, y: Float, originX: Float, originY: Float, width: Float, height: Float, scaleX: Float, scaleY: Float, rotation: Float, clockwise: Boolean) {
        // The coordinates are rotated a quarter turn relative to axisUv, which turns the region's
        // image by 90 degrees inside the quad. The clockwise flag chooses which direction it
        // turns.
        if (clockwise) {
            uv[0] = region.u2; uv[1] = region.v2; uv[2] = region.u; uv[3] = region.v2; uv[4] = region.u; uv[5] = region.v; uv[6] = region.u2; uv[7] = region.v
        } else {
            uv[0] = region.u; uv[1] = region.v; uv[2] = region.u2; uv[3] = region.v; uv[4] = region.u2; uv[5] = region.v2; uv[6] = region.u; uv[7] = region.v2
        }
        transformed(region.texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, uv)
    }

    /**
     * The local rectangle (0,0) to (width,height) is pushed through the affine matrix corner by
     * corner. The batch's own transform matrix still applies on top through the shader.
     */
    override fun draw(region: TextureRegion, width: Float, height: Float, transform: Affine2) {
        val t = region.texture
        quad(
            t,
            transformX(transform, 0f, 0f), transformY(transform, 0f, 0f),
            transformX(transform, 0f, height), transformY(transform, 0f, height),
            transformX(transform, width, height), transformY(transform, width, height),
            transformX(transform, width, 0f), transformY(transform, width, 0f),
            region.u, region.v2, region.u2, region.v
        )
    }

    override fun getProjectionMatrix(): Matrix4 = projection

    override fun getTransformMatrix(): Matrix4 = transform

    override fun setProjectionMatrix(projection: Matrix4) {
        // Queued sprites are flushed so they use the old matrix. The combined matrix is
        // re-uploaded only while drawing, because begin uploads it anyway.
        if (drawing) flush()
        this.projection.set(projection)
        if (drawing) setupMatrices()
    }

    override fun setTransformMatrix(transform: Matrix4) {
        if (drawing) flush()
        this.transform.set(transform)
        if (drawing) setupMatrices()
    }

    /**
     * Sampler uniforms u_texN are set to unit N only for the built-in shader. A custom shader has
     * to map its own samplers and read the unit from a_unit itself.
     */
    private fun setupMatrices() {
        combined.set(projection).mul(transform)
        val s = custom ?: shader
        s.setUniformMatrix("u_projTrans", combined)
        if (s === shader) {
            for (i in 0 until units) s.setUniformi("u_tex$i", i)
        }
    }

    /**
     * Passing null returns to the built-in shader. The swap flushes first, so sprites already
     * queued render with the shader they were queued under.
     */
    override fun setShader(shader: ShaderProgram?) {
        if (drawing) flush()
        custom = shader
        if (drawing) {
            (custom ?: this.shader).bind()
            setupMatrices()
        }
    }

    override fun getShader(): ShaderProgram = custom ?: shader

    override fun getBlendSrcFunc() = srcRgb

    override fun getBlendDstFunc() = dstRgb

    override fun getBlendSrcFuncAlpha() = srcA

    override fun getBlendDstFuncAlpha() = dstA

    override fun setBlendFunction(srcFunc: Int, dstFunc: Int) {
        setBlendFunctionSeparate(srcFunc, dstFunc, srcFunc, dstFunc)
    }

    override fun setBlendFunctionSeparate(srcFuncColor: Int, dstFuncColor: Int, srcFuncAlpha: Int, dstFuncAlpha: Int) {
        // Setting the same factors is a no-op and keeps the current batch going; any real change
        // flushes first.
        if (srcRgb == srcFuncColor && dstRgb == dstFuncColor && srcA == srcFuncAlpha && dstA == dstFuncAlpha) return
        flush()
        srcRgb = srcFuncColor
        dstRgb = dstFuncColor
        srcA = srcFuncAlpha
        dstA = dstFuncAlpha
    }

    override fun dispose() {
        // Only the mesh and the built-in shader are released. A shader passed to setShader is left
        // for its owner to dispose.
        mesh.dispose()
        shader.dispose()
    }

    override fun isBlendingEnabled() = blending

    override fun isDrawing() = drawing
}
