/*
 * Drags a tool from its icon over the farm: touchDown dims the icon and shows a ghost, each move
 * maps the pointer to ground coordinates and applies the tool along the path, and touchUp restores
 * the icon, falling back to the last field.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Scaling
import kotlin.math.max

/** Drags a tool across the fields with a ghost icon, applying it to every field
 *  tile passed over. */
class ToolDragListener(
    private val icon: Actor, private val region: TextureRegion, private val hud: Hud, private val onApply: (Placed, Long) -> Boolean
) : InputListener() {
    /**
     * last and hasLast carry the previous ground point from one move to the next; any records
     * whether onApply succeeded during this drag.
     */
    var ghost: Image? = null; val last = Vector2(); var hasLast = false; var any: Boolean = false
    fun move(sx: Float,sy: Float) {
        ghost?.setPosition(sx - 30f, sy - 20f)
        val screen = hud.stage.stageToScreenCoordinates(Vector2(sx, sy))
        val gp = hud.g.view.ground(
            screen.x,
            screen.y
        ).cpy()
        // The first move of a drag starts at the current point, so only the tile under it is
        // tried.
        val from = if (hasLast) last.cpy() else gp
        // Step along the path so fast drags don't skip tiles.
        val steps = max(1, (from.dst(gp) / 0.25f).toInt())
        for (i in 1..steps) {
            val q = from.cpy().lerp(gp, i.toFloat() / steps); val pl = hud.farm.at(MathUtils.floor(q.x), MathUtils.floor(q.y))
            // A tile crossed by several samples is passed to onApply each time; only a true result
            // sets any and plays the sound.
            if (pl != null && pl.def.isField && onApply(pl, hud.now())) { any = true; Sfx.plant() }
        }
        last.set(gp)
        hasLast = true
    }

    override fun touchDown(e: InputEvent, x: Float, y: Float, p: Int, b: Int): Boolean {
        any = false
        hasLast = false
        icon.color.a = 0.4f // lifted slot
        val g = Image(TextureRegionDrawable(region), Scaling.fit)
        g.setSize(96f, 96f)
        g.touchable = Touchable.disabled
        hud.fxLayer.addActor(g)
        ghost = g
        move(e.stageX, e.stageY); return true
    }

    override fun touchDragged(e: InputEvent, x: Float, y: Float, p: Int) { move(e.stageX, e.stageY); }
    override fun touchUp(e: InputEvent, x: Float, y: Float, p: Int, b: Int) {
        ghost?.remove()
        ghost=null
        icon.color.a = 1f
        // If the drag reached no field, the tool goes to the last field instead.
        val direct = hud.g.ctl.lastField; if (!any && direct != null) { onApply(direct, hud.now()); }
        hud.closeTransient()
        hud. g.tutorial.event("field")
    }
}
