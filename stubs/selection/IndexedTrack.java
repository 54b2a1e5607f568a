// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package selection;

/** A track at an index of its group. */
public final class IndexedTrack {
    public final int index;

    public IndexedTrack(int index) {
        this.index = index;
    }
}
