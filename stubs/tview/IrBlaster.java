package tview;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB IR blaster (vendor 0x10C4, product 0x8468) that app.stream.IrTransmitter
 * drives over bulk OUT 0x01 and bulk IN 0x81. It is a plain device stand-in and emits no infrared.
 * It takes OUT reports (2, length, packet id, fragment count, fragment index, data), joins the
 * fragments into "ST" id command ... "EN" frames and queues the reply to each as an IN report
 * (1, length, frame id, 1, 1, "ST" id reply state "EN"): 'L' links the blaster (state 3), 'S'
 * readies a linked one (state 9), and an IR data frame 'D' is sent when ready and answered 'O'
 * with the state. A power cycle (reset) leaves it unlinked until the next 'L'.
 */
public final class IrBlaster {
    /** Command characters of the frames taken, in order. */
    public final List<String> frames = new ArrayList<>();
    /** The IR each sent 'D' frame carried: alternating pulse and gap durations in microseconds. */
    public final List<List<Integer>> signals = new ArrayList<>();
    public int state;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    /** Takes one bulk OUT transfer; returns the bytes taken, or -1 for a malformed report. */
    public synchronized int write(byte[] report, int length) {
        if (length < 6 || report[0] != 2 || (report[1] & 0xff) + 2 != length || report[4] < 1 || report[4] > report[3]) {
            return -1;
        }
        if (report[4] == 1) {
            frame.reset();
        }
        frame.write(report, 5, length - 5);
        if (report[4] == report[3]) {
            take(frame.toByteArray());
        }
        return length;
    }

    /** Answers one bulk IN transfer with the next queued reply; 0 when there is none. */
    public synchronized int read(byte[] buffer, int length) {
        byte[] reply = replies.poll();
        if (reply == null) {
            return 0;
        }
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, count);
        return count;
    }

    /** A power cycle: the blaster drops what it was doing and must be linked again. */
    public synchronized void reset() {
        state = 0;
        frame.reset();
        replies.clear();
    }

    private void take(byte[] payload) {
        int n = payload.length;
        if (n < 6 || payload[0] != 'S' || payload[1] != 'T' || payload[n - 2] != 'E' || payload[n - 1] != 'N') {
            return;
        }
        char command = (char) payload[3];
        frames.add(String.valueOf(command));
        if (command == 'L') {
            state = 3;
        } else if (command == 'S' && state >= 3) {
            state = 9;
        } else if (command == 'D') {
            if (state == 9) {
                // Timing bytes follow the carrier index: 16 us units, high bit set for a pulse.
                List<Integer> timings = new ArrayList<>();
                int last = -1;
                for (int i = 5; i < n - 2; i++) {
                    int pulse = payload[i] & 0x80;
                    int us = (payload[i] & 0x7f) * 16;
                    if (pulse == last) {
                        timings.set(timings.size() - 1, timings.get(timings.size() - 1) + us);
                    } else {
                        timings.add(us);
                    }
                    last = pulse;
                }
                signals.add(timings);
            }
            command = 'O';
        } else if (command != 'S') {
            return;
        }
        replies.add(new byte[]{1, 10, 1, 1, 1, 'S', 'T', payload[2], (byte) command, (byte) state, 'E', 'N'});
    }
}
