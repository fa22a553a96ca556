/*
 * Wraps one of five callbacks as a no-argument function object, where the kind code picks which
 * helper runs with the stored target and flag.
 */
package com.zalrezo

class PanelsAction private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val flag: Boolean
) : () -> Any? {

    constructor(panels: Panels, kind: Int, flag: Boolean) : this(kind, panels, flag)

    /**
     * This constructor fixes kind at 4, so invoke takes the else branch.
     */
    constructor(flag: Boolean, target: kotlin.jvm.internal.v_2) : this(4, target, flag)

    /** Runs the callback selected by [kind]. */
    override fun invoke(): Any? = when (kind) {
        0 -> harvestHallActor(target as Panels, flag)
        1 -> Panels.giftsAction(target as Panels, flag)
        2 -> Panels.giftAction(target as Panels, flag)
        3 -> Panels.pageTileAction(target as Panels, flag)
        else -> shutDialogIfNeeded(flag, target as kotlin.jvm.internal.v_2)
    }
}
