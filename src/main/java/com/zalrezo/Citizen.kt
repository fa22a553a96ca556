/*
 * Holds a walking citizen's state: role, optional home, position, queued plan steps and the
 * current step.
 */
package com.zalrezo

import com.badlogic.gdx.math.MathUtils

class Citizen(
    val role: String,
    val home: Placed?,
    var x: Float,
    var y: Float) {
    val plan = ArrayDeque<Step>()
    /**
     * Starts at a random value between 0 and 8.
     */
    var anim = MathUtils.random(8f)
    var street: FloatArray? = null
    var inside = false
    var done = false
    var alpha = 1f
    var back = false
    var flip = false
    var carryNow = false
    var t = 0f
    var step: Step? = null
    /** -1 until a walker look has been chosen. */
    var walkerVariant = -1
}
