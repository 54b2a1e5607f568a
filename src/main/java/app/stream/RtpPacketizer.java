package app.stream;

import java.nio.ByteBuffer;

/**
 * Minimal RTP packetizer that also builds RTCP sender reports.
 */
public final class RtpPacketizer {
  public final int payloadType;
  public final int ssrc;
  public int sequenceNumber;
  public int packetCount;
  public int octetCount;

  public RtpPacketizer(int payloadType, int ssrc) {
    this.payloadType = payloadType;
    this.ssrc = ssrc;
  }

  /**
   * Wraps a payload into one RTP packet.
   */
  public byte[] packetize(byte[] nalData, long presentationTimeUs, boolean marker) {
    // Fixed 12-byte header with no CSRC entries, followed by the payload in the same buffer.
    ByteBuffer packet = ByteBuffer.allocate(12 + nalData.length);
    // RTP header
    packet.put((byte) 0x80);                        // 10 (version 2), 0 (padding), 0 (extension), 0 (CC)
    // payloadType must fit in 7 bits (0..127), or it spills into the marker bit.
    packet.put((byte) ((marker ? 1 : 0) << 7 | payloadType));
    // On the wire the sequence wraps from 65535 to 0, while the int counter keeps growing.
    packet.putShort((short) (sequenceNumber++ & 0xFFFF));
    // Written as the low 32 bits of presentationTimeUs, without scaling.
    packet.putInt((int) presentationTimeUs);
    packet.putInt(ssrc);
    // Payload
    packet.put(nalData);
    packetCount++;
    // Counts payload bytes only, not the 12-byte header.
    octetCount += nalData.length;
    return packet.array();
  }

  /**
   * Builds an RTCP Sender Report (SR) packet for the current packet/octet
   * counts.
   */
  public byte[] buildSenderReport(int clockRate, long ntpSec, long ntpFraction) {
    // No report blocks, so 28 bytes is the whole packet and length is 28/4 - 1 = 6. ntpSec is in
    // milliseconds: 1500 gives 1 + 2208988800 seconds and a fraction of 500 * 2^32 / 1000 =
    // 2147483648. ntpFraction is in microseconds: 1000000 at a 90000 clock gives 90000.
    ByteBuffer sr = ByteBuffer.allocate(28);
    // RTCP header: version 2, PT = 200 (SR), length = 6 (28 bytes total)
    sr.put((byte) 0x80)                  // V=2, P=0, RC=0
      .put((byte) 200)                   // PT = Sender Report
      .putShort((short) 6)               // length = 6 (header + 24-byte SR)
      .putInt(ssrc)
      .putInt((int) (ntpSec / 1000 + 2208988800L))   // NTP timestamp msw (seconds in NTP epoch)
      .putInt((int) ((ntpSec % 1000) * 4294967296L / 1000))  // NTP timestamp fraction
      .putInt((int) (ntpFraction * clockRate / 1000000))     // RTP timestamp
      .putInt(packetCount)
      .putInt(octetCount);
    return sr.array();
  }

  public RtpPacketizer(int payloadType, long timestamp, int ssrc, int sequenceNumber, int packetCount, int octetCount) {
    this.payloadType = payloadType;
    this.ssrc = ssrc;
    this.sequenceNumber = sequenceNumber;
    this.packetCount = packetCount;
    this.octetCount = octetCount;
  }
}
