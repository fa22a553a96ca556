/*
 * Draws the whole ground as one quad that covers the camera's view, rebuilt every frame, and
 * leaves all terrain decisions to a fragment shader. The shader turns each world position into
 * isometric grid coordinates and then into mask and biome UVs. From those it blends sea, foam,
 * sand, grass, jungle tint and snow, and darkens the result with drifting cloud shadows. The
 * accumulated time field drives all the animation. render uses textures owned by assets, while
 * dispose frees only the mesh and the shader.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.utils.Disposable

/**
 * The whole ground under everything: the island, the sea, and the shore between them.
 *
 * It is drawn as one quad covering the view, and the fragment shader works out the terrain in
 * world space from the mask and biome textures, so every pixel on screen resolves to sea, shore
 * or land.
 */
class Ground(private val assets: Assets) : Disposable {

    /** Two triangles covering the whole view, as world-space corners (x, y, z). */
    private val mesh: Mesh = Mesh(
        false, 4, 6,
        VertexAttribute.Position()
    )
    /**
     * Reused every frame: four corners of three floats each. The z slots are never written, so
     * they stay 0.
     */
    private val verts = FloatArray(12)
    private val shader: ShaderProgram
    /**
     * A running sum of frame deltas that is never reset. It feeds the water drift, the foam wave
     * and the cloud motion.
     */
    private var time = 0f

    init {
        mesh.setIndices(shortArrayOf(0, 1, 2, 2, 3, 0))
        // This is a global flag, so it affects every ShaderProgram created afterwards, not just
        // this one. With it off, setting a uniform the shader lacks does not throw.
        ShaderProgram.pedantic = false
        shader = ShaderProgram(VERT, FRAG)
        // A compile failure is only logged; render still binds and draws with the failed shader.
        if (!shader.isCompiled) Gdx.app.error("ground", shader.log)
    }

    fun render(cam: OrthographicCamera, delta: Float) {
        time += delta
        // Half the visible width in world units plus a 4-unit margin, so the quad overshoots the
        // view edge. For example, an 800-wide viewport at zoom 1.5 gives 800*1.5/2+4 = 604.
        val hw = cam.viewportWidth * cam.zoom / 2f + 4f
        val hh = cam.viewportHeight * cam.zoom / 2f + 4f
        val cx = cam.position.x
        val cy = cam.position.y
        val x0 = cx - hw; val x1 = cx + hw
        val y0 = cy - hh; val y1 = cy + hh
        // each corner is x, y, z; z stays 0
        verts[0] = x0; verts[1] = y0
        verts[3] = x1; verts[4] = y0
        verts[6] = x1; verts[7] = y1
        verts[9] = x0; verts[10] = y1
        mesh.setVertices(verts)

        // Units 1 to 7 match the sampler indices set below. Unit 0 is left free.
        assets.grass.bind(1)
        assets.sand.bind(2)
        assets.water.bind(3)
        assets.mask.bind(4)
        assets.clouds.bind(5)
        assets.biome.bind(6)
        assets.snow.bind(7)
        // Switching back to unit 0 means later texture binds by other code land there and do not
        // replace these seven.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0)

        shader.bind()
        shader.setUniformMatrix("u_proj", cam.combined)
        shader.setUniformi("u_grass", 1)
        shader.setUniformi("u_sand", 2)
        shader.setUniformi("u_water", 3)
        shader.setUniformi("u_mask", 4)
        shader.setUniformi("u_cloud", 5)
        shader.setUniformi("u_biome", 6)
        shader.setUniformi("u_snow", 7)
        // One grid step is this many world units along x and y, a 2:1 ratio. World (67.88, 33.94)
        // gives a = b = 1 in the shader, so grid g = (0, 1).
        shader.setUniformf("u_iso", 67.88225f, 33.941124f)
        // Grid coordinates are divided by this to get mask UVs in 0..1. Anything outside that
        // range is treated as open sea.
        shader.setUniformf("u_size", WorldMap.size.toFloat())
        shader.setUniformf("u_time", time)
        mesh.render(shader, GL20.GL_TRIANGLES)
    }

    override fun dispose() {
        mesh.dispose()
        shader.dispose()
    }

    companion object {

        // The vertex shader just forwards world space; the fragment does everything else.
        const val VERT = """
attribute vec4 a_position;
uniform mat4 u_proj;
varying vec2 v_world;
void main() {
    v_world = a_position.xy;
    gl_Position = u_proj * a_position;
}"""

        /**
         * In the mask, red marks land (fully land above about 0.54), with foam in the band 0.30 to
         * 0.44 just outside it. Green marks sand, and blue marks shallow water. In the biome map,
         * red marks snow, green the jungle tint, and blue the cold sea. Beyond the map all
         * channels become zero, which gives deep sea with no foam.
         */
        const val FRAG = """
#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_world;
uniform sampler2D u_grass;
uniform sampler2D u_sand;
uniform sampler2D u_water;
uniform sampler2D u_mask;
uniform sampler2D u_cloud;
uniform sampler2D u_biome;
uniform sampler2D u_snow;
uniform vec2 u_iso;
uniform float u_size;
uniform float u_time;
void main() {
    float a = v_world.x / u_iso.x;
    float b = v_world.y / u_iso.y;
    vec2 g = vec2((a - b) * 0.5, (a + b) * 0.5);
    vec2 uvm = g / u_size;
    vec3 m = texture2D(u_mask, uvm).rgb;
    // beyond the map there is only open sea (the mask's edge must not be stretched outwards)
    float inside = step(0.0, uvm.x) * step(uvm.x, 1.0) * step(0.0, uvm.y) * step(uvm.y, 1.0);
    m *= inside;
    vec3 bm = texture2D(u_biome, uvm).rgb * inside;
    vec2 tuv = vec2(v_world.x, -v_world.y) / 720.0;
    // the lawn at two scales, the large one turned, so its repeat never shows: big soft patches over fine blades
    vec3 grass = texture2D(u_grass, tuv).rgb;
    vec2 ruv = mat2(0.8, -0.6, 0.6, 0.8) * tuv * 0.31;
    float patch = dot(texture2D(u_grass, ruv).rgb, vec3(0.3, 0.6, 0.1)) / 0.55;
    grass *= mix(0.9, 1.1, clamp(patch - 0.5, 0.0, 1.0));
    // the Hidden Isle's jungle floor: a deeper, cooler, mossier green with darker hollows
    grass = mix(grass, grass * vec3(0.66, 0.86, 0.74) * mix(0.85, 1.08, patch * 0.6), bm.g);
    vec3 sand = texture2D(u_sand, tuv * 2.0).rgb;
    vec2 wuv = tuv * 1.6 + vec2(u_time * 0.012, u_time * 0.007);
    // two layers of caustics drifting apart shimmer like real water
    vec2 wuv2 = mat2(0.6, 0.8, -0.8, 0.6) * tuv * 1.3 - vec2(u_time * 0.009, u_time * 0.011);
    vec3 water = max(texture2D(u_water, wuv).rgb, texture2D(u_water, wuv2).rgb * 0.97);
    float wave = sin(g.x * 1.7 + g.y * 1.3 + u_time * 1.4) * 0.5 + 0.5;
    vec3 deep = water * vec3(0.86, 0.92, 1.0);
    vec3 shallow = vec3(0.36, 0.78, 0.92);
    vec3 sea = mix(deep, shallow, smoothstep(0.05, 0.9, m.b) * 0.85);
    // the cold sea round the snowy island: paler, icier, a little greener
    sea = mix(sea, sea * vec3(0.86, 0.98, 1.0) + vec3(0.07, 0.1, 0.11), bm.b * 0.85);
    float land = smoothstep(0.46, 0.54, m.r);
    float foam = smoothstep(0.30, 0.44, m.r) * (1.0 - land) * (0.55 + 0.45 * wave);
    sea = mix(sea, vec3(0.95, 0.98, 1.0), foam * 0.8);
    float sandAmt = smoothstep(0.35, 0.65, m.g);
    vec3 ground = mix(grass, sand, sandAmt);
    ground *= mix(1.0, 0.86, (1.0 - smoothstep(0.5, 0.62, m.r)) * sandAmt);
    // cool and bright, so it still reads as snow under a warm autumn or evening light
    vec3 snow = min(texture2D(u_snow, tuv * 1.3).rgb * vec3(0.95, 1.0, 1.12) + vec3(0.0, 0.01, 0.03), vec3(1.0));
    ground = mix(ground, snow, smoothstep(0.12, 0.8, bm.r));
    vec3 col = mix(sea, ground, land);
    // slow cloud shadows drifting over the island
    float cloud = texture2D(u_cloud, v_world / 2400.0 + vec2(u_time * 0.0035, u_time * 0.0018)).r;
    col *= 1.0 - 0.16 * cloud;
    gl_FragColor = vec4(col, 1.0);
}"""
    }
}
