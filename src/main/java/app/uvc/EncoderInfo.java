/*
 * Immutable description of one encoder candidate: its codec name, codec family, whether it runs in
 * hardware, a kbps range and a format filter. Equality and hashing cover all six fields, so two
 * candidates are equal only when every field matches.
 */
package app.uvc;

public final class EncoderInfo {
    public final String name;
    public final String codec;
    public final boolean hardware;
    public final int minKbps;
    public final int maxKbps;
    public final CodecFormatFilter supports;

    public EncoderInfo(String name, String codec, boolean hardware, int minKbps, int maxKbps,
            CodecFormatFilter supports) {
        this.name = name;
        this.codec = codec;
        this.hardware = hardware;
        this.minKbps = minKbps;
        this.maxKbps = maxKbps;
        this.supports = supports;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof EncoderInfo) {
                EncoderInfo other = (EncoderInfo) o;
                // name, codec and supports are dereferenced directly here and in hashCode, so all
                // three must be non-null.
                if (name.equals(other.name) && codec.equals(other.codec) && hardware == other.hardware
                        && minKbps == other.minKbps && maxKbps == other.maxKbps && supports.equals(other.supports)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with the multiplier 31, each step adding the next
        // field's hash and then multiplying, so objects equal under equals hash alike.
        int result = (codec.hashCode() + name.hashCode() * 31) * 31;
        int withHardware = (Boolean.hashCode(hardware) + result) * 31;
        int withMin = (Integer.hashCode(minKbps) + withHardware) * 31;
        int withMax = (Integer.hashCode(maxKbps) + withMin) * 31;
        return supports.hashCode() + withMax;
    }

    @Override
    public final String toString() {
        return "Encoder(name=" + name + ", codec=" + codec + ", hardware=" + hardware + ", minKbps=" + minKbps
                + ", maxKbps=" + maxKbps + ", supports=" + supports + ")";
    }
}
