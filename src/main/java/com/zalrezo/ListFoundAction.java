/*
 * Holds three arguments for a rank, rank panel or town visit call and makes that call when
 * invoked. The meaning of the generic fields changes with kind, so each constructor must be used
 * only with the kinds whose casts it satisfies.
 */
package com.zalrezo;

import java.util.List;

public final class ListFoundAction implements functions.Action {
    public final int kind;
    public final Object first;
    public final Object third;
    public final Object second;

    /**
     * Meant for kinds 0 and 1: third must be a List for kind 0 or a Panels for kind 1. Passing
     * kind 2 here makes the default branch cast a String to Farm and throw ClassCastException.
     */
    public ListFoundAction(final int kind, final Object third, final String first, final String second) {
        this.kind = kind;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    /**
     * Always sets kind 2, which matches the Farm, OnlineTown and DoneListener casts in the default
     * branch.
     */
    public ListFoundAction(final Farm farm, final OnlineTown town, final functions.DoneListener third) {
        this.kind = 2;
        this.first = farm;
        this.second = town;
        this.third = third;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                final List list = (List)this.third;
                final String s = (String)this.second;
                return Rank.onRankLoaded((String)this.first, s, list);
            }
            case 1: {
                final String s2 = (String)this.second;
                return RankPanelKt.onPlayerSelected((String)this.first, (Panels)this.third, s2);
            }
            default: {
                final functions.DoneListener doneListener = (functions.DoneListener)this.third;
                return Social.onTownVisited((Farm)this.first, (OnlineTown)this.second, doneListener);
            }
        }
    }
}
