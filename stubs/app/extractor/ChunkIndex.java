// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.extractor;

import java.util.Arrays;

/** Chunk sizes, offsets, durations and start times, searched by time. */
public final class ChunkIndex {
    public final int length;
    public final int[] sizes;
    public final long[] offsets;
    public final long[] durationsUs;
    public final long[] timesUs;

    public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.sizes = sizes;
        this.offsets = offsets;
        this.durationsUs = durationsUs;
        this.timesUs = timesUs;
        this.length = sizes.length;
    }

    /** Index of the last chunk starting at or before timeUs, or 0. */
    public int getChunkIndex(long timeUs) {
        int index = Arrays.binarySearch(timesUs, timeUs);
        if (index < 0) {
            index = -index - 2;
        }
        return Math.max(index, 0);
    }

    public SeekPoints getSeekPoints(long timeUs) {
        int chunkIndex = getChunkIndex(timeUs);
        SeekPoint seekPoint = new SeekPoint(timesUs[chunkIndex], offsets[chunkIndex]);
        if (seekPoint.timeUs >= timeUs || chunkIndex == length - 1) {
            return new SeekPoints(seekPoint, seekPoint);
        }
        SeekPoint next = new SeekPoint(timesUs[chunkIndex + 1], offsets[chunkIndex + 1]);
        return new SeekPoints(seekPoint, next);
    }
}
