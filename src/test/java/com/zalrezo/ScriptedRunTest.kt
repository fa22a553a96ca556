package com.zalrezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/** Scripted runs: `--shot` writes the town's frame, `--script --record` plays and films. */
class ScriptedRunTest {
    private val dir = Files.createTempDirectory("runs").toFile()

    @Test fun aShotRunWritesTheFrameAndEnds() {
        val png = File(dir, "town.png")
        val run = GameRun(dir, "--fresh", "--shot=${png.path}", "--delay=5")
        run.thread.join(90_000)
        assertFalse(run.thread.isAlive)
        val px = ImageIO.read(png)
        assertEquals(1280, px.width); assertEquals(720, px.height)
        // the town and the HUD, not one flat colour
        val colours = HashSet<Int>()
        for (y in 0 until 720 step 24) for (x in 0 until 1280 step 24) colours += px.getRGB(x, y)
        assertTrue(colours.size > 20)
    }

    @Test fun aScriptPlaysItsCommandsIntoAVideo() {
        val script = File(dir, "demo.txt").apply { writeText("0 hour 18\n0.1 cam 36 34 1.5 0.3\n0.5 tap 640 360\n1 end\n") }
        val mp4 = File(dir, "demo.mp4")
        val run = GameRun(dir, "--fresh", "--script=${script.path}", "--record=${mp4.path}")
        run.thread.join(120_000)
        assertFalse(run.thread.isAlive)
        assertEquals(18f, Sky.hourOverride)
        // the tap went through the HUD to the tutorial's first speech
        assertEquals(1, run.game.farm.tutorial)
        Sky.hourOverride = -1f
        assertTrue(mp4.length() > 1000)
    }
}
