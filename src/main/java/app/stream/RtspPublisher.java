/*
 * Sends one H.264 stream, with optional Opus or AAC audio, as RTP interleaved over a single RTSP
 * TCP connection. Producers call submitFrame or enqueue from any thread, and frames go into a
 * bounded queue. A worker thread created by start drains that queue inside publish after the
 * ANNOUNCE, SETUP and RECORD handshake. publish runs until running is cleared or an I/O error ends
 * it; stop clears the flag, closes the shared socket and waits for the worker.
 */
package app.stream;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import app.update.task.UpdateTask;
import app.uvc.DiagnosticLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RTSP ANNOUNCE/RECORD publisher to a local RTSP server.
 */
public final class RtspPublisher {
    public final String streamName;
    /**
     * opusAudio picks Opus over AAC and matters only when hasAudio is set.
     */
    public final boolean opusAudio, hasAudio;
    public final int port;
    /**
     * Invoked in publish right after RECORD succeeds, once per completed handshake.
     */
    public final Function0 listener;
    /**
     * Holds up to 120 frames; enqueue treats a full queue as a reason to drop the connection.
     */
    public final ArrayBlockingQueue<Frame> frameQueue = new ArrayBlockingQueue<>(120);
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * The most recent parameter sets found in key frames by submitFrame.
     */
    public volatile byte[] sps, pps;
    /**
     * Volatile so that stop and enqueue can close the worker's socket from other threads.
     */
    public volatile Socket socket;
    public volatile String statusMessage = "";
    /**
     * Set after a completed handshake and cleared by stop; submitFrame drops frames while it is
     * false.
     */
    public volatile boolean publishing;
    public Thread worker;

    public RtspPublisher(String streamName, boolean opusAudio, boolean hasAudio, int port, Function0 listener) {
        this.streamName = streamName;
        this.opusAudio = opusAudio;
        this.hasAudio = hasAudio;
        this.port = port;
        this.listener = listener;
    }

    /**
     * Reads bytes up to a newline, strips one trailing carriage return, and caps a line at 8192
     * characters. A '$' at the start of a line begins an interleaved packet: one channel byte and
     * a big-endian 16-bit length, after which that many bytes are skipped. Example: '$', 1, 0x00,
     * 0x1C skips 28 bytes and reading continues. A '$' later in a line is kept as text.
     */
    public static final String readLine(BufferedInputStream input) throws IOException {
        StringBuilder builder = new StringBuilder();
        while (builder.length() < 8192) {
            int value = input.read();
            if (value < 0)
                throw new IOException("RTSP connection closed");
            // Skip interleaved RTCP packets sent by the server between responses
            if (value == '$' && builder.length() == 0) {
                if (input.read() < 0) {
                    throw new IOException("Truncated RTCP channel");
                }
                int high = input.read(), low = input.read();
                if (high < 0 || low < 0)
                    throw new IOException("Truncated RTCP length");
                int length = high << 8 | low;
                for (int index = 0; index < length; index++) {
                    if (input.read() < 0) {
                        throw new IOException("Truncated RTCP packet");
                    }
                }
                continue;
            }
            if (value == '\n') {
                return StringsKt.trimEnd(builder.toString(), '\r');
            }
            builder.append((char)value);
        }
        throw new IOException("RTSP response line too long");
    }

    /**
     * Writes one request with the next CSeq and, once a session id is known, a Session header;
     * each header in headers must end in CRLF. The shared sequence and session refs carry this
     * state between calls.
     */
    public static final void sendRequest(Ref.IntRef sequence, Ref.ObjectRef session, BufferedOutputStream output, BufferedInputStream input, String method, String uri, String headers, String body) throws IOException {
        byte[] bodyBytes = body.getBytes(Charsets.UTF_8);
        String request = method + " " + uri + " RTSP/1.0\r\n"
                + "CSeq: " + (++sequence.element) + "\r\n"
                + (((String) session.element).length() > 0 ? "Session: " + (String) session.element + "\r\n" : "")
                + headers
                + (bodyBytes.length != 0 ? "Content-Length: " + bodyBytes.length + "\r\n" : "")
                + "\r\n";
        output.write(request.getBytes(Charsets.US_ASCII));
        output.write(bodyBytes);
        output.flush();
        String first = readLine(input);
        // Any reply other than 200 aborts, and the IOException carries the server's status line.
        if (!StringsKt.startsWith(first, "RTSP/1.0 200 ", false)) {
            throw new IOException(method + " failed: " + first);
        }
        int length = 0;
        // Reads at most 64 header lines up to the blank line, then reads and discards any body so
        // the next reply starts on a fresh line.
        for (int count = 0; count < 64; count++) {
            String line = readLine(input);
            if (line.length() == 0) {
                // The body length must be between 0 and 65536; a negative Content-Length reaches
                // this check because toIntOrNull accepts a sign.
                if (length < 0 || length >= 65537) {
                    throw new IOException("Invalid RTSP response length");
                }
                for (int index = 0; index < length; index++) {
                    if (input.read() < 0) {
                        throw new IOException("Truncated RTSP response");
                    }
                }
                return;
            }
            if (StringsKt.startsWith(line, "Session:", true))
                session.element = StringsKt.substringBefore(StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString(), ';', StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString());
            if (StringsKt.startsWith(line, "Content-Length:", true)) {
                Integer contentLength = StringsKt.toIntOrNull(StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString());
                if (contentLength == null) {
                    throw new IOException("Invalid RTSP content length");
                }
                length = contentLength;
            }
        }
        throw new IOException("Too many RTSP headers");
    }

    /**
     * Always sends an empty body. When bit 64 of mask is set, the headers are replaced by an empty
     * string: 192 sends none and 128 keeps them. The calls that pass null headers all set bit 64.
     */
    public static void sendRequestWithFlags(Ref.IntRef sequence, Ref.ObjectRef session, BufferedOutputStream output, BufferedInputStream input, String method, String uri, String headers, int mask) throws IOException {
        sendRequest(sequence, session, output, input, method, uri, (mask & 64) != 0 ? "" : headers, "");
    }

    /**
     * Frames one packet for RTSP over TCP: '$', the channel, then the payload length as two
     * big-endian bytes, so payloads must stay under 65536 bytes. Example: 1200 bytes gives length
     * bytes 4 and 176.
     */
    public static final void writeInterleaved(BufferedOutputStream output, int channel, byte[] payload) throws IOException {
        output.write('$');
        output.write(channel);
        output.write(payload.length >> 8);
        output.write(payload.length & 255);
        output.write(payload);
    }

    /**
     * Never blocks. When the queue is full the frame is dropped and the socket closed, so the
     * worker's next socket operation fails and publish ends with an exception.
     */
    public final void enqueue(Frame destination) {
        try {
            if (!frameQueue.offer(destination)) {
                statusMessage = "Local publisher queue overflow; reconnecting";
                DiagnosticLog.INSTANCE.error(streamName + ": " + statusMessage);
                Socket active = socket;
                if (active != null)
                    active.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Blocks on the calling thread. It returns normally only when running is cleared; otherwise an
     * exception ends it, including one caused by the socket being closed from stop or enqueue.
     */
    public final void publish(byte[] sps, byte[] pps) throws IOException {
        try {
            Socket connected = new Socket();
            socket = connected;
            connected.connect(new InetSocketAddress("127.0.0.1", port), 3000);
            // Reads time out after 5 s, so a silent server fails a request instead of hanging the
            // worker.
            connected.setSoTimeout(5000);
            connected.setTcpNoDelay(true);
            BufferedInputStream input = new BufferedInputStream(connected.getInputStream());
            BufferedOutputStream output = new BufferedOutputStream(connected.getOutputStream());
            String base = "rtsp://127.0.0.1:" + port + "/" + streamName;
            Ref.IntRef sequence = new Ref.IntRef();
            Ref.ObjectRef session = new Ref.ObjectRef();
            session.element = "";
            // Profile bytes follow the NAL header of the SPS
            int count = sps.length - 1;
            if (count < 0) {
                count = 0;
            }
            if (count < 0) {
                throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
            }
            List tail;
            if (count == 0) {
                tail = CollectionsKt.emptyList();
            } else {
                int length = sps.length;
                if (count >= length) {
                    tail = ArraysKt.toList(sps);
                } else if (count == 1) {
                    tail = CollectionsKt.listOf(sps[length - 1]);
                } else {
                    ArrayList list = new ArrayList<>(count);
                    for (int index = length - count; index < length; index++) {
                        list.add(Byte.valueOf(sps[index]));
                    }
                    tail = list;
                }
            }
            // Example: a 10-byte sps gives a tail of bytes 1 to 9. Bytes 1 to 3 are each formatted
            // by ValueMapper mode 5 and joined with no separator.
            String profile = CollectionsKt.joinToString(CollectionsKt.take(tail, 3), "", "", "", -1, "...", new ValueMapper(5));
            // Both audio variants use payload type 97 at 48 kHz stereo on track 1. The AAC fmtp
            // declares a 13-bit size and a 3-bit index per AU header, matching the header the
            // audio path prepends.
            String audio = hasAudio
                    ? (opusAudio
                    ? "m=audio 0 RTP/AVP 97\r\n"
                    + "a=rtpmap:97 opus/48000/2\r\n"
                    + "a=fmtp:97 sprop-stereo=1\r\n"
                    + "a=control:trackID=1\r\n"
                    : "m=audio 0 RTP/AVP 97\r\n"
                    + "a=rtpmap:97 MPEG4-GENERIC/48000/2\r\n"
                    + "a=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;config=1190;SizeLength=13;IndexLength=3;IndexDeltaLength=3\r\n"
                    + "a=control:trackID=1\r\n")
                    : "";
            // Video uses payload type 96 on track 0, with sps and pps in Base64 as
            // sprop-parameter-sets.
            String sdp = "v=0\r\n"
                    + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                    + "s=MediaCaster\r\n"
                    + "c=IN IP4 127.0.0.1\r\n"
                    + "t=0 0\r\n"
                    + "a=control:*\r\n"
                    + "m=video 0 RTP/AVP 96\r\n"
                    + "a=rtpmap:96 H264/90000\r\n"
                    + "a=fmtp:96 packetization-mode=1;profile-level-id=" + profile + ";sprop-parameter-sets="
                    + java.util.Base64.getEncoder().encodeToString(sps) + ","
                    + java.util.Base64.getEncoder().encodeToString(pps) + "\r\n"
                    + "a=control:trackID=0\r\n"
                    + audio;
            sendRequest(sequence, session, output, input,
                    "ANNOUNCE",
                    base,
                    "Content-Type: application/sdp\r\n",
                    sdp);
            // These interleaved pairs, 0-1 for video and 2-3 for audio, are the RTP and RTCP
            // channels writeInterleaved uses below.
            sendRequestWithFlags(sequence, session, output,
                    input,
                    "SETUP",
                    base + "/trackID=0",
                    "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record\r\n",
                    128);
            if (hasAudio)
                sendRequestWithFlags(sequence, session, output,
                        input,
                        "SETUP",
                        base + "/trackID=1",
                        "Transport: RTP/AVP/TCP;unicast;interleaved=2-3;mode=record\r\n",
                        128);
            sendRequestWithFlags(sequence, session, output, input, "RECORD", base, null, 192);
            // Set only after RECORD has returned 200, so submitFrame starts queueing frames from
            // this point.
            publishing = true;
            statusMessage = "";
            DiagnosticLog.INSTANCE.info(streamName + ": publishing H.264" + (hasAudio ? (opusAudio ? "/Opus" : "/AAC") : " (video only)"));
            listener.invoke();
            Random random = Random.Default;
            // Each track gets its own packetizer, payload 96 for video and 97 for audio, each with
            // a fresh random second argument.
            RtpPacketizer videoPacketizer = new RtpPacketizer(96, random.nextInt());
            RtpPacketizer audioPacketizer = new RtpPacketizer(97, random.nextInt());
            long lastKeepAlive = System.nanoTime();
            long lastRtcp = 0;
            boolean started = false;
            while (running.get()) {
                // Sends OPTIONS every 20 s as a keepalive; its reply is checked like the handshake
                // replies.
                if (System.nanoTime() - lastKeepAlive >= 20_000_000_000L) {
                    sendRequestWithFlags(sequence, session, output, input, "OPTIONS", base, null, 192);
                    lastKeepAlive = System.nanoTime();
                }
                // Waits at most 2 s for a frame; an empty queue then ends the session with an
                // IOException.
                Frame frame = frameQueue.poll(2, TimeUnit.SECONDS);
                if (frame == null)
                    throw new IOException("Publisher has no media for two seconds");
                // Start sending only from the first video key frame
                if (!started) {
                    // Every frame before the first video key frame, audio included, is discarded.
                    if (!frame.video || !frame.key)
                        continue;
                    started = true;
                }
                long now = System.nanoTime();
                // Sends at most one sender report per track each second, on channels 1 and 3,
                // pairing wall-clock milliseconds with a monotonic microsecond value.
                if (now - lastRtcp >= 1_000_000_000L) {
                    long ntp = System.currentTimeMillis(), rtp = now / 1000;
                    writeInterleaved(output, 1, videoPacketizer.buildSenderReport(90000, ntp, rtp));
                    if (hasAudio) {
                        writeInterleaved(output, 3, audioPacketizer.buildSenderReport(48000, ntp, rtp));
                    }
                    lastRtcp = now;
                }
                List packets;
                if (frame.video) {
                    ArrayList nalUnits = EncoderUtils.splitNalUnits(frame.bytes);
                    long pts = frame.pts;
                    ArrayList videoPackets = new ArrayList<>();
                    packets = videoPackets;
                    // Converts pts to the 90 kHz clock: 1,000,000 becomes 90000, which makes it
                    // 90000 per second if pts is in microseconds.
                    long timestamp = pts * 90 / 1000;
                    ArrayList nonEmpty = new ArrayList<>();
                    int size = nalUnits.size();
                    int position = 0;
                    while (position < size) {
                        Object unit = nalUnits.get(position);
                        position++;
                        if (((byte[]) unit).length != 0) {
                            nonEmpty.add(unit);
                        }
                    }
                    int nonEmptySize = nonEmpty.size();
                    int index = 0;
                    int cursor = 0;
                    while (cursor < nonEmptySize) {
                        Object item = nonEmpty.get(cursor);
                        cursor++;
                        int next = index + 1;
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        byte[] unit = (byte[]) item;
                        boolean last = index == nalUnits.size() - 1;
                        // Units of up to 1200 bytes are sent whole, one unit per packet.
                        if (unit.length <= 1200) {
                            videoPackets.add(videoPacketizer.packetize(unit, timestamp, last));
                        } else {
                            // Split large NAL units into FU-A fragments
                            byte header = unit[0];
                            // The indicator keeps the F and NRI bits of the NAL header and sets
                            // type 28. The FU header carries the original type, with start bit 128
                            // on the first fragment and end bit 64 on the last. The NAL header
                            // byte itself isn't copied, so payloads start at offset 1.
                            byte indicator = (byte) (header & 0xe0 | 0x1c);
                            int type = header & 0x1f;
                            int end;
                            for (int start = 1; start < unit.length; start = end) {
                                // Each fragment holds 2 header bytes plus up to 1198 payload
                                // bytes, so at most 1200. Example: a 3000-byte unit carries 2999
                                // payload bytes, split as 1198, 1198 and 603.
                                int length = Math.min(1198, unit.length - start);
                                end = start + length;
                                boolean lastFragment = end == unit.length;
                                byte[] fragment = new byte[length + 2];
                                fragment[0] = indicator;
                                fragment[1] = (byte) (type | (start == 1 ? 128 : 0) | (lastFragment ? 64 : 0));
                                System.arraycopy(unit, start, fragment, 2, end - start);
                                videoPackets.add(videoPacketizer.packetize(fragment, timestamp, last && lastFragment));
                            }
                        }
                        index = next;
                    }
                } else {
                    byte[] payload = frame.bytes;
                    long pts = frame.pts;
                    boolean opus = opusAudio;
                    if (!opus) {
                        // 8191 is the largest value the 13-bit AU size field can hold.
                        if (payload.length > 8191) {
                            throw new IllegalArgumentException("AAC frame exceeds RTP AU size limit");
                        }
                        // Prepend the AU header section with the 13-bit AU size
                        payload = ArraysKt.plus(new byte[]{0, 16, (byte) (payload.length >> 5), (byte) (payload.length << 3)}, payload);
                    }
                    // Audio timestamps use the 48 kHz clock: pts * 48 / 1000, so 1,000,000 becomes
                    // 48000.
                    packets = CollectionsKt.listOf(audioPacketizer.packetize(payload, pts * 48 / 1000, true));
                }
                // Video RTP goes on channel 0 and audio RTP on channel 2, matching the SETUP
                // transports; a single flush sends all of a frame's packets together.
                for (byte[] packet : (java.util.List<byte[]>)packets)
                    writeInterleaved(output, frame.video ? 0 : 2, packet);
                output.flush();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void start() {
        // Starting again while running is already set throws IllegalStateException.
        if (running.getAndSet(true)) {
            throw new IllegalStateException("Check failed.");
        }
        // The worker runs an UpdateTask built with 12 and this publisher, on a thread named rtsp-
        // followed by the stream name.
        Thread thread = new Thread(new UpdateTask(12, this), "rtsp-".concat(streamName));
        thread.start();
        worker = thread;
    }

    /**
     * Clearing running ends the loop at its next check. Closing the socket breaks any blocked read
     * or write, and the interrupt wakes a waiting poll. join waits at most 2 s, so the worker may
     * still be alive when leftover frames are cleared.
     */
    public final void stop() throws IOException, InterruptedException {
        running.set(false);
        Socket active = socket;
        if (active != null)
            active.close();
        Thread thread = worker;
        if (thread != null)
            thread.interrupt();
        thread = worker;
        if (thread != null)
            thread.join(2000);
        frameQueue.clear();
        publishing = false;
    }

    public final void submitFrame(byte[] data, long pts, boolean keyFrame) {
        if (keyFrame) {
            // NAL types 7 and 8 are the H.264 SPS and PPS; if a frame has several of either, the
            // last one is kept.
            Iterator<byte[]> parameterSets = EncoderUtils.splitNalUnits(data).iterator();
            byte[] value;
            while (parameterSets.hasNext()) {
                value = parameterSets.next();
                switch (value[0] & 31) {
                    case 7:
                        this.sps = value;
                        break;
                    case 8:
                        this.pps = value;
                        break;
                }
            }
        }
        // Frames from this method are always flagged as video, and they are dropped while
        // publishing is false.
        if (publishing) {
            enqueue(new Frame(data, pts, true, keyFrame));
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
