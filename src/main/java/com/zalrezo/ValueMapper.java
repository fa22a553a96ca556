/*
 * Casts its one argument to the type a static helper expects, chosen by kind, and returns that
 * helper's result. The helpers belong to Perf, PlayServices, PlayerMarket, Purchases, Rank,
 * Remote, Save and Social. Kind is the only state captured. If the argument has the wrong type for
 * the chosen kind, the error appears only when invoke runs, as a ClassCastException.
 */
package com.zalrezo;

import java.util.Map;

public final class ValueMapper implements N4.l {
    public final int kind;

    /**
     * Kinds 0 to 28 are handled explicitly; any other value reaches Social.onSaid, which expects a
     * String.
     */
    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.kind) {
            case 0:
                result = Perf.formatAlloc((Map.Entry) obj);
                break;
            case 1:
                result = PlayServices.isSubscriptionId((String) obj);
                break;
            case 2:
                result = PlayServices.isNotSubscription((String) obj);
                break;
            // Kinds 3 and 4 take a single boxed Byte per call.
            case 3:
                result = PlayServices.debugDeviceHexByte((Byte) obj);
                break;
            case 4:
                result = PlayServices.accountIdHexByte((Byte) obj);
                break;
            case 5:
                result = PlayerMarket.friendFirstKey((PlayerLot) obj);
                break;
            case 6:
                result = PlayerMarket.recentFirstKey((PlayerLot) obj);
                break;
            case 7:
                result = PlayerMarket.ignoreSettleDone((Boolean) obj);
                break;
            case 8:
                result = PlayerMarket.ignoreText((String) obj);
                break;
            case 9:
                result = PlayerMarket.ignoreLoadDone((Boolean) obj);
                break;
            case 10:
                result = Purchases.noop((Integer) obj);
                break;
            case 11:
                result = Rank.showLevelBoards((Map) obj);
                break;
            // Kinds 12 through 25 form a block of fourteen Remote setters, each taking an Integer.
            // Shifting any case number here sends existing callers' values to a different setter.
            case 12:
                result = Remote.setVideoCash((Integer) obj);
                break;
            case 13:
                result = Remote.setResumeGapMinutes((Integer) obj);
                break;
            case 14:
                result = Remote.setSeasonLevel((Integer) obj);
                break;
            case 15:
                result = Remote.setWinCash((Integer) obj);
                break;
            case 16:
                result = Remote.setPaidWins((Integer) obj);
                break;
            case 17:
                result = Remote.setLifeMinutes((Integer) obj);
                break;
            case 18:
                result = Remote.setInterEvery((Integer) obj);
                break;
            case 19:
                result = Remote.setInterGapMs((Integer) obj);
                break;
            case 20:
                result = Remote.setBotPct((Integer) obj);
                break;
            case 21:
                result = Remote.setVideoCoinShare((Integer) obj);
                break;
            case 22:
                result = Remote.setOrderAdBonus((Integer) obj);
                break;
            case 23:
                result = Remote.setCoinPackLevelStep((Integer) obj);
                break;
            case 24:
                result = Remote.setXpMid((Integer) obj);
                break;
            case 25:
                result = Remote.setResumeAwayMinutes((Integer) obj);
                break;
            // Kinds 26 to 28 are Save checks: 26 takes an Integer, while 27 and 28 take a Placed.
            case 26:
                result = Save.isPlotOnIsle((Integer) obj);
                break;
            case 27:
                result = Save.overlapsBlockedTerrain((Placed) obj);
                break;
            case 28:
                result = Save.hasIsleMismatch((Placed) obj);
                break;
            // Reached for any kind other than 0 to 28.
            default:
                result = Social.onSaid((String) obj);
                break;
        }
        return result;
    }
}
