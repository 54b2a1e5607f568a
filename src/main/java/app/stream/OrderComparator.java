/*
 * Orders values according to mode: Triples by the product of their first two numbers, or strings
 * by their position in IrController.commandNames.
 */
package app.stream;

import kotlin.Triple;

import java.util.Comparator;
import java.util.List;

public final class OrderComparator implements Comparator {

    public final int mode;

    public OrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            case 0: {
                Triple a2 = (Triple) a;
                Triple b2 = (Triple) b;
                // Example: (2, 3, x) has key 6 and sorts before (4, 2, y), which has key 8; equal
                // products compare as 0.
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((Number) a2.getFirst()).intValue() * ((Number) a2.getSecond()).intValue()), Integer.valueOf(((Number) b2.getFirst()).intValue() * ((Number) b2.getSecond()).intValue()));
            }
            default: {
                String a3 = (String) a;
                String b3 = (String) b;
                List rank = IrController.commandNames;
                int i = rank.indexOf(a3);
                // Names missing from the list get Integer.MAX_VALUE, so they sort after every
                // listed name and compare equal to each other.
                if (i < 0) {
                    i = Integer.MAX_VALUE;
                }

                int j = rank.indexOf(b3);
                if (j < 0) {
                    j = Integer.MAX_VALUE;
                }

                return kotlin.comparisons.ComparisonsKt.compareValues(i, j);
            }

        }
    }
}
