/*
 * Builds a ChunkIndex for seeking from one track's cue points. Each cue's chunk runs from its
 * cluster position to the next cue's position, and lasts until the next cue's time. The last kept
 * cue runs to the segment end and the total duration, and cues at or past that duration are
 * dropped. With no cues for the track, the index stays null and every seek returns the start.
 */
package matroska;

import android.util.SparseArray;

import app.extractor.ChunkIndex;
import app.extractor.SeekMap;
import app.extractor.SeekPoint;
import app.extractor.SeekPoints;
import app.util.Logger;

import java.util.Arrays;
import java.util.List;

public final class CueSeekMap implements SeekMap {
    public final SparseArray<List<CuePoint>> cuePoints;
    public final long durationUs;
    public final ChunkIndex index;
    public final int trackNumber;

    public CueSeekMap(SparseArray<List<CuePoint>> cuePointsSparseArray, long durationUs, int cuesTrackNumber, long segmentContentPosition, long segmentContentSize) {
        this.cuePoints = cuePointsSparseArray;
        this.durationUs = durationUs;
        this.trackNumber = cuesTrackNumber;
        int i = 0;
        // A missing or empty list leaves no index, and isSeekable then returns false.
        List<CuePoint> cuePoints = cuePointsSparseArray.get(cuesTrackNumber);
        if (cuePoints == null || cuePoints.isEmpty()) {
            this.index = null;
            return;
        }
        int count = cuePoints.size();
        int[] sizes = new int[count];
        long[] offsets = new long[count];
        long[] durationsUs = new long[count];
        long[] timesUs = new long[count];
        // Sizes and durations are differences between neighbouring entries, so the list is
        // expected in ascending time and position order.
        for (int index = 0; index < count; index++) {
            CuePoint cuePoint = cuePoints.get(index);
            timesUs[index] = cuePoint.timeUs;
            offsets[index] = cuePoint.clusterPosition;
        }
        int last;
        while (true) {
            last = count - 1;
            if (i >= last) {
                break;
            }
            int next = i + 1;
            // Offsets 100, 600 and 1500 at times 0, 2,000,000 and 4,000,000 give sizes 500 and
            // 900, and durations of 2,000,000 each.
            sizes[i] = (int) (offsets[next] - offsets[i]);
            durationsUs[i] = timesUs[next] - timesUs[i];
            i = next;
        }
        int end = last;
        // Walks back over trailing cues at or past the duration, but never below index 0.
        while (end > 0 && timesUs[end] >= durationUs) {
            --end;
        }
        // The last kept cue point reaches to the end of the segment and of the duration.
        sizes[end] = (int) ((segmentContentPosition + segmentContentSize) - offsets[end]);
        // Continuing the example with segment start 50, segment size 2000 and duration 5,000,000:
        // end stays 2, so its size is 2050-1500 = 550 and its duration 1,000,000. With a duration
        // of 3,000,000, end is 1 instead: its size is 1450 and the arrays are cut to two entries.
        durationsUs[end] = durationUs - timesUs[end];
        if (end < last) {
            Logger.warn("MatroskaExtractor", "Discarding trailing cue points with timestamps greater than total duration.");
            end += 1;
            // copyOf keeps the first end entries, which are the kept cues up to and including the
            // last valid one.
            sizes = Arrays.copyOf(sizes, end);
            offsets = Arrays.copyOf(offsets, end);
            durationsUs = Arrays.copyOf(durationsUs, end);
            timesUs = Arrays.copyOf(timesUs, end);
        }
        this.index = new ChunkIndex(sizes, offsets, durationsUs, timesUs);
    }

    @Override  // SeekMap implementation.
    public boolean isSeekable() {
        // Checks the same track list that the constructor used, read again at call time.
        List<CuePoint> cuePoints = this.cuePoints.get(this.trackNumber);
        return cuePoints != null && !cuePoints.isEmpty();
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        // Without cue points there is no index, and every seek goes to the start.
        return this.index != null ? this.index.getSeekPoints(timeUs) : new SeekPoints(SeekPoint.START, SeekPoint.START);
    }

    @Override
    public long getDurationUs() {
        return this.durationUs;
    }
}
