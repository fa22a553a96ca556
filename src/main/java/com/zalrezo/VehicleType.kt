/*
 * Holds one vehicle kind's fixed settings; stopAt decides for each Placed whether the vehicle
 * halts, by default never, and stopSecs defaults to zero.
 */
package com.zalrezo

class VehicleType(
    val id: String,
    val speed: Float,
    val weight: Float,
    val stopSecs: Float = 0f,
    val stopAt: (Placed) -> Boolean = { false },
    val farmTracks: Boolean = false, val big: Boolean = false, val minTown: Int = 0, val len: Float = 0.85f,
    val siren: Boolean = false,
    val stack: Boolean = false,
    val electric: Boolean = false,
    val needs: String? = null,
)
