/*
 * Checks RtpPacketizer's wire output: two RTP packets across a sequence wrap, then an RTCP sender
 * report counting them.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class RtpPacketizerTest {
    @Test public void packetsCarryHeaderSequenceAndMarkerAndReportCountsPayload() {
        // Starting at sequence 65535 makes the second packet wrap to 0.
        RtpPacketizer packetizer = new RtpPacketizer(96, 0, 0x11223344, 65535, 0, 0);
        byte[] first = packetizer.packetize(new byte[]{1, 2, 3}, 90000, true);
        byte[] second = packetizer.packetize(new byte[]{4}, 93000, false);
        ByteBuffer header = ByteBuffer.wrap(first);
        // 0x80 is RTP version 2; byte 1 then sets marker bit 0x80 over payload type 96.
        assertEquals((byte) 0x80, header.get());
        assertEquals((byte) (0x80 | 96), header.get());
        assertEquals((short) 0xFFFF, header.getShort());
        assertEquals(90000, header.getInt());
        assertEquals(0x11223344, header.getInt());
        assertArrayEquals(new byte[]{1, 2, 3}, java.util.Arrays.copyOfRange(first, 12, 15));
        // The sequence wraps to 0 on the wire and the marker bit is clear.
        assertEquals(96, second[1]);
        assertEquals(0, ByteBuffer.wrap(second, 2, 2).getShort());

        ByteBuffer report = ByteBuffer.wrap(packetizer.buildSenderReport(90000, 1500, 1000000));
        assertEquals((byte) 200, report.get(1));
        assertEquals(6, report.getShort(2));
        // This is 1.5 s past the Unix epoch in NTP form: seconds 1 plus 2208988800 (1900 to 1970),
        // and a fraction of 0.5 × 2^32.
        assertEquals(1 + 2208988800L, report.getInt(8) & 0xFFFFFFFFL);
        assertEquals(2147483648L, report.getInt(12) & 0xFFFFFFFFL);
        assertEquals(90000, report.getInt(16));
        // The report counts two packets and 4 payload octets (3 + 1); header bytes are not
        // counted.
        assertEquals(2, report.getInt(20));
        assertEquals(4, report.getInt(24));
    }
}
