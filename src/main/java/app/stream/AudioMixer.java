/*
 * Mixes queued 16-bit little-endian PCM from one tuner input and any number of overlay inputs,
 * keyed by id, into a caller's buffer in place. Producers add decoded blocks through pushOverlay
 * or appendBlock, which keep each input's byte queue bounded by discarding its oldest chunks.
 * mixInto later drains each input by as many samples as the buffer holds. The synchronized methods
 * share the mixer's lock, and the counters are volatile so other threads can read them without it.
 */
package app.stream;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;

import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class AudioMixer {
    /**
     * Overlay inputs in insertion order, which is also the mixing order; pushOverlay ignores ids
     * not already present here, so an entry must exist before audio is pushed for it.
     */
    public final LinkedHashMap<String, Input> overlays = new LinkedHashMap<>();

    public final Input tuner = new Input("tuner");

    /**
     * Scratch sums reused across calls; it only grows, up to the largest sample count requested so
     * far.
     */
    public int[] mixBuffer = new int[0];

    /**
     * Counts accepted overlay audio in 4-byte units; droppedSamples counts discarded overlay audio
     * in the same units.
     */
    public volatile long overlaySamples;

    public volatile long droppedSamples;

    public final synchronized void resetTuner() {

        this.tuner.chunks.clear();

        this.tuner.offset = 0;

        this.tuner.queued = 0;

    }

    /**
     * Not synchronized itself; pushOverlay calls it under the mixer lock. offset belongs to the
     * head chunk, so that chunk's unread part is what leaves the queue. Example: 46000 bytes
     * queued, offset 2000 in an 8000-byte head, and a 4000-byte block arrives. 50000 exceeds
     * 48000, so the head goes, queued falls by 6000 to 40000 and droppedSamples rises by 1500.
     * 44000 then fits. An empty queue ends the loop even if the block alone exceeds the cap. Tuner
     * drops are not counted.
     */
    public final void appendBlock(Input input, byte[] sampleBlock) {

        // Drop the oldest chunks so that at most 48000 bytes stay queued
        while (input.queued + sampleBlock.length > 48000 && !input.chunks.isEmpty()) {

            byte[] dropped = input.chunks.removeFirst();

            int unread = dropped.length - input.offset;

            input.queued -= unread;

            input.offset = 0;

            if (input != tuner) {
                droppedSamples += unread / 4;
            }
        }

        input.chunks.addLast(sampleBlock);

        input.queued += sampleBlock.length;

    }

    public final synchronized void mixInto(byte[] buffer, int length) {

        // length is in bytes and must cover whole 4-byte frames that lie inside buffer.
        if (length < 0 || length > buffer.length || length % 4 != 0) {

            throw new IllegalArgumentException("Failed requirement.");

        }

        // With nothing to mix, the buffer is left exactly as given.
        if (overlays.isEmpty() && tuner.queued == 0) {

            return;

        }

        int totalSamples = length / 2;

        if (mixBuffer.length < totalSamples) {

            mixBuffer = new int[totalSamples];

        }

        // Sums are kept in int, so overlapping loud inputs don't wrap before the final clamp.
        for (int s = 0; s < totalSamples; s++) {

            int i = buffer[s * 2] & 0xFF;

            mixBuffer[s] = (short) (i | (buffer[s * 2 + 1] << 8));
        }

        Iterator<Input> sources = SequencesKt.plus(SequencesKt.sequenceOf(tuner), CollectionsKt.asSequence(this.overlays.values())).iterator();

        while (sources.hasNext()) {

            Input overlay = sources.next();

            // An input that runs out leaves the rest of the buffer holding only what the earlier
            // inputs added.
            for (int q = 0; q < totalSamples && !overlay.chunks.isEmpty(); ) {

                byte[] chunk = overlay.chunks.peekFirst();

                int copy = Math.min(totalSamples - q, (chunk.length - overlay.offset) / 2);

                for (int k = 0; k < copy; k++) {

                    // Each input sample is scaled by its volume and rounded to the nearest int
                    // before it is added.
                    mixBuffer[q] += MathKt.roundToInt((short) (chunk[overlay.offset] & 0xFF | (chunk[overlay.offset + 1] << 8)) * overlay.volume);

                    overlay.offset += 2;

                    overlay.queued -= 2;

                    q++;

                }

                // A chunk is removed only once it is fully read; otherwise its offset carries over
                // into the next call.
                if (overlay.offset == chunk.length) {

                    overlay.chunks.removeFirst();

                    overlay.offset = 0;

                }
            }
        }

        int peak = 0;

        for (int s = 0; s < totalSamples; s++) {

            // Example: 30000 + 10000 gives 40000, which is clamped to 32767 and written back low
            // byte first.
            int sample = RangesKt.coerceIn(mixBuffer[s], -32768, 32767);

            buffer[s * 2] = (byte) sample;

            buffer[s * 2 + 1] = (byte) (sample >> 8);

            peak = Math.max(peak, Math.abs(sample));

        }

    }

    public final synchronized void pushOverlay(String id, String pcmBase64) {

        Input overlay = overlays.get(id);

        if (overlay == null) {

            return;

        }

        // Limits the encoded text before decoding; 22000 Base64 characters decode to at most 16500
        // bytes.
        if (pcmBase64.length() > 22000) {

            throw new IllegalArgumentException("Overlay audio block is too large");

        }

        byte[] samples = Base64.getDecoder().decode(pcmBase64);

        // Decoded blocks must be non-empty, at most 16384 bytes, and made of whole 4-byte frames.
        if (samples.length == 0 || samples.length > 16384 || samples.length % 4 != 0) {

            throw new IllegalArgumentException("Invalid overlay audio PCM block");

        }

        appendBlock(overlay, samples);

        overlaySamples += samples.length / 4;

    }
}
