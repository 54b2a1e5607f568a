// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import android.util.SparseArray;

/** Values that each hold from their start key until the next start key. */
public final class SpannedData {
    public final SparseArray<Object> spans = new SparseArray<>();

    public void appendSpan(int startKey, Object value) {
        spans.put(startKey, value);
    }

    public Object get(int key) {
        Object value = null;
        for (int i = 0; i < spans.size() && spans.keyAt(i) <= key; i++) {
            value = spans.valueAt(i);
        }
        return value;
    }
}
