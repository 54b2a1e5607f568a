package us.talravio.encoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone's codec as Robolectric's ShadowMediaCodec gives it, plus what a hardware encoder fed
 * by a display does (native on a device): the input surface it hands out after configure and,
 * while a virtual display shows on that surface (HostVirtualDisplay), one H.264 access unit out
 * per composed frame at the configured frame rate, each the size the bitrate allows: SPS and PPS
 * with an IDR slice once a second, P slices between. Host.step composes. Registered in
 * robolectric.properties.
 */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    private static final Set<HostMediaCodec> started = ConcurrentHashMap.newKeySet();
    // level_idc for each of Android's AVC level constants, which are successive powers of two.
    private static final int[] LEVELS = {10, 11, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    @RealObject MediaCodec codec;
    private Surface input;
    private long composedSince;
    private long frames;

    @Implementation
    protected Surface createInputSurface() {
        input = new Surface(new SurfaceTexture(0));
        return input;
    }

    @Implementation
    protected void native_start() {
        super.native_start();
        composedSince = 0;
        started.add(this);
    }

    @Implementation
    protected void native_stop() {
        started.remove(this);
    }

    @Implementation
    protected void native_release() {
        started.remove(this);
    }

    /** Encodes the frames each started encoder's display has composed since the last call. */
    static void compose() {
        for (HostMediaCodec encoder : started) encoder.encodeDue();
    }

    private void encodeDue() {
        long now = System.nanoTime();
        if (input == null || !HostVirtualDisplay.showsOn(input)) {
            composedSince = 0;
            return;
        }
        if (composedSince == 0) {
            composedSince = now;
            frames = 0;
        }
        MediaFormat format = codec.getInputFormat();
        int fps = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        long due = (now - composedSince) * fps / 1_000_000_000L + 1;
        // A display that fell behind by more than a second composes from the current frame on.
        frames = Math.max(frames, due - fps);
        while (frames < due) {
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) return;
            boolean key = frames % fps == 0;
            ByteBuffer buffer = codec.getInputBuffer(index);
            byte[] unit = accessUnit(format, key, Math.min(buffer.capacity(), format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / fps));
            buffer.put(unit);
            codec.queueInputBuffer(index, 0, unit.length, frames * 1_000_000L / fps, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            frames++;
        }
    }

    private static byte[] accessUnit(MediaFormat format, boolean key, int bytes) {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        if (key) {
            unit.writeBytes(sps(format));
            unit.writeBytes(PPS);
        }
        // Slice header: first macroblock 0, an I slice (IDR) or a P slice, PPS 0.
        unit.writeBytes(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (key ? 0x88 : 0x9a), (byte) 0x84});
        int size = Math.max(unit.size() + 16, bytes);
        byte[] slice = new byte[size - unit.size()];
        Arrays.fill(slice, (byte) 0x5a);
        unit.writeBytes(slice);
        return unit.toByteArray();
    }

    /** The sequence parameter set for the configured size, profile and level. */
    private static byte[] sps(MediaFormat format) {
        boolean high = format.getInteger(MediaFormat.KEY_PROFILE) == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        int level = format.containsKey(MediaFormat.KEY_LEVEL) ? Integer.numberOfTrailingZeros(format.getInteger(MediaFormat.KEY_LEVEL)) : 12;
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int columns = (width + 15) / 16, rows = (height + 15) / 16;
        Bits bits = new Bits().u(8, high ? 100 : 66).u(8, high ? 0 : 0xc0).u(8, LEVELS[Math.min(level, LEVELS.length - 1)]).ue(0);
        if (high) bits.ue(1).ue(0).ue(0).u(2, 0);
        // frame_num and POC type 2, one reference frame, the size in macroblocks, frames only.
        bits.ue(0).ue(2).ue(1).u(1, 0).ue(columns - 1).ue(rows - 1).u(2, 3);
        boolean crop = columns * 16 != width || rows * 16 != height;
        bits.u(1, crop ? 1 : 0);
        if (crop) bits.ue(0).ue((columns * 16 - width) / 2).ue(0).ue((rows * 16 - height) / 2);
        bits.u(1, 0).u(1, 1);
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.writeBytes(new byte[]{0, 0, 0, 1, 0x67});
        int zeros = 0;
        for (byte b : bits.bytes()) {
            // Emulation prevention: no 00 00 0x (x <= 3) inside the NAL unit.
            if (zeros == 2 && (b & 0xff) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return nal.toByteArray();
    }

    /** An RBSP written bit by bit, with unsigned Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int width, int value) {
            for (int i = width - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int width = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(width - 1, 0).u(width, value + 1);
        }

        byte[] bytes() {
            if (count > 0) u(8 - count, 0);
            return out.toByteArray();
        }
    }
}
