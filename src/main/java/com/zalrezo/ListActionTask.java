/*
 * Captures one list and, on a no-argument invoke, hands it to one of eight Social handlers picked
 * by kind, returning that handler's result. The field holds the list reference itself, so changes
 * made to the list before invoke are seen by the handler.
 */
package com.zalrezo;

import N4.a_2;
import java.util.List;

/** Forwards the captured list to the {@link Social} handler selected by
 *  {@code kind}. */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ListActionTask implements a_2 {
    public final int kind;
    public final List items;

    public ListActionTask(List items, int kind) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 6 map one-to-one onto the explicit branches; 7 and every other value,
        // negatives included, go to loadHelpList.
        switch (kind) {
            case 0: {
                return Social.onRequestsLoaded(items);
            }
            case 1: {
                return Social.loadInviteRows(items);
            }
            case 2: {
                return Social.onClubRowsLoaded(items);
            }
            case 3: {
                return Social.loadClubStats(items);
            }
            case 4: {
                return Social.onRowsLoaded(items);
            }
            case 5: {
                return Social.onClubLoaded(items);
            }
            case 6: {
                return Social.loadGifts2(items);
            }
            default: {
                return Social.loadHelpList(items);
            }
        }
    }
}
