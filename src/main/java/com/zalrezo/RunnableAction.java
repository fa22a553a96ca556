/*
 * Adapts a functions.Action to Runnable by passing it to one of nine static runners, named for
 * background, cloud, contest, harvest, market, rank or social work. run returns nothing, so the
 * caller gets back no result from the action.
 */
package com.zalrezo;

public final class RunnableAction implements Runnable {
    public final int kind;
    public final functions.Action action;

    public RunnableAction(final functions.Action action, final int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void run() {
        // Kinds 0 to 7 each choose one runner. Kind 8 and any out-of-range value go to
        // Social.runSocialTaskLater.
        switch (this.kind) {
            case 0: {
                Background.runAction(this.action);
                return;
            }
            case 1: {
                Background.runActionLater(this.action);
                return;
            }
            case 2: {
                Cloud.runCloudTask(this.action);
                return;
            }
            case 3: {
                Contest.runContestTask(this.action);
                return;
            }
            case 4: {
                HarvestPanelsKt.runHarvestTask(this.action);
                return;
            }
            case 5: {
                PlayerMarket.runOnMarketThread(this.action);
                return;
            }
            case 6: {
                Rank.runOnRankThread(this.action);
                return;
            }
            case 7: {
                Social.runOnSocialThread(this.action);
                return;
            }
            default: {
                Social.runSocialTaskLater(this.action);
            }
        }
    }
}
