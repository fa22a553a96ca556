package app.comparators;

import listeners.DoneListener;

import sorting.ValueComparator;

import util.ValueComparisons;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator whose behaviour is chosen by {@code kind}: 0 compares by a list of
 * selectors, 1 and 2 delegate to a two-argument function, anything else compares
 * map entries by their values.
 */
public final class DispatchingComparator implements Comparator {
    public final int kind;
    public final Object delegate;

    public DispatchingComparator(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object p0, Object p1) {
        switch (this.kind) {
            case 0: {
                final DoneListener[] selectors = (DoneListener[]) this.delegate;
                // Stays 0 when the selector array is empty or every selector ties, so such
                // elements compare equal.
                int result = 0;
                // First selector that tells the two apart decides the order
                for (DoneListener selector : selectors) {
                    final int n = ValueComparisons.compareValues((Comparable) selector.invoke(p0), (Comparable) selector.invoke(p1));
                    if (n != 0) {
                        result = n;
                        break;
                    }
                }
                return result;
            }
            case 1: {
                // The returned number is cut to an int, so a result such as 0.7 or -0.7 becomes 0
                // and the two arguments count as equal.
                return ((Number) ((functions.BinaryInvoker) this.delegate).invoke(p0, p1)).intValue();
            }
            case 2: {
                return ((Number) ((functions.BinaryInvoker) this.delegate).invoke(p0, p1)).intValue();
            }
            default: {
                // Both arguments must be Map.Entry here; keys are ignored, so entries with equal
                // values tie.
                final Map.Entry entry = (Map.Entry) p0;
                final Map.Entry entry2 = (Map.Entry) p1;
                return ((ValueComparator) this.delegate).compare(entry.getValue(), entry2.getValue());
            }
        }
    }
}
