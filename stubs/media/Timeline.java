// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package media;

/** A timeline: a number of windows and periods. */
public class Timeline {
    public int getWindowCount() {
        return 0;
    }

    public int getPeriodCount() {
        return 0;
    }
}
