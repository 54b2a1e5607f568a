// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.metadata.id3;

import j.c0_2;

/** Base of an ID3 frame: its four-letter id. */
public abstract class Id3Frame {
    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }

    /** Adds what this frame says to the metadata being built; most frames add nothing. */
    public void appendTo(c0_2 sink) {
    }

    @Override
    public String toString() {
        return id;
    }
}
