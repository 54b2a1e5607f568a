// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import media.Format;

public final class SharedSampleMetadata {
    public final Format format;

    public SharedSampleMetadata(Format format) {
        this.format = format;
    }
}
