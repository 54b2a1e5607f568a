// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import app.encoder.stats.SessionHandle;
import core.FormatHolder;
import drm.DrmSession;
import media.Format;
import stream.SampleExtras;

/** Queued sample metadata in a ring of capacity entries; the data lives in sampleDataQueue. */
public class SampleQueue {
    public int capacity = 1000;
    public int[] flags = new int[capacity];
    public long[] timesUs = new long[capacity];
    public long[] offsets = new long[capacity];
    public int[] sizes = new int[capacity];
    public Object[] cryptoDatas = new Object[capacity];
    public int length;
    public int absoluteFirstIndex;
    public int relativeFirstIndex;
    public int readPosition;
    public long largestQueuedTimestampUs = Long.MIN_VALUE;
    public boolean isLastSampleQueued;
    public Format upstreamFormat;
    public Format downstreamFormat;
    public Object format;
    public DrmSession currentDrmSession;
    public SessionHandle session;
    public Object eventTarget;
    public final SpannedData sharedSampleMetadata = new SpannedData();
    public final SampleExtras extrasHolder = new SampleExtras();
    public final VsyncTask sampleDataQueue = new VsyncTask();

    public boolean isReady(boolean loadingFinished) {
        synchronized (this) {
            if (readPosition == length) {
                return loadingFinished || isLastSampleQueued || (upstreamFormat != null && upstreamFormat != downstreamFormat);
            }
            return mayReadSample(getRelativeIndex(readPosition));
        }
    }

    public int getRelativeIndex(int offset) {
        int index = relativeFirstIndex + offset;
        return index < capacity ? index : index - capacity;
    }

    public boolean mayReadSample(int relativeIndex) {
        // Without a DRM session, or with an opened one (state 4), every sample may be read.
        return currentDrmSession == null || currentDrmSession.getState() == 4;
    }

    public void onFormatResult(Format newFormat, FormatHolder formatHolder) {
        downstreamFormat = newFormat;
        formatHolder.format = newFormat;
    }

    /** Counts samples from relativeStartIndex up to the last one at or before timeUs, or -1. */
    public int findSampleBefore(int relativeStartIndex, int length, long timeUs, boolean keyframe) {
        int sampleCountToTarget = -1;
        int searchIndex = relativeStartIndex;
        for (int i = 0; i < length && timesUs[searchIndex] <= timeUs; i++) {
            if (!keyframe || (flags[searchIndex] & 1) != 0) {
                sampleCountToTarget = i;
            }
            searchIndex++;
            if (searchIndex == capacity) {
                searchIndex = 0;
            }
        }
        return sampleCountToTarget;
    }

    public void reset(boolean resetUpstreamFormat) {
        synchronized (this) {
            length = 0;
            absoluteFirstIndex = 0;
            relativeFirstIndex = 0;
            readPosition = 0;
            isLastSampleQueued = false;
            largestQueuedTimestampUs = Long.MIN_VALUE;
            if (resetUpstreamFormat) {
                upstreamFormat = null;
            }
        }
        sampleDataQueue.reset();
    }
}
