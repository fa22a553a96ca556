/*
 * An immutable record of one ranking result and its rewards. Nine values are set once in the
 * constructor and read back through getters, with no checks and no derived values.
 */
package com.zalrezo;

public final class RankPrize {
    private final int band;
    private final int cash;
    private final int coins;
    private final String decor;
    private final int of;
    private final int place;
    private final int pts;
    private final int tools;
    private final int week;

    /**
     * The argument order is week, place, of, band, pts, cash, tools, coins, decor. Eight of them
     * are ints, so a swapped pair still compiles. decor may be null, because nothing checks it.
     */
    public RankPrize(int week, int place, int of, int band, int pts, int cash, int tools, int coins, String decor) {
        this.week = week;
        this.place = place;
        this.of = of;
        this.band = band;
        this.pts = pts;
        this.cash = cash;
        this.tools = tools;
        this.coins = coins;
        this.decor = decor;
    }

    public final int getWeek() {
        return this.week;
    }

    public final int getPlace() {
        return this.place;
    }

    public final int getOf() {
        return this.of;
    }

    public final int getBand() {
        return this.band;
    }

    public final int getPts() {
        return this.pts;
    }

    public final int getCash() {
        return this.cash;
    }

    public final int getTools() {
        return this.tools;
    }

    public final int getCoins() {
        return this.coins;
    }

    public final String getDecor() {
        return this.decor;
    }
}
