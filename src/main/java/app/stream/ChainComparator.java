/*
 * Comparator whose mode decides both the type of the compared values and what delegate holds.
 * Modes 0, 1 and the default apply a primary comparator and then a tie-break; mode 2 uses a
 * ConnectivityManager to sort networks. A delegate or values of a different type than the mode
 * expects fail with a ClassCastException.
 */
package app.stream;

import android.net.ConnectivityManager;
import android.net.Network;
import kotlin.Triple;
import app.uvc.CaptureMode;
import app.uvc.FpsTieBreakComparator;

import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public final class ChainComparator implements Comparator {
    public final int mode;
    public final Object delegate;

    public ChainComparator(int mode, Object delegate) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
            // Ties left by the delegate are broken by the third element of each Triple, in natural
            // order.
            case 0: {
                int primary = ((OrderComparator) delegate).compare(a, b);
                if (primary != 0) {
                    return primary;
                } else {
                    Triple moveA2 = (Triple) a;
                    return kotlin.comparisons.ComparisonsKt.compareValues((Comparable) moveA2.getThird(), (Comparable) ((Triple) b).getThird());
                }
            }
            case 1: {
                int rankCompare = ((OrderComparator) delegate).compare(a, b);
                if (rankCompare != 0) {
                    return rankCompare;
                }

                // Ties are broken case-insensitively by lowercasing both strings in Locale.ROOT,
                // so the device locale can't change the order.
                String moveA2 = (String) a;
                Locale localeA2 = Locale.ROOT;
                String a2 = moveA2.toLowerCase(localeA2);
                String b2 = ((String) b).toLowerCase(localeA2);
                return kotlin.comparisons.ComparisonsKt.compareValues(a2, b2);
            }
            case 2: {
                Network moveA2 = (Network) a;
                ConnectivityManager connectivityManager = (ConnectivityManager) delegate;
                // The active network maps to 0 and any other network to 1, so the active one sorts
                // first; the active network is queried again for each operand.
                int a2 = !Objects.equals(moveA2, connectivityManager.getActiveNetwork()) ? 1 : 0;
                int b2 = !Objects.equals((Network) b, connectivityManager.getActiveNetwork()) ? 1 : 0;
                return kotlin.comparisons.ComparisonsKt.compareValues(a2, b2);
            }
            default:
                int primary = ((FpsTieBreakComparator) delegate).compare((CaptureMode) a, (CaptureMode) b);
                if (primary != 0) {
                    return primary;
                }

                // After the delegate's ordering, modes of type 7 sort before every other type.
                Integer fpsB2 = ((CaptureMode) a).type == 7 ? 0 : 1;
                Integer fpsA2 = ((CaptureMode) b).type == 7 ? 0 : 1;
                return kotlin.comparisons.ComparisonsKt.compareValues(fpsB2, fpsA2);
        }
    }
}
