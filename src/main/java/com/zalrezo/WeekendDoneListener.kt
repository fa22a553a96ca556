/*
 * Click handler that sets the global weekendDone flag to true on every click.
 */
package com.zalrezo

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class WeekendDoneListener : ClickListener() { override fun clicked(event: InputEvent?, x: Float, y: Float) { weekendDone = true } }
