/*
 * Wraps the two win-panel video calls as one HitAction: invoke passes the same four fields to
 * claimWinVideo when state is 0, and to watchWinVideo for any other state.
 */
package com.zalrezo

import action.HitAction
import kotlin.jvm.internal.r_2

/** Runs one of the two win-panel video actions; [state] picks which. */
class HarvestPanelsTask2(@JvmField val ref: r_2<HitAction?>, @JvmField val harvest: Harvest, @JvmField val win: Harvest.Win, @JvmField val panels: Panels) :
    HitAction {
    @JvmField
    var state = 0

    /**
     * Putting panels first gives this overload a different signature from the primary constructor;
     * it sets state to 1, so invoke calls watchWinVideo.
     */
    constructor(ref: r_2<HitAction?>, panels: Panels, harvest: Harvest, win: Harvest.Win) : this(ref, harvest, win, panels) {
        state = 1
    }

    override fun invoke(): Any? {
        when (state) {
            0 -> return claimWinVideo(ref, harvest, win, panels)
            else -> return watchWinVideo(ref, harvest, win, panels)
        }
    }
}
