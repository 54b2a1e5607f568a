// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.model;

/** Metadata entries at a presentation time. */
public final class Metadata {
    public final long presentationTimeUs;
    public final OverlaySource[] entries;

    public Metadata(long presentationTimeUs, OverlaySource[] entries) {
        this.presentationTimeUs = presentationTimeUs;
        this.entries = entries;
    }
}
