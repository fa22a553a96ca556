/*
 * Holds three untyped slots and a number, and on invoke casts its one argument and the slots
 * according to kind, then forwards everything to one of four static handlers in Contest,
 * PlayerMarket, Rank or Social. The two narrow constructors fix kind at 2 or 3. The general
 * constructor takes kind from the caller, so kinds 0 and 1 can only come from it. Each kind must
 * be paired with matching slot types, because every branch casts without checks and a mismatch
 * throws ClassCastException only when invoke runs.
 */
package com.zalrezo;

import java.util.Map;

public final class CloudContestHandler implements N4.l {
    public final int kind;
    public final int number;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * General form where the caller sets kind. Its parameter order is first, second, number,
     * callback, kind, which differs from the other two constructors.
     */
    public CloudContestHandler(Object first, Object second, int number, N4.l callback, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.number = number;
        this.third = callback;
    }

    /**
     * Fixes kind 2, the Rank.fetchClosedWeek branch, which needs a Map argument at invoke time.
     */
    public CloudContestHandler(CloudBackend cloudBackend, int number, String key, Farm farm) {
        this.kind = 2;
        this.first = cloudBackend;
        this.number = number;
        this.second = key;
        this.third = farm;
    }

    /**
     * Fixes kind 3, which ends up in the default Social.claimCodeReply branch.
     */
    public CloudContestHandler(String first, String second, Farm farm, int number) {
        this.kind = 3;
        this.first = first;
        this.second = second;
        this.third = farm;
        this.number = number;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        // Kinds 0 and 1 expect a Boolean argument, and unboxing a null throws
        // NullPointerException; the remaining branches expect a Map.
        switch (this.kind) {
            case 0:
                {
                    boolean booleanValue = ((Boolean) obj).booleanValue();
                    ContestBook contestBook = (ContestBook) this.first;
                    ContestEntry contestEntry = (ContestEntry) this.second;
                    N4.l callback = (N4.l) this.third;
                    result = Contest.queueVote(contestBook, contestEntry, this.number, callback, booleanValue);
                    break;
                }
            case 1:
                {
                    boolean booleanValue = ((Boolean) obj).booleanValue();
                    result = PlayerMarket.deleteClosed((CloudBackend) this.first, (String) this.second, this.number, (N4.l) this.third, booleanValue);
                    break;
                }
            case 2:
                {
                    Farm farm = (Farm) this.third;
                    Map map = (Map) obj;
                    CloudBackend cloudBackend = (CloudBackend) this.first;
                    String key = (String) this.second;
                    result = Rank.fetchClosedWeek(cloudBackend, this.number, key, farm, map);
                    break;
                }
            // Any kind other than 0, 1 or 2 lands here, so a kind outside 0..3 given to the
            // general constructor is treated as kind 3.
            default:
                {
                    Map map = (Map) obj;
                    String second = (String) this.second;
                    Farm farm = (Farm) this.third;
                    result = Social.claimCodeReply((String) this.first, second, farm, this.number, map);
                    break;
                }
        }
        return result;
    }
}
