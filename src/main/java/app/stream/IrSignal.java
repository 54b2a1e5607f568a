/*
 * Holds one infrared code as a carrier frequency in Hz and a list of microsecond timings, with
 * even indices as pulses and odd ones as spaces. The constructor stores the list it is given, so
 * later changes to that list show through. equals and hashCode both cover the two fields.
 */
package app.stream;

import java.util.ArrayList;

public final class IrSignal {
    public final int carrierHz;
    public final ArrayList<Integer> timingsUs;

    public IrSignal(int i, ArrayList<Integer> arrayList) {
        this.carrierHz = i;
        this.timingsUs = arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof IrSignal)) {
                return false;
            }
            IrSignal irSignal = (IrSignal) obj;
            if (this.carrierHz != irSignal.carrierHz || !this.timingsUs.equals(irSignal.timingsUs)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields the same way equals compares them, so equal signals hash alike.
        return this.timingsUs.hashCode() + (Integer.hashCode(this.carrierHz) * 31);
    }

    @Override
    public final String toString() {
        return "IrSignal(carrierHz=" + this.carrierHz + ", timingsUs=" + this.timingsUs + ')';
    }
}
