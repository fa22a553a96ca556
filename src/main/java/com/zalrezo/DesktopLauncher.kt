package com.zalrezo

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

/**
 * The desktop start: the game in libGDX's lwjgl3 backend, in a 1280x720 window. The platform keeps
 * its defaults but for the cloud, which is [FirebaseCloud] on the local server stand-in (stubs/).
 */
object DesktopLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // The account stays signed in from run to run, as on a phone: one per user of this machine.
        if (System.getProperty("firebase.device") == null) System.setProperty("firebase.device", System.getProperty("user.name"))
        val cloud = FirebaseCloud(null)
        Host.platform = object : Platform {
            override val cloud: CloudBackend get() = cloud
        }
        val config = Lwjgl3ApplicationConfiguration().apply {
            setTitle("ZalreZo")
            setWindowedMode(1280, 720)
        }
        Lwjgl3Application(ZalreZoGame(args.toList()), config)
    }
}
