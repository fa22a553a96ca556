/*
 * When fired, shows the app-open ad only if Ads.stillBack accepts leaves.
 */
package com.zalrezo

import com.badlogic.gdx.utils.Timer

class ResumeTimerTask(private val leaves: Int) : Timer.Task() {
    override fun run() {
        if (Ads.stillBack(leaves)) Host.platform.showAppOpen()
    }
}
