// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import core.FormatHolder;
import decoder.DecoderInputBuffer;

/** A stream of samples of one track. readData returns -5 (format), -4 (buffer) or -3 (nothing). */
public interface SampleStream {
    boolean isReady();

    void maybeThrowError();

    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags);

    int skipData(long positionUs);
}
