/*
 * Wraps a sample stream so that reads respect a clipping window held by a MediaCodecInputBuffer.
 * Reads are held back while an initial discontinuity is pending, and encoder delay and padding are
 * removed from formats where the clip cuts them off. End of stream is reported once the end
 * boundary is reached, and after that every read returns the end-of-stream buffer again.
 */
package source;

import core.FormatHolder;
import decoder.DecoderInputBuffer;
import media.Format;
import media.FormatBuilder;

public final class ClippingSampleStream implements SampleStream {
    public boolean sentEndOfStream;
    public final MediaCodecInputBuffer clipping;
    public final SampleStream wrapped;

    public ClippingSampleStream(MediaCodecInputBuffer mediaCodecInputBuffer, SampleStream sampleStream) {
        this.clipping = mediaCodecInputBuffer;
        this.wrapped = sampleStream;
    }

    @Override
    public final boolean isReady() {
        return !this.clipping.isPendingInitialDiscontinuity() && this.wrapped.isReady();
    }

    @Override
    public final void maybeThrowError() {
        this.wrapped.maybeThrowError();
    }

    @Override
    public final int readData(FormatHolder formatHolder, DecoderInputBuffer decoderInputBuffer, int readFlags) {
        MediaCodecInputBuffer clipping = this.clipping;

        // While the initial discontinuity is pending, nothing is read from the wrapped stream and
        // -3 is returned.
        if (clipping.isPendingInitialDiscontinuity()) {
            return -3;
        } else if (this.sentEndOfStream) {
            decoderInputBuffer.flags = 4;
            return -4;
        } else {
            // Taken before the wrapped read, so the end check below uses the buffered position
            // from when this read began.
            long bufferedPositionUs = clipping.getBufferedPositionUs();
            int result = this.wrapped.readData(formatHolder, decoderInputBuffer, readFlags);
            if (result == -5) {
                Format format = (Format) formatHolder.format;
                int encoderPadding = format.encoderPadding;
                int encoderDelay = format.encoderDelay;
                // A format with neither delay nor padding passes through unchanged.
                if (encoderDelay == 0 && encoderPadding == 0) {
                    return -5;
                } else {
                    int newPadding;
                    // A start clip begins the stream after the original start, so the delay is
                    // dropped; an end clip stops it before the original end, so padding is dropped.
                    if (clipping.endUs != Long.MIN_VALUE) {
                        newPadding = 0;
                    } else {
                        newPadding = encoderPadding;
                    }

                    FormatBuilder builder = format.buildUpon();
                    // For example, delay 576 and padding 1000 with startUs 0 and an end set become
                    // delay 576 and padding 0.
                    builder.encoderDelay = clipping.startUs != 0 ? 0 : encoderDelay;
                    builder.encoderPadding = newPadding;
                    formatHolder.format = new Format(builder);
                    return -5;
                }
            } else {
                long endUs = clipping.endUs;
                // With an end set, the stream ends when a buffer at or after endUs is read, or
                // when nothing was read, the buffered position was Long.MIN_VALUE and the buffer
                // is not waiting for keys.
                if (endUs != Long.MIN_VALUE && (result == -4 && decoderInputBuffer.timeUs >= endUs
                        || result == -3 && bufferedPositionUs == Long.MIN_VALUE && !decoderInputBuffer.waitingForKeys)) {
                    // The buffer is cleared so it carries only the end flag, and sentEndOfStream
                    // keeps every later read at end of stream.
                    decoderInputBuffer.clear();
                    decoderInputBuffer.flags = 4;
                    this.sentEndOfStream = true;
                    return -4;
                } else {
                    return result;
                }
            }
        }
    }

    @Override
    public final int skipData(long positionUs) {
        return this.clipping.isPendingInitialDiscontinuity() ? -3 : this.wrapped.skipData(positionUs);
    }
}
