/*
 * Defers one of three ContestPanelKt calls on a captured Panels and ContestEntry until invoke.
 * Kind 0 visits the winner entry, kind 1 visits from the ballot, and every other value falls
 * through to voteForEntry.
 */
package com.zalrezo;

public final class ContestPanelThunk implements N4.a_2 {
    public final ContestEntry entry;
    public final int kind;
    public final Panels panels;

    public ContestPanelThunk(Panels panels, ContestEntry contestEntry, int kind) {
        this.kind = kind;
        this.panels = panels;
        this.entry = contestEntry;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ContestPanelKt.visitWinnerEntry(this.panels, this.entry);
            case 1:
                return ContestPanelKt.visitFromBallot(this.panels, this.entry);
            default:
                return ContestPanelKt.voteForEntry(this.panels, this.entry);
        }
    }
}
