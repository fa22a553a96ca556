/*
 * Lets a raw Comparator sort draw items in the depth order defined by WorldView.byDepth.
 */
package com.zalrezo;

import java.util.Comparator;

public final class DrawItemComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return WorldView.byDepth((WorldView.DrawItem) first, (WorldView.DrawItem) second);
    }
}
