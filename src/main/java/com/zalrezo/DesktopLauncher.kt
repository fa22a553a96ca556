package com.zalrezo

import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/**
 * The desktop start: the game in libGDX's lwjgl3 backend, in a 1280x720 window. It stands in for the
 * phone: the platform keeps its defaults but for the cloud, which is [FirebaseCloud] on the local
 * server stand-in (stubs/), and rewarded ads, which play to the end as the ads stand-in's do; a text
 * prompt of the game is a desktop dialog, where a phone shows its own.
 */
object DesktopLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // The account stays signed in from run to run, as on a phone: one per user of this machine.
        if (System.getProperty("firebase.device") == null) System.setProperty("firebase.device", System.getProperty("user.name"))
        Host.platform = platform(FirebaseCloud(null))
        val config = Lwjgl3ApplicationConfiguration().apply {
            setTitle("ZalreZo")
            setWindowedMode(1280, 720)
        }
        start(ZalreZoGame(args.toList()), config)
    }

    /** The phone's platform as the desktop gives it: [cloud], and a rewarded ad that is ready, shown and earned. */
    fun platform(cloud: CloudBackend?): Platform = object : Platform {
        override val cloud: CloudBackend? get() = cloud
        override val adReady: Boolean get() = true
        override val lastRewardedShown: Boolean get() = true
        override fun rewarded(done: (Boolean) -> Unit) = done(true)
    }

    /** Runs [game] in lwjgl3 until its window closes; its text prompts ask through a dialog. */
    fun start(game: ApplicationListener, config: Lwjgl3ApplicationConfiguration) = object : Lwjgl3Application(game, config) {
        override fun createInput(window: Lwjgl3Window) = object : DefaultLwjgl3Input(window) {
            override fun getTextInput(listener: Input.TextInputListener, title: String, text: String, hint: String,
                                      type: Input.OnscreenKeyboardType) {
                val app = Gdx.app
                // the dialog waits on Swing's thread; its answer reaches the listener on the game's
                SwingUtilities.invokeLater {
                    val typed = JOptionPane.showInputDialog(null, hint, title, JOptionPane.QUESTION_MESSAGE, null, null, text) as String?
                    app.postRunnable { if (typed == null) listener.canceled() else listener.input(typed) }
                }
            }
        }
    }
}
