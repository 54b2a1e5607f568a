// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import extractor.ExtractorHolder;

/** The period that owns the sample queues its track streams read from. */
public class SampleStreamHost {
    public SampleQueue[] sampleQueues = new SampleQueue[0];
    public boolean loadingFinished;
    public long pendingResetPositionUs = -9223372036854775807L;
    public final ExtractorHolder extractorHolder = new ExtractorHolder();
    public final boolean[] trackFormatNotified = new boolean[32];

    public boolean isPendingReset() {
        return pendingResetPositionUs != -9223372036854775807L;
    }

    public void maybeThrowError() throws java.io.IOException {
    }

    public void maybeNotifyDownstreamFormat(int track) {
        trackFormatNotified[track] = true;
    }

    public void maybeStartDeferredRetry(int track) {
    }
}
