/*
 * Records a scripted session: the timeline file is parsed into time-sorted commands, and each
 * frame() call after a warm-up grabs the back buffer, advances a fixed-step clock, runs the
 * commands now due and replays queued touch events keyed by frame number. Commands either set
 * global state (sky hour, HUD and bubble flags), start a camera tween that frame() interpolates,
 * or queue touches for the current input processor. open() runs lazily on the first captured
 * frame, and finish() ends the encoder and exits the app.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.BufferUtils
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Scripted demo recorder.
 *
 * Runs a timeline of commands on a fixed-step virtual clock, injects
 * touches straight into the current input processor, and after every
 * frame reads the back buffer into a direct ByteBuffer and pipes it into
 * ffmpeg → H.264 MP4.
 *
 * Timeline: one command per line "at verb args…", "#" comments.
 */
class Director(private val g: ZalreZoGame, private val out: String, script: String,
               private val ffmpeg: String) {

    /**
     * One timeline line: time in seconds, verb, then the remaining whitespace-separated words.
     */
    class Cmd(val at: Float, val verb: String, val args: List<String>)

    private val cmds = ArrayList<Cmd>()
    /**
     * The Int is the frameNo at or after which the action runs; frame() runs each due action once
     * and removes it.
     */
    private val pending = ArrayList<Pair<Int, () -> Unit>>() // delayed inputs (presses, drag samples, releases)
    private var t = 0f
    /**
     * Virtual seconds per frame, so each frame advances t by 1/30 s however long it really took.
     */
    val dt = 1f / FPS
    private var frameNo = 0
    private var proc: Process? = null
    private var pipe: OutputStream? = null
    private var buf: ByteBuffer? = null
    private var bytes: ByteArray? = null
    private var warm = 0 // settle frames before capture starts — see frame()

    init {
        java.io.File(script).readLines().mapNotNull { line ->
            val l = line.substringBefore('#').trim()
            // Text after # is dropped, so "2.5 tap 100 200 # x" becomes Cmd(2.5, "tap", [100,
            // 200]); sortedBy is stable, so equal times keep file order.
            if (l.isEmpty()) null else l.split(Regex("\\s+")).let { w -> Cmd(w[0].toFloat(), w[1], w.drop(2)) }
        }.sortedBy { it.at }.forEach { cmds.add(it) }
    }

    // stage coordinates → screen pixels
    private fun stageToScreen(x: Float, y: Float): Pair<Int, Int> {
        val s = g.hud.stage.stageToScreenCoordinates(Vector2(x, y))
        return Pair(s.x.toInt(), s.y.toInt())
    }

    fun frame() {
        // warm increments on every call, so capture begins on the 31st call.
        if (warm++ < 30) return // ~1s of uncaptured frames before recording starts
        if (pipe == null) open()
        // Capture comes before commands run, so a command's effect first shows in the next
        // captured frame.
        capture()
        t += dt
        frameNo++
        // fire due commands
        while (cmds.isNotEmpty() && cmds[0].at <= t) {
            val c = cmds.removeAt(0)
            run(c)
        }
        // Actions queued at the current frameNo by this frame's commands, such as a tap's
        // touchDown, pass the check and fire immediately.
        pending.removeAll {
            if (it.first <= frameNo) { it.second(); true } else false
        }
        // camera tween
        tweenDur.let { d ->
            if (d > 0f) {
                // Example: a tween started at t=2 lasting 1 s reaches ratio 0.5 at t=2.5, and
                // smooth maps 0.5 to 0.5, putting the camera halfway.
                val a = Interpolation.smooth.apply(((t - tweenAt) / d).coerceIn(0f, 1f))
                val cam = g.view.cam
                cam.position.set(from[0] + (to[0] - from[0]) * a, from[1] + (to[1] - from[1]) * a, 0f)
                cam.zoom = from[2] + (to[2] - from[2]) * a
                cam.update()
                // Zeroing the duration stops the tween from overwriting the camera on later
                // frames.
                if (a >= 1f) tweenDur = 0f
            }
        }
    }

    private var tweenAt = 0f
    private var tweenDur = 0f
    private var from = FloatArray(3)
    private var to = FloatArray(3)

    private fun run(c: Cmd) {
        val a = c.args
        when (c.verb) {
            "hour" -> Sky.hourOverride = a[0].toFloat()   // park the sky on a time of day
            "cam" -> {                     // cam wx wy zoomMul [sec]
                val cam = g.view.cam
                from = floatArrayOf(cam.position.x, cam.position.y, cam.zoom)
                val sxp = Iso.sx(a[0].toFloat(), a[1].toFloat())
                val syp = Iso.sy(a[0].toFloat(), a[1].toFloat())
                // The target is the Iso screen position of world cell (wx, wy); zoomMul 0.5 gives
                // half the view's base zoom.
                to = floatArrayOf(sxp, syp, g.view.baseZoom * a[2].toFloat())
                tweenAt = t
                val sec = a.getOrNull(3)?.toFloat() ?: dt
                tweenDur = if (sec < dt) dt else sec // at least one frame
            }
            "tap" -> tapStage(a[0].toFloat(), a[1].toFloat())
            "tapb" -> {                    // tapb <type> [nth] — the nth nearest placed object of that type
                val cam = g.view.cam
                // Candidates are ranked by squared distance from the camera centre to each
                // footprint centre; nth defaults to 0, the nearest.
                val cand = g.farm.placed.filter { it.type == a[0] }.sortedBy { p ->
                    val cx = Iso.sx(p.x + p.def.w / 2f, p.y + p.def.d / 2f) - cam.position.x
                    val cy = Iso.sy(p.x + p.def.w / 2f, p.y + p.def.d / 2f) - cam.position.y
                    cx * cx + cy * cy
                }
                val p = cand.getOrNull(a.getOrNull(1)?.toInt() ?: 0)
                if (p == null) { Gdx.app.error("director", "no ${a[0]}"); return }
                val v = Vector3(Iso.sx(p.x + p.def.w / 2f, p.y + p.def.d / 2f),
                                Iso.sy(p.x + p.def.w / 2f, p.y + p.def.d / 2f) + 30f, 0f)
                cam.project(v) // a little above the footprint centre
                // cam.project yields y-up window coordinates; subtracting from the height gives
                // the y-down pixels that touch events use.
                tapScreen(v.x.toInt(), Gdx.graphics.height - v.y.toInt())
            }
            "drag" -> {                    // drag sec x y [x y …] — swipe along a path in stage coordinates
                val sec = a[0].toFloat()
                val pts = a.drop(1).map { it.toFloat() }.chunked(2)
                    .map { stageToScreen(it[0], it[1]) }
                // At least two drag samples are queued even for very short durations.
                var steps = (sec / dt).toInt(); if (steps < 2) steps = 2
                // The processor is captured now, so queued events go to it even if another becomes
                // current later.
                val ip = com.badlogic.gdx.Gdx.input.inputProcessor
                val (x0, y0) = pts[0]
                pending.add(frameNo to { ip.touchDown(x0, y0, 0, 0) })
                for (i in 1..steps) {
                    // Example: with 3 points and 4 steps, i=2 gives seg 1.0, hitting pts[1]
                    // exactly; i=4 gives seg 2.0, k clamped to 1 and u=1, hitting the last point.
                    val seg = i.toFloat() / steps * (pts.size - 1)
                    val k = seg.toInt().coerceAtMost(pts.size - 2)
                    val u = seg - k
                    val x = (pts[k].first + (pts[k + 1].first - pts[k].first) * u).toInt()
                    val y = (pts[k].second + (pts[k + 1].second - pts[k].second) * u).toInt()
                    pending.add((frameNo + i) to { ip.touchDragged(x, y, 0) })
                }
                val (x1, y1) = pts.last()
                // The release comes one frame after the last drag sample.
                pending.add((frameNo + steps + 1) to { ip.touchUp(x1, y1, 0, 0) })
            }
            "hud" -> hud = a[0] != "0"     // hide/show the HUD
            "bubbles" -> bubbles = a[0] != "0" // hide/show bubbles
            "back" -> g.back()
            "end" -> finish()
        }
    }

    var hud = true
        private set
    var bubbles = true
        private set

    // touch down now, up two frames later, at a screen pixel
    private fun tapScreen(sx: Int, sy: Int) {
        val ip = com.badlogic.gdx.Gdx.input.inputProcessor
        pending.add(frameNo to { ip.touchDown(sx, sy, 0, 0) })
        // Touch down and up land two frames apart, so the press is held across one frame.
        pending.add((frameNo + 2) to { ip.touchUp(sx, sy, 0, 0) })
    }

    private fun tapStage(wx: Float, wy: Float) {
        val p = stageToScreen(wx, wy)
        tapScreen(p.first, p.second)
    }

    private fun capture() {
        val w = Gdx.graphics.backBufferWidth; val h = Gdx.graphics.backBufferHeight
        val buf = buf!!
        buf.clear()
        // Alignment 1 keeps rows tightly packed, matching the w*h*4 buffer.
        Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1)
        Gdx.gl.glReadPixels(0, 0, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buf)
        // glReadPixels fills rows bottom-up; the vflip filter set in open() rights the image.
        buf.get(bytes!!)
        pipe!!.write(bytes!!)
    }

    private fun finish() {
        // Closing ffmpeg's stdin ends its input so it can finish the file; waitFor blocks until it
        // exits.
        pipe?.close()
        proc?.waitFor()
        Gdx.app.log("director", "wrote $out ($frameNo frames)")
        Gdx.app.exit()
    }

    private fun open() {
        val w = Gdx.graphics.backBufferWidth; val h = Gdx.graphics.backBufferHeight
        // Four bytes per RGBA pixel, e.g. 1920x1080 needs 8,294,400 bytes per frame.
        buf = BufferUtils.newByteBuffer(w * h * 4)
        bytes = ByteArray(w * h * 4)
        // ffmpeg reads raw RGBA frames of this size from stdin at FPS and encodes them with
        // libx264 to yuv420p.
        val proc = ProcessBuilder(ffmpeg, "-y", "-loglevel", "error",
            "-f", "rawvideo", "-pix_fmt", "rgba", "-s", "${w}x${h}", "-r", "$FPS",
            "-i", "-", "-vf", "vflip", "-c:v", "libx264", "-preset", "medium",
            "-crf", "12", "-pix_fmt", "yuv420p", out)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .start()
        this.proc = proc
        val raw = proc.outputStream
        // A 1 MiB buffer batches the per-frame writes to the pipe.
        pipe = if (raw is BufferedOutputStream) raw else BufferedOutputStream(raw, 1 shl 20)
    }

    companion object {
        const val FPS = 30
    }
}
