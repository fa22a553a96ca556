/*
 * On invoke, calls one of thirty static functions on the captured Panels, chosen by kind, and
 * returns its result. Kinds 0 to 24 go to Panels itself, 25 to PlanPanelKt, 26 to ProfileKt, 27
 * and 28 to RankPanelKt, and anything else to ValuePanelsKt.valueTitle. Because the target is
 * chosen only by an integer, renumbering or inserting a case changes what every existing caller
 * gets.
 */
package com.zalrezo;

public final class PanelsRefresher implements N4.a_2 {
    public final int kind;
    public final Panels panels;

    /**
     * Kind comes first here, unlike sibling thunks that take it last. A kind outside 0..28 is not
     * rejected; it runs the default branch.
     */
    public PanelsRefresher(int kind, Panels panels) {
        this.kind = kind;
        this.panels = panels;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Panels.giftsAction(this.panels);
            case 1:
                return Panels.shortPackTapAction(this.panels);
            case 2:
                return Panels.shortAction(this.panels);
            case 3:
                return Panels.exitAction(this.panels);
            case 4:
                return Panels.cloudRowAction(this.panels);
            case 5:
                return Panels.expandText(this.panels);
            case 6:
                return Panels.runShortBox(this.panels);
            case 7:
                return Panels.exitAction2(this.panels);
            case 8:
                return Panels.barnTitle(this.panels);
            case 9:
                return Panels.barnActor(this.panels);
            case 10:
                return Panels.sheetClose(this.panels);
            case 11:
                return Panels.calendarTitle(this.panels);
            case 12:
                return Panels.winAction(this.panels);
            case 13:
                return Panels.settingsAction3(this.panels);
            case 14:
                return Panels.settingsAction4(this.panels);
            case 15:
                return Panels.settingsRowAction(this.panels);
            case 16:
                return Panels.settingsAction2(this.panels);
            case 17:
                return Panels.settingsAction5(this.panels);
            case 18:
                return Panels.settingsToggleAction(this.panels);
            case 19:
                return Panels.calendarPanel(this.panels);
            case 20:
                return Panels.settingsCloseAction(this.panels);
            case 21:
                return Panels.settingsFlag(this.panels);
            case 22:
                return Panels.settingsAction(this.panels);
            case 23:
                return Panels.collectionTitle(this.panels);
            case 24:
                return Panels.packCardTitle2(this.panels);
            case 25:
                return PlanPanelKt.xpFraction(this.panels);
            case 26:
                return ProfileKt.closeProfile(this.panels);
            case 27:
                return RankPanelKt.reopenRank(this.panels);
            case 28:
                return RankPanelKt.cacheKey(this.panels);
            // Reached for kind 29 and also for any negative or larger value.
            default:
                return ValuePanelsKt.valueTitle(this.panels);
        }
    }
}
