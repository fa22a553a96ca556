/*
 * Switches match-3 flags, music and the harvest timestamp only when the group truly moves between
 * no stage and a stage, which it judges by comparing the previous stage with the new one.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage

/** Root of the match-3 screen; reacts to being added to and removed from the stage. */
open class M3RootGroup(private val panels: Panels) : Group() {
    override fun setStage(stage: Stage?) {
        val before=getStage(); super.setStage(stage)
        if (stage!=null&&before==null){ M3Play.covering=true; Music.fair = true; panels.farm.harvest.hallAt=Clock.now() }
        if (stage==null&&before!=null){
            M3Play.covering=false; panels.farm.harvest.hallAt=Clock.now(); Music.fair = false
            // Runs later on the render thread, frees the match-3 art, then pays out any earnings
            // once and zeroes them.
            Gdx.app.postRunnable {
                val hud=panels.hud
                M3Art.release(); val p=M3Play.INSTANCE
                if (!p.covering && p.earned>0){ hud.rewardFromCenter(emptyMap(),p.earned,0); p.earned=0 }
            }
        }
    }
}
