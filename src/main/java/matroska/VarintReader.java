/*
 * Reads variable-length integers whose byte count is given by the highest set bit of the first
 * byte: 0x80 means one byte, 0x40 two, and so on up to 0x01 for eight. The raw bytes collect in
 * scratch. readState records that the first byte has already been consumed.
 */
package matroska;

import app.extractor.ExtractorInput;

public final class VarintReader {
    /**
     * Entry i is the marker bit for a varint of i+1 bytes.
     */
    public static final long[] LENGTH_MASKS = new long[]{1L << 7, 1L << 6, 1L << 5, 1L << 4, 1L << 3, 1L << 2, 1L << 1, 1L << 0};

    public final byte[] scratch;
    public int readState;
    public int varintLength;

    public VarintReader() {
        scratch = new byte[8];
    }

    public static long decodeVarint(byte[] varint, int length, boolean removeMask) {
        // With bytes 0x40 0x02 and length 2, removing the mask gives 0, then (0 << 8) | 0x02 = 2.
        // Keeping the mask gives 0x4002 = 16386.
        long value = 0xFFL & varint[0];
        if (removeMask) {
            value &= ~LENGTH_MASKS[length - 1];
        }
        for (int i = 1; i < length; i++) {
            value = value << 8;
            value |= (0xFFL & varint[i]);
        }
        return value;
    }

    // Returns -1 at the end of input and -2 when the varint is longer than maxLength.
    public long readVarint(ExtractorInput input, boolean allowEndOfInput, boolean removeMask, int maxLength) {
        // State 1 survives if readFully below throws, so a retry skips the first byte already held
        // in scratch.
        if (readState == 0) {
            if (!input.readFullyOrEnd(scratch, 0, 1, allowEndOfInput)) {
                return -1L;
            }
            int firstByte = scratch[0] & 0xFF;
            int length = -1;
            for (int i = 0; i < LENGTH_MASKS.length; i++) {
                long mask = LENGTH_MASKS[i];
                if ((firstByte & mask) != 0) {
                    length = i + 1;
                    break;
                }
            }
            this.varintLength = length;
            // A zero first byte has no marker bit, so its length is unknown.
            if (length == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            } else {
                readState = 1;
            }
        }
        if (this.varintLength > maxLength) {
            // The extra bytes of an over-long varint are not consumed.
            readState = 0;
            return -2L;
        }
        if (varintLength != 1) {
            input.readFully(scratch, 1, this.varintLength - 1);
        }
        readState = 0;
        return decodeVarint(scratch, this.varintLength, removeMask);
    }

}
