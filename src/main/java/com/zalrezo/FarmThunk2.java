package com.zalrezo;

// Callback that forwards a farm to the handler chosen by selector.
public final class FarmThunk2 implements N4.a_2 {
    public final int selector;
    public final Farm farm;

    public FarmThunk2(Farm farm, int selector) {
        this.selector = selector;
        this.farm = farm;
    }

    @Override
    public Object invoke() {
        // Selector 0 returns the isles. Every other value runs onOldPointsDone.
        switch (selector) {
            case 0: return Farm.getIsles2(farm);
            default: return Social.onOldPointsDone(farm);
        }
    }
}
