/*
 * Captures panels and one rank row. A no-argument invoke passes them as (panels, row) to one of
 * four RankPanelKt handlers chosen by the kind given at construction.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured panels and rank row to the {@link RankPanelKt}
 *  handler selected by {@code kind}. */
public final class RankPanelTask implements a_2 {
    public final int kind;
    public final Panels panels;
    public final RankRow row;

    public RankPanelTask(Panels panels, RankRow row, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.row = row;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 2 have their own branches; 3 and every other value reach reportRow, so a kind
        // outside 0 to 3 still runs reportRow.
        switch (kind) {
            case 0: {
                return RankPanelKt.visitRow(panels, row);
            }
            case 1: {
                return RankPanelKt.confirmReport(panels, row);
            }
            case 2: {
                return RankPanelKt.visitMiniRow(panels, row);
            }
            default: {
                return RankPanelKt.reportRow(panels, row);
            }
        }
    }
}
