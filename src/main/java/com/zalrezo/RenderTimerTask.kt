/*
 * Timer task that, on the render thread, opens the harvest intro unless a panel is already open.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Timer

class RenderTimerTask(private val game: ZalreZoGame) : Timer.Task() {
    override fun run() {
        Gdx.app.postRunnable { openIntroIfClosed(game) }
    }
    companion object {
        private fun openIntroIfClosed(game: ZalreZoGame) {
            if (!game.hud.panels.open) game.hud.panels.openHarvestIntro()
        }
    }
}
