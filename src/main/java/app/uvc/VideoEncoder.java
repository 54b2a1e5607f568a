/*
 * Builds and starts a MediaCodec video encoder that takes its frames from an input Surface. The
 * constructor asks CodecSelector for a matching encoder and derives the MIME type, profile and
 * level, preferring constant bitrate. If configuration fails, it retries with fewer keys and then
 * with variable bitrate, releasing the codec when a retry fails. start() must follow construction:
 * it starts the codec, applies the clamped bitrate at run time and launches a worker thread bound
 * to this encoder. hasNal scans an Annex-B buffer for a NAL unit type using the header layout of
 * the chosen codec.
 */
package app.uvc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import app.update.task.UpdateTask;
import app.stream.EncoderCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Video-only H.264 (or HEVC) encoder fed by an input {@link Surface}
 * (MediaCodec COLOR_FormatSurface).
 */
public final class VideoEncoder {
    public Thread worker;
    public volatile boolean running;
    public byte[] buffer;
    public volatile double lastFrameTime;
    public volatile double endTime;
    // Frames per second over the last measuring window; endTime holds the kbps of that window.
    public volatile double startTime;
    public long lastPresentationTime;
    public long lastPollTimestamp;
    public volatile String statusMessage;

    // Last encoder error message.
    public volatile String lastError;

    public final int width;
    public final int height;
    public final int frameRate;
    public final String logTag;
    public final EncoderCallback callback;
    public volatile int bitrateKbps;
    public final AtomicLong queuedFrames;
    public final AtomicLong encodedBytes;
    public final AtomicInteger errorCount;
    public final boolean isHevc;
    public final String profileName;
    public final MediaCodec codec;
    public final String codecName;
    public final Surface inputSurface;
    public final String rateModeName;

    public VideoEncoder(int width, int height, int frameRate, int bitrateKbps, EncoderCallback callback)
            throws IOException {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        logTag = "encoder";
        this.callback = callback;
        this.bitrateKbps = bitrateKbps;
        queuedFrames = new AtomicLong(0L);
        encodedBytes = new AtomicLong(0L);
        errorCount = new AtomicInteger(0);

        // The request names h264, yet only the returned EncoderInfo's codec field decides the MIME
        // type below.
        VideoOutputFormat outputFormat = new VideoOutputFormat(width, height, frameRate, "h264");

        // A null result means no encoder fits this size, rate and bitrate, so construction fails
        // with IllegalArgumentException before any codec is created.
        EncoderInfo encoder = CodecSelector.findCodec(outputFormat, bitrateKbps);
        if (encoder == null) {
            throw new IllegalArgumentException(
                    "No supported h264 encoder for " + width + "x" + height + "@" + frameRate + " at " + bitrateKbps
                            + " kbps.");
        }
        String mime = encoder.codec.equals("hevc") ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        isHevc = mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC);
        // HEVC always uses Main. For H.264, sizes above 1920x1080 get High and the rest get
        // Baseline: 3840x2160 gives High, while 1920x1080 gives Baseline because exceedsFullHd
        // compares strictly.
        profileName = isHevc ? "Main" : outputFormat.exceedsFullHd() ? "High" : "Baseline";

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The format takes bits per second, so 8000 kbps becomes 8,000,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        // Keyframe every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // With no B-frames, decode order equals presentation order.
        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);

        // Repeats the last frame after three frame periods without new input, measured in
        // microseconds: at 30 fps, 3,000,000 / 30 = 100,000. frameRate must be positive, since
        // zero makes this long division throw ArithmeticException.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, (1_000_000L * 3) / frameRate);

        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, (float) frameRate);

        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        if (isHevc) {
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
        } else {
            format.setInteger(
                    MediaFormat.KEY_PROFILE,
                    outputFormat.exceedsFullHd() ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            : MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            // Only H.264 gets an explicit level, taken from CodecSelector.bitrateLimit for this
            // format; the fallback below copies it only when it is present.
            format.setInteger(MediaFormat.KEY_LEVEL, CodecSelector.bitrateLimit(outputFormat));
        }

        codec = MediaCodec.createByCodecName(encoder.name);
        codecName = codec.getName();
        // Prefer CBR when the encoder supports it.
        MediaCodecInfo.EncoderCapabilities encoderCaps = codec.getCodecInfo()
                .getCapabilitiesForType(mime).getEncoderCapabilities();
        int chosenMode;
        // A null capability object falls through to VBR.
        if (encoderCaps != null
                && encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            chosenMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        } else {
            chosenMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        }
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, chosenMode);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            // Any exception escaping this outer try releases the codec before it is rethrown, so a
            // failed configuration does not leave the codec allocated.
            try {
                DiagnosticLog.INSTANCE.warn(logTag + ": configure retry without optional hints (" + e + ")");
                // Rebuild the format with the core keys only (no priority hint).
                MediaFormat fallback = MediaFormat.createVideoFormat(mime, this.width, this.height);
                fallback.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                fallback.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000);
                fallback.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                fallback.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                fallback.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                fallback.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, (1_000_000L * 3) / frameRate);
                fallback.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, (float) this.frameRate);
                fallback.setInteger(MediaFormat.KEY_BITRATE_MODE, chosenMode);
                // Profile and level are copied from the first format rather than recomputed, so
                // both attempts request the same profile.
                fallback.setInteger(MediaFormat.KEY_PROFILE, format.getInteger(MediaFormat.KEY_PROFILE));
                if (format.containsKey(MediaFormat.KEY_LEVEL)) {
                    fallback.setInteger(MediaFormat.KEY_LEVEL, format.getInteger(MediaFormat.KEY_LEVEL));
                }
                // reset returns the codec to its uninitialized state, which configure needs after
                // a failed attempt.
                codec.reset();
                try {
                    codec.configure(fallback, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception configureError) {
                    // The VBR retry happens only when CBR was chosen and the encoder reports VBR
                    // support; otherwise the second configure error propagates.
                    if (chosenMode != MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                            || encoderCaps == null
                            || !encoderCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                        throw configureError;
                    }
                    DiagnosticLog.INSTANCE.warn(
                            logTag + ": CBR configuration rejected; falling back to VBR, which may exceed the requested bitrate ("
                                    + configureError + ")");
                    fallback.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    codec.reset();
                    codec.configure(fallback, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // Recorded so that rateModeName and the log report the mode actually
                    // configured.
                    chosenMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
                }
            } catch (Exception fallbackError) {
                codec.release();
                throw fallbackError;
            }
        }
        try {
            // MediaCodec allows an input surface only after configure and before start, which is
            // why it is created last.
            inputSurface = codec.createInputSurface();
            rateModeName = chosenMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR ? "CBR" : "VBR";
        } catch (Exception e) {
            codec.release();
            throw e;
        }
        DiagnosticLog.INSTANCE.info(logTag + ": " + codecName + " " + (isHevc ? "HEVC" : "H.264") + " " + profileName
                + " " + this.width + "x" + this.height + "@" + this.frameRate + " " + bitrateKbps + "kbps "
                + rateModeName);
    }

    /**
     * Scans up to 512 bytes from the buffer's position for an Annex-B start code
     * whose NAL unit type equals {@code target}. The buffer's position is not changed.
     */
    public final boolean hasNal(int target, ByteBuffer buf) {
        // The scan window ends at the buffer limit or 512 bytes past the position, whichever comes
        // first.
        int limit = Math.min(buf.limit(), buf.position() + 512);
        int i = buf.position();
        // i + 3 must stay below limit so the header byte at i + 3 can be read. A four-byte start
        // code 00 00 00 01 is still found, because its last three bytes match at i + 1.
        while (i + 3 < limit) {
            if (buf.get(i) == 0 && buf.get(i + 1) == 0 && buf.get(i + 2) == 1) {
                int h = buf.get(i + 3) & 0xFF;
                // H.264 keeps the type in the low five bits, so header 0x65 gives 5; HEVC keeps it
                // in bits 1 to 6, so header 0x40 gives 32.
                int type = isHevc ? (h >> 1) & 0x3F : h & 0x1F;
                if (type == target) {
                    return true;
                }
                // A non-matching start code skips its three bytes, and the scan resumes at the
                // header byte.
                i += 3;
            } else {
                i++;
            }
        }
        return false;
    }

    public final void start() {
        codec.start();
        // Reads the current field, which holds the constructor value unless it has been changed
        // since.
        int kbps = bitrateKbps;
        synchronized (this) {
            // Clamp to 200..50000 kbps.
            int clamped = kotlin.ranges.RangesKt.coerceIn(kbps, 200, 50000);
            System.currentTimeMillis();
            try {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, clamped * 1000);
                codec.setParameters(params);
                // bitrateKbps and lastError change only on success; a failure keeps the previous
                // bitrate and records the message in lastError.
                bitrateKbps = clamped;
                lastError = null;
            } catch (Exception e) {
                lastError = "Could not apply " + clamped + " kbps: " + e;
                DiagnosticLog.INSTANCE.warn(logTag + ": " + lastError);
            }
        }
        // running is set before the thread starts, so it is already true when the worker begins.
        running = true;
        // The worker runs an UpdateTask given this encoder, is named after logTag, and is kept in
        // worker.
        Thread thread = new Thread(new UpdateTask(18, this), logTag);
        thread.start();
        worker = thread;
    }
}
