/*
 * Forwards a Panels instance to one of thirty static functions in the account, builders, cloud
 * nudge, club, contest and events panel code, picked by the selector fixed at construction. It has
 * the same fields and constructor layout as PanelThunk but a separate numbering, so each selector
 * must be read against this class's own table.
 */
package com.zalrezo;

// Callback that forwards to the panel handler chosen by selector.
public final class PanelViewThunk implements N4.a_2 {
    public final int selector;
    public final Panels panels;

    /**
     * Any int is accepted; nothing checks the selector against the cases in invoke.
     */
    public PanelViewThunk(int selector, Panels panels) {
        this.selector = selector;
        this.panels = panels;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            // Cases are grouped by panel: 0 to 7 account, 8 to 10 builders, 11 to 14 cloud nudge,
            // 15 to 21 club, 22 to 26 contest, and 27 onward events.
            case 0: return AccountPanelKt.backToSettingsFromHold(panels);
            case 1: return AccountPanelKt.deleteAccountAction(panels);
            case 2: return AccountPanelKt.backToSettingsFromWin(panels);
            case 3: return AccountPanelKt.startHoldDelete(panels);
            case 4: return AccountPanelKt.backToSettings(panels);
            case 5: return AccountPanelKt.buildAccountContent(panels);
            case 6: return AccountPanelKt.backToSettingsIfIdle(panels);
            case 7: return AccountPanelKt.buildHoldContent(panels);
            case 8: return BuildersPanelKt.hireBuilderAction(panels);
            case 9: return BuildersPanelKt.cashSummary(panels);
            case 10: return BuildersPanelKt.buildersContent(panels);
            case 11: return CloudNudgeKt.closeNudge(panels);
            case 12: return CloudNudgeKt.linkGoogleFromDoor(panels);
            case 13: return CloudNudgeKt.chooseNewFromDoor(panels);
            case 14: return CloudNudgeKt.buildDoorWindow(panels);
            case 15: return ClubPanelKt.mateStateKey(panels);
            case 16: return ClubPanelKt.openClubPanel(panels);
            case 17: return ClubPanelKt.leaveClubAndReopen(panels);
            case 18: return ClubPanelKt.sayChatNote(panels);
            case 19: return ClubPanelKt.showFriendRequestSentToast(panels);
            case 20: return ClubPanelKt.promptClubName(panels);
            case 21: return ClubPanelKt.leaveClubNow(panels);
            case 22: return ContestPanelKt.contestStateKey(panels);
            case 23: return ContestPanelKt.contestWindow(panels);
            case 24: return ContestPanelKt.contestEndsText(panels);
            case 25: return ContestPanelKt.loadBallotAction(panels);
            case 26: return ContestPanelKt.enterContest(panels);
            case 27: return EventsPanelKt.manageSubscriptionAction(panels);
            case 28: return EventsPanelKt.buyMonthlyPassAction(panels);
            // Selector 29 and any value outside 0 to 28 run buyFarmPassAction.
            default: return EventsPanelKt.buyFarmPassAction(panels);
        }
    }
}
