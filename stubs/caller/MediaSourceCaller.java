// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package caller;

import media.Timeline;

/** Told when a source's timeline changes. */
public interface MediaSourceCaller {
    void onSourceInfoRefreshed(Timeline timeline);
}
