/*
 * Compresses 16-bit stereo PCM at 48 kHz with a platform MediaCodec encoder and hands each
 * compressed frame, with its timestamp, to the sink. The constructor creates the codec. start must
 * configure and start it before any writeSamples call, and close stops and releases it.
 * writeSamples copies incoming bytes into one reusable buffer and queues that buffer as a single
 * codec input each time it fills. drainOutput runs before every input and once at the end of each
 * call, so encoded frames reach the sink as soon as the codec produces them.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import kotlin.jvm.functions.Function2;

import app.uvc.DiagnosticLog;

import java.nio.ByteBuffer;

// Encodes mixed PCM with a MediaCodec audio encoder and passes the compressed frames to a sink.
public final class AudioEncoder {
    public final String mimeType;
    public final Function2 sink;
    public final MediaCodec codec;
    public final MediaCodec.BufferInfo bufferInfo;
    public final byte[] buffer;
    /**
     * Bytes currently held in buffer; this count persists between calls, so a short write is
     * completed by the next one.
     */
    public int bufferFill;
    /**
     * Timestamp of the first byte in buffer, fixed only when the buffer starts out empty.
     */
    public long presentationTimeUs;
    /**
     * Lets close skip stop on a codec that was never started.
     */
    public boolean started;

    public AudioEncoder(String mimeType, int bufferShorts, Function2 sink) {
        try {
            this.mimeType = mimeType;
            this.sink = sink;
            codec = MediaCodec.createEncoderByType(mimeType);
            bufferInfo = new MediaCodec.BufferInfo();
            // Four bytes per unit of bufferShorts, so a value of 1024 gives a 4096-byte codec
            // input.
            buffer = new byte[bufferShorts * Integer.BYTES];
        } catch (Throwable thrown) {
            // createEncoderByType throws a checked IOException, which passes on unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    // Configures and starts the codec.
    public final void start() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, 48000, 2);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        // Every queued input is exactly buffer.length bytes, so the codec is told to expect that
        // size.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, buffer.length);
        if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        started = true;
    }

    // Accumulates PCM into fixed-size codec inputs and drains whatever codec output is already available.
    public final void writeSamples(byte[] samples, int length, long startTimeUs) {
        int offset = 0;
        while (offset < length) {
            // The long cast keeps offset times one million from overflowing int. With offset 4096
            // and startTimeUs 0, the buffer gets 21333 µs, because integer division drops the
            // fraction. A buffer begun in an earlier call keeps that call's time.
            if (bufferFill == 0) {
                // 192000 bytes per second: 48 kHz, two channels, two bytes per sample.
                presentationTimeUs = (long) offset * 1000000 / 192000 + startTimeUs;
            }
            // Copies only what fits, so one call can fill and queue several inputs.
            int toCopy = Math.min(buffer.length - bufferFill, length - offset);
            System.arraycopy(samples, offset, buffer, bufferFill, toCopy);
            bufferFill += toCopy;
            offset += toCopy;
            if (bufferFill == buffer.length) {
                // Frees finished output first so the codec has room to accept the next input.
                drainOutput();
                // Waits up to 100 ms for a free input; on timeout the write ends with
                // IllegalStateException.
                int input = codec.dequeueInputBuffer(100000L);
                if (input < 0) {
                    throw new IllegalStateException(mimeType + " input stalled");
                }
                ByteBuffer inputBuffer = codec.getInputBuffer(input);
                if (inputBuffer == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                inputBuffer.clear();
                inputBuffer.put(buffer);
                codec.queueInputBuffer(input, 0, buffer.length, presentationTimeUs, 0);
                bufferFill = 0;
            }
        }
        // Collects frames finished while the last inputs were queued; a leftover partial buffer
        // waits for later writes to fill it.
        drainOutput();
    }

    public final void close() {
        try {
            if (started) {
                codec.stop();
            }
        } catch (RuntimeException exception) {
            // If stop throws, the failure is logged and the finally block still releases the codec
            // before returning.
            DiagnosticLog.INSTANCE.error(mimeType + " stop failed: " + exception);
            return;
        } finally {
            codec.release();
        }
    }

    // Passes each compressed output buffer, skipping codec configuration data, to the sink.
    public final void drainOutput() {
        while (true) {
            // A zero timeout never blocks; any negative index, including try-again and
            // format-change notices, ends the drain.
            int output = codec.dequeueOutputBuffer(bufferInfo, 0L);
            if (output < 0) {
                return;
            }
            try {
                // Empty buffers and codec configuration data are released without reaching the
                // sink.
                if (bufferInfo.size > 0
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer encoded = codec.getOutputBuffer(output);
                    if (encoded == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    encoded.position(bufferInfo.offset);
                    encoded.limit(bufferInfo.offset + bufferInfo.size);
                    // A fresh array, so the sink can keep it after the codec reuses its buffer.
                    byte[] bytes = new byte[bufferInfo.size];
                    encoded.get(bytes);
                    sink.invoke(bytes, bufferInfo.presentationTimeUs);
                }
            } finally {
                // Returns the buffer to the codec even if the sink throws.
                codec.releaseOutputBuffer(output, false);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
