/*
 * Immutable row pairing a level with three integer amounts named coins, cash and tools, read only
 * through getters. The constructor order is level, coins, cash, tools, which differs from the
 * field declaration order.
 */
package com.zalrezo;

public final class InviteStep {
    private final int cash;
    private final int coins;
    private final int level;
    private final int tools;

    public InviteStep(int level, int coins, int cash, int tools) {
        this.level = level;
        this.coins = coins;
        this.cash = cash;
        this.tools = tools;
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

    public final int getTools() {
        return this.tools;
    }
}
