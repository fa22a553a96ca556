/*
 * Holds one step as a kind code with optional position, duration, loop name and carry flag; the
 * companion factories build the walk, work and inside kinds.
 */
package com.zalrezo

class Step(
    val kind: Int,
    val x: Float = 0f,
    val y: Float = 0f,
    val secs: Float = 0f,
    val loop: String = "",
    val carry: Boolean = false,
) {
    companion object {
        /**
         * EXIT and ENTER have no factory, so those steps are built through the constructor.
         */
        const val WALK = 0; const val WORK = 1; const val INSIDE = 2; const val EXIT = 3; const val ENTER = 4

        fun walk(x: Float, y: Float, carry: Boolean = false) = Step(WALK, x, y, carry = carry)

        fun work(loop: String, secs: Float) = Step(WORK, 0f, 0f, secs, loop)

        fun inside(secs: Float) = Step(INSIDE, 0f, 0f, secs)
    }
}
