package com.zalrezo

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Label
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * The game on the stand-in server in [dir] after other towns played there: [play] runs a town on
 * its own device first, as Online does; [start] boots the game on device "a", the way
 * DesktopLauncher hands it the server.
 */
class OnlineRun(private val dir: File) {
    val cloud: FirebaseCloud

    init {
        System.setProperty("firebase.server", File(dir, "server.bin").path)
        Content.load(File("src/main/assets/data/content.json").readText())
        WorldMap.load(File("src/main/assets/data/map.json").readText())
        cloud = FirebaseCloud(null)
        Cloud.backend = cloud
    }

    fun town(seed: Long, level: Int, name: String) = Farm(seed).apply { this.level = level; friends.name = name }

    /** Plays [farm] on [device]; answers the account. */
    fun play(farm: Farm, device: String): String {
        System.setProperty("firebase.device", device)
        Cloud.start(farm)
        Social.start(farm)
        return Cloud.uid!!
    }

    /** The game on device "a", which was signed in there last, as when it last ran there. */
    fun start(vararg args: String): GameRun {
        System.setProperty("firebase.device", "a")
        Cloud.start(Farm(0L))
        Host.platform = DesktopLauncher.platform(cloud)
        return GameRun(File(dir, "prefs").apply { mkdirs() }, *args)
    }

    /** A document as the server holds it; callable while the game runs. */
    fun stored(path: String): Map<String, Any?>? {
        val doc = CompletableFuture<Map<String, Any?>?>()
        cloud.get(path) { doc.complete(it) }
        return doc.get(10, TimeUnit.SECONDS)
    }

    /** Waits until [done] holds, asked from the test's thread (the server's documents are read there). */
    fun eventually(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Rows of a collection as the server holds them; callable while the game runs. */
    fun rows(collection: String): List<Map<String, Any?>> {
        val rows = CompletableFuture<List<Map<String, Any?>>>()
        cloud.query(collection, emptyList(), null, false, 50) { r -> rows.complete(r.map { it.second }) }
        return rows.get(10, TimeUnit.SECONDS)
    }
}

/** Taps the button reading [key] in the row that shows [name] (a row: a face, name and line, then buttons) once it shows. */
fun GameRun.tapIn(name: String, key: String) {
    val test = { a: Actor ->
        val row = a.parent?.parent
        a is Label && a.text.toString() == key && row is Group && row.reads(name)
    }
    await { game.shown(test).isNotEmpty() }
    tap(test, "$key of $name")
}

/** Whether a label among the children of the group's children reads [text] (indexed: the screen walk iterates too). */
private fun Group.reads(text: String): Boolean = (0 until children.size).any { i ->
    val t = children[i]
    t is Group && (0 until t.children.size).any { (t.children[it] as? Label)?.text?.toString() == text }
}

/** Taps what [test] picks, then types [typed] into the desktop's text prompt and presses its OK, as a player does. */
fun GameRun.typing(typed: String, test: (Actor) -> Boolean) {
    tap(test)
    val until = System.currentTimeMillis() + 10_000
    var dialog: JDialog? = null
    while (dialog == null) {
        check(System.currentTimeMillis() < until) { "no text prompt" }
        Thread.sleep(50)
        dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }
    }
    SwingUtilities.invokeAndWait {
        fun parts(c: Container): List<Component> = c.components.flatMap { listOf(it) + if (it is Container) parts(it) else emptyList() }
        parts(dialog).filterIsInstance<JTextField>().single().text = typed
        parts(dialog).filterIsInstance<JButton>().first { it.text == UIManager.getString("OptionPane.okButtonText") }.doClick()
    }
    Thread.sleep(400)
}
