/*
 * Holds the mutable motion and state values for one vehicle drive. The dimension getters read the
 * optional rig and use fixed defaults, or the type's length, when rig is null.
 */
package com.zalrezo

import com.badlogic.gdx.utils.IntSet

class Drive(val type: VehicleType, val paths: KindPaths, val rig: VehicleRig?) {
    val legs = ArrayList<Leg>(4)

    var s = 0f
    var parked = 0f
    var x = 0f
    var y = 0f
    var steer = 0f
    var k = 0f
    var alpha = 0f

    var roll = 0f
    var rollV = 0f
    var pitch = 0f
    var pitchV = 0f
    var heave = 0f

    var blocked = false
    var waiting = 0f

    var lastStop = -1
    var keysLeg: Leg? = null
    val keys = IntSet()
    var keysAt = -1f
    var tried = -1

    var leaving = false
    var pending: List<Leg>? = null

    var h = 0f

    var odoF = 0f
    var odoR = 0f

    val b: Float get() = rig?.B ?: 0.34f
    /**
     * The front value is b plus an offset. With no rig, this gives 0.34 + 0.10 = 0.44.
     */
    val front: Float get() = b + (rig?.fo ?: 0.10f)
    val rear: Float get() = rig?.rear ?: 0.11f
    val length: Float get() = rig?.len ?: type.len
}
