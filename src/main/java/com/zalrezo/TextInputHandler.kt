/*
 * Forwards entered text to the callback on the app thread; cancelling does nothing.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input

internal class TextInputHandler(private val then: (String) -> Unit) : Input.TextInputListener {
    override fun input(text: String) = Gdx.app.postRunnable { then(text) }
    override fun canceled() {}
}
