/*
 * Keeps a sliding window of weighted float samples whose total weight is capped at 2000 and
 * returns their weighted median. The list is re-sorted on demand: by arrival before adding, so the
 * oldest sits at index 0, and by value before the median scan. sortOrder records the current
 * order, starting at -1 for none, so repeated calls of one kind skip sorting. Up to five dropped
 * sample objects are kept for reuse.
 */
package app.encoder.stats;

import java.util.ArrayList;
import java.util.Collections;

public final class PercentileWindow {
    public static final ResultComparator BY_SEQUENCE = new ResultComparator(0);
    public static final ResultComparator BY_VALUE = new ResultComparator(1);
    public int sequenceCounter;
    public int totalWeight;
    public int pooledCount;
    public final WeightedSample[] pool = new WeightedSample[5];
    public final ArrayList samples = new ArrayList<>();
    public int sortOrder;
    public PercentileWindow() {
        this.sortOrder = -1;
    }

    public final void addSample(final float value, final int weight) {
        if (this.sortOrder != 1) {
            Collections.sort(this.samples, PercentileWindow.BY_SEQUENCE);
            this.sortOrder = 1;
        }
        WeightedSample added;
        if (this.pooledCount > 0) {
            added = this.pool[--this.pooledCount];
        }
        else {
            added = new WeightedSample();
        }
        added.sequence = this.sequenceCounter++;
        added.weight = weight;
        added.value = value;
        this.samples.add(added);
        this.totalWeight += weight;
        // Trim the oldest samples until the total weight is back to 2000.
        while (true) {
            int excess = this.totalWeight;
            if (excess <= 2000) {
                return;
            }
            excess -= 2000;
            final WeightedSample sample = (WeightedSample)this.samples.get(0);
            final int sampleWeight = sample.weight;
            if (sampleWeight <= excess) {
                this.totalWeight -= sampleWeight;
                this.samples.remove(0);
                final int pooledCount = this.pooledCount;
                if (pooledCount < 5) {
                    this.pooledCount = pooledCount + 1;
                    this.pool[pooledCount] = sample;
                }
                continue;
            }
            sample.weight = sampleWeight - excess;
            this.totalWeight -= excess;
        }
    }

    public final float median() {
        if (this.sortOrder != 0) {
            Collections.sort(this.samples, PercentileWindow.BY_VALUE);
            this.sortOrder = 0;
        }
        // The result is the first value, in value order, whose running weight reaches half the
        // total. For example, values 1, 5 and 9 with weights 1, 2 and 1 give half 2 and return 5.
        // An empty window returns NaN.
        final float half = 0.5f * this.totalWeight;
        int cumulative = 0;
        for (int i = 0; i < this.samples.size(); ++i) {
            final WeightedSample weightedSample = (WeightedSample)this.samples.get(i);
            cumulative += weightedSample.weight;
            if (cumulative >= half) {
                return weightedSample.value;
            }
        }
        if (this.samples.isEmpty()) {
            return Float.NaN;
        }
        final ArrayList samples = this.samples;
        return ((WeightedSample)samples.get(samples.size() - 1)).value;
    }
}
