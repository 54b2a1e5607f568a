package app.uvc;

import android.hardware.usb.UsbDevice;

import java.util.Comparator;

/**
 * Kind 0 orders USB devices by device name; any other kind orders encoder infos by
 * {@code hardware}, descending.
 */
public final class SortOrderComparator implements Comparator {
    public final int kind;

    public SortOrderComparator( int kind ) {
        this.kind = kind;
    }

    @Override public int compare( Object a, Object b ) {
        switch (this.kind) {
            case 0:
                String aName = ((UsbDevice) a).getDeviceName( );
                String bName = ((UsbDevice) b).getDeviceName( );
                // Device names are compared in ascending order.
                return kotlin.comparisons.ComparisonsKt.compareValues( aName, bName );
            default:
                EncoderInfo aInfo = (EncoderInfo) a;
                // Arguments are swapped so higher hardware values sort first.
                return kotlin.comparisons.ComparisonsKt.compareValues( ((EncoderInfo) b).hardware, aInfo.hardware );
        }
    }
}
