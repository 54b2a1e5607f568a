/*
 * Sample stream for one track index of a SampleStreamHost, reading from that track's SampleQueue.
 * readData decides under the queue's lock whether to return end of stream, a format, a sample or
 * nothing, then copies the sample bytes outside the lock. skipData advances the read position
 * toward a target time. Both methods ask the host to retry a deferred load when they make no
 * progress. While the host has a reset pending, reads return nothing and skips advance zero
 * samples.
 */
package source;

import core.FormatHolder;
import decoder.DecoderInputBuffer;
import dispatch.DrmSessionException;
import drm.DrmSession;
import media.Format;
import stream.SampleExtras;

public final class TrackSampleStream implements SampleStream {
    public final SampleStreamHost owner;
    public final int track;

    public TrackSampleStream(SampleStreamHost owner, int track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final boolean isReady() {
        SampleStreamHost host = this.owner;
        // Readiness depends on this track's queue and on whether the host has finished loading.
        return !host.isPendingReset() && host.sampleQueues[this.track].isReady(host.loadingFinished);
    }

    @Override
    public final void maybeThrowError() {
        try {
            SampleStreamHost host = this.owner;
            SampleQueue queue = host.sampleQueues[this.track];
            DrmSession session = queue.currentDrmSession;
            // State 1 means the DRM session failed.
            if (session != null && session.getState() == 1) {
                DrmSessionException error = queue.currentDrmSession.getError();
                throw error;
            }
            host.maybeThrowError();
        } catch (Throwable thrown) {
            // Rethrows checked exceptions, such as the DRM session error, unchanged through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int readData(FormatHolder formatHolder, DecoderInputBuffer decoderInputBuffer, int readFlags) {
        SampleStreamHost host = this.owner;
        int track = this.track;
        if (host.isPendingReset()) {
            return -3;
        }
        host.maybeNotifyDownstreamFormat(track);
        SampleQueue queue = host.sampleQueues[track];
        boolean loadingFinished = host.loadingFinished;
        // Bit 2 of readFlags forces a format result even when the format is unchanged.
        boolean formatRequired = (readFlags & 2) != 0;
        SampleExtras extras = queue.extrasHolder;
        int result;
        synchronized (queue) {
            // Cleared on every call; only the key-wait path below sets it again.
            decoderInputBuffer.waitingForKeys = false;
            int readPosition = queue.readPosition;
            if (readPosition == queue.length) {
                // When the queue is drained, the result is end of stream if loading has finished
                // or the last sample was queued, with timeUs set to Long.MIN_VALUE.
                if (loadingFinished || queue.isLastSampleQueued) {
                    decoderInputBuffer.flags = 4;
                    decoderInputBuffer.timeUs = Long.MIN_VALUE;
                    result = -4;
                } else {
                    Format upstreamFormat = queue.upstreamFormat;
                    // Otherwise a new upstream format is reported first, and -3 means no data has
                    // arrived yet.
                    if (upstreamFormat != null && (formatRequired || upstreamFormat != queue.downstreamFormat)) {
                        queue.onFormatResult(upstreamFormat, formatHolder);
                        result = -5;
                    } else {
                        result = -3;
                    }
                }
            } else {
                Format format = ((SharedSampleMetadata) queue.sharedSampleMetadata
                        .get(queue.absoluteFirstIndex + readPosition)).format;
                // A sample whose format differs from the one last sent downstream is preceded by a
                // format result; the position stays put, so the next call returns the sample.
                if (formatRequired || format != queue.downstreamFormat) {
                    queue.onFormatResult(format, formatHolder);
                    result = -5;
                } else {
                    int index = queue.getRelativeIndex(queue.readPosition);
                    // When mayReadSample is false, the position stays and waitingForKeys is set.
                    if (queue.mayReadSample(index)) {
                        int sampleFlags = decoderInputBuffer.flags = queue.flags[index];
                        // The final sample of a finished queue gets 0x20000000 added on top of its
                        // own flags.
                        if (queue.readPosition == queue.length - 1 && (loadingFinished || queue.isLastSampleQueued)) {
                            decoderInputBuffer.flags = 0x20000000 | sampleFlags;
                        }
                        decoderInputBuffer.timeUs = queue.timesUs[index];
                        // Offset, size and crypto data go to extrasHolder for the byte copy after
                        // the lock.
                        extras.offset = queue.offsets[index];
                        extras.size = queue.sizes[index];
                        extras.cryptoData = queue.cryptoDatas[index];
                        result = -4;
                    } else {
                        decoderInputBuffer.waitingForKeys = true;
                        result = -3;
                    }
                }
            }
        }

        // The byte copy and position advance happen only for a real sample, never for the
        // end-of-stream result.
        if (result == -4 && !decoderInputBuffer.isFlagSet(4)) {
            // Bit 1 requests a peek: data is read, but readNode and readPosition stay, so the same
            // sample is returned next time. Bit 4 skips the byte copy but still advances the
            // position.
            boolean peek = (readFlags & 1) != 0;
            if ((readFlags & 4) == 0) {
                VsyncTask dataQueue = queue.sampleDataQueue;
                SampleExtras holder = queue.extrasHolder;
                if (peek) {
                    VsyncTask.readSampleData(dataQueue.readNode, decoderInputBuffer, holder, dataQueue.scratch);
                } else {
                    dataQueue.readNode = VsyncTask.readSampleData(dataQueue.readNode, decoderInputBuffer, holder,
                            dataQueue.scratch);
                }
            }
            if (!peek) {
                queue.readPosition++;
            }
        }

        if (result == -3) {
            host.maybeStartDeferredRetry(track);
        }
        return result;
    }

    @Override
    public final int skipData(long positionUs) {
        SampleStreamHost host = this.owner;
        int track = this.track;
        if (host.isPendingReset()) {
            return 0;
        }
        host.maybeNotifyDownstreamFormat(track);
        SampleQueue queue = host.sampleQueues[track];
        boolean loadingFinished = host.loadingFinished;
        int skipCount;
        synchronized (queue) {
            int index = queue.getRelativeIndex(queue.readPosition);
            int readPosition = queue.readPosition;
            int length = queue.length;
            // Nothing is skipped when there is no unread sample or positionUs lies before the
            // first unread sample's time.
            if (readPosition != length && positionUs >= queue.timesUs[index]) {
                // Past the largest queued time with loading finished, all remaining samples are
                // skipped; for example, readPosition 3 and length 10 give 7.
                if (positionUs > queue.largestQueuedTimestampUs && loadingFinished) {
                    skipCount = length - readPosition;
                } else {
                    skipCount = queue.findSampleBefore(index, length - readPosition, positionUs, true);
                    // A -1 from findSampleBefore becomes a skip of zero.
                    if (skipCount == -1) {
                        skipCount = 0;
                    }
                }
            } else {
                skipCount = 0;
            }
        }

        synchronized (queue) {
            // The position moves in a second locked block, and checkArgument rejects a count that
            // would run past the queue length.
            com.google.common.base.Preconditions.checkArgument(skipCount >= 0 && queue.readPosition + skipCount <= queue.length);
            queue.readPosition += skipCount;
        }

        // A skip of zero samples asks the host to start a deferred retry, just as a read that
        // returns nothing does.
        if (skipCount == 0) {
            host.maybeStartDeferredRetry(track);
        }
        return skipCount;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
