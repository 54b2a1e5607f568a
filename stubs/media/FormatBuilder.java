// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package media;

public final class FormatBuilder {
    public int encoderDelay;
    public int encoderPadding;

    public FormatBuilder() {
    }

    public FormatBuilder(Format format) {
        this.encoderDelay = format.encoderDelay;
        this.encoderPadding = format.encoderPadding;
    }
}
