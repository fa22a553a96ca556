/*
 * Immutable record of a level number with its xp, coins and cash values. They are set once in the
 * constructor, in that order, and read through getters; nothing here checks their ranges.
 */
package com.zalrezo;

public final class LevelDef {
    private final int cash;
    private final int coins;
    private final int level;
    private final int xp;

    public LevelDef(int level, int xp, int coins, int cash) {
        this.level = level;
        this.xp = xp;
        this.coins = coins;
        this.cash = cash;
    }

    public final int getCash() {
        return this.cash;
    }

    public final int getCoins() {
        return this.coins;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getXp() {
        return this.xp;
    }
}
