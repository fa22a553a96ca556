/*
 * Feeds a placed building's animals by dragging a feed icon over their cells, or by tapping.
 * touchDown creates the floating icon and sets panels.holdRebuild. touchDragged feeds each hungry
 * animal whose cell is under the pointer. touchUp removes the icon, feeds every animal on a tap,
 * reports a failure or the tutorial event, clears the hold and calls rebuild.
 */
package com.zalrezo

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Scaling

/** Drag-feed input listener for a placed building's animals. */
class FarmTouchListener(
    private val panels: Panels, 
    private val def: AnimalDef, 
    private val cells: ArrayList<Group>, 
    private val placed: Placed, 
    private val kind: String, 
    private val count: FitLabel
) : InputListener() {
    /**
     * Per-gesture state reset in touchDown: the press point, the floating icon, whether the
     * pointer left the 20-unit tap radius, and how many animals were fed.
     */
    val start = Vector2()
    var ghost: Image? = null
    var moved = false
    var fed = 0
    
    override fun touchDown(e: InputEvent, x: Float, y: Float, p: Int, b: Int): Boolean {
        fed = 0
        moved = false
        start.set(e.stageX, e.stageY)
        panels.holdRebuild = true
        // The icon ignores touches, so it cannot take hits meant for the cells beneath it.
        ghost = Image(TextureRegionDrawable(panels.a.icon(def.feed)), Scaling.fit).apply {
            setSize(100f, 100f)
            touchable = Touchable.disabled
            panels.hud.fxLayer.addActor(this)
        }
        ghost!!.setPosition(e.stageX - 50f, e.stageY - 30f)
        // Returning true claims the touch, so drag and up events reach this listener.
        return true
    }
    
    override fun touchDragged(e: InputEvent, x: Float, y: Float, p: Int) {
        ghost?.setPosition(e.stageX - 50f, e.stageY - 30f)
        if (start.dst(e.stageX, e.stageY) > 20f) moved = true
        cells.forEachIndexed { i, c ->
            val p = c.stageToLocalCoordinates(Vector2(e.stageX, e.stageY))
            // Cell i is matched to placed.animals[i], so cells must keep the animal order.
            if (p.x in 0f..c.width && p.y in 0f..c.height && placed.animals[i].hungry()) {
                when (val r = panels.farm.feed(placed, i, panels.now())) {
                    is Result.Ok -> {
                        fed++
                        Sfx.feed()
                        Sfx.animal(kind)
                        panels.fedFx(c)
                        count.setText("${panels.farm.count(def.feed)}")
                        c.addAction(Actions.sequence(Actions.scaleTo(1.08f, 1.08f, 0.08f), Actions.scaleTo(1f, 1f, 0.1f)))
                    }
                    else -> panels.hud.fail(r)
                }
            }
        }
    }
    
    override fun touchUp(e: InputEvent, x: Float, y: Float, p: Int, b: Int) {
        ghost?.remove()
        ghost = null
        panels.holdRebuild = false
        // A tap feeds every hungry animal and delays each effect 0.08 s more than the one before,
        // giving 0.08, 0.16 and 0.24.
        if (!moved) for (i in placed.animals.indices) if (placed.animals[i].hungry()
            && panels.farm.feed(placed, i, panels.now()) is Result.Ok
        ) { fed++; panels.fedFx(cells[i], fed * 0.08f) }
        // Only a tap that fed nothing reports a failure: "inputs" when no feed is in stock,
        // otherwise "busy".
        if (fed == 0 && !moved) panels.hud.fail(Result.Fail(if (panels.farm.count(def.feed) == 0) "inputs" else "busy"))
        if (fed > 0) panels.g.tutorial.event("fed")
        panels.rebuild()
    }
}
