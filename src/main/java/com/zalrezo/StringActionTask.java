/*
 * Captures one text value. A no-argument invoke passes it to one of eight handlers across Cloud,
 * CloudNudgeKt, MarketPanelKt, Panels and Social, chosen by kind, and returns the result.
 */
package com.zalrezo;

import N4.a_2;

/** Forwards the captured text to the handler selected by {@code kind}. */
public final class StringActionTask implements a_2 {
    public final int kind;
    public final String text;

    public StringActionTask(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 6 each map to one branch; 7 and every other value, negatives included, reach
        // befriendCheck. For example, kind 4 calls setOfferErrorText(text).
        switch (kind) {
            case 0: {
                return Cloud.queueCloudWork(text);
            }
            case 1: {
                return CloudNudgeKt.hideFilledNudge(text);
            }
            case 2: {
                return MarketPanelKt.setButtonText(text);
            }
            case 3: {
                return MarketPanelKt.setFindItem(text);
            }
            case 4: {
                return Panels.setOfferErrorText(text);
            }
            case 5: {
                return Panels.ping1(text);
            }
            case 6: {
                return Panels.askLabel(text);
            }
            default: {
                return Social.befriendCheck(text);
            }
        }
    }
}
