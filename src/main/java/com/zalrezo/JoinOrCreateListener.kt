package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input

/** Takes the typed club name and creates the club on the render thread. */
class JoinOrCreateListener(private val panels: Panels) : Input.TextInputListener {

    /**
     * The dialog may call back off the render thread, so the work is posted there.
     */
    override fun input(text: String) {
        Gdx.app.postRunnable { onTextEntered(panels, text) }
    }
    /**
     * Cancelling creates nothing.
     */
    override fun canceled() {}
}

/** Result of creating the club: opens the club panel, or shows the offline message. */
private fun onJoinResult(panels: Panels, ok: Boolean) {
    if (ok) { Sfx.done(); panels.openClub() } else failHud(panels.hud, "offline")
}

private fun onTextEntered(panels: Panels, text: String) {
    // The callback's ok flag alone decides between the club panel and the offline message.
    Social.createClub(panels.farm, text) { ok -> onJoinResult(panels, ok) }
}
