// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package media;

/** Sample format: only the gapless fields the files read. */
public class Format {
    public final int encoderDelay;
    public final int encoderPadding;

    public Format(FormatBuilder builder) {
        this.encoderDelay = builder.encoderDelay;
        this.encoderPadding = builder.encoderPadding;
    }

    public FormatBuilder buildUpon() {
        return new FormatBuilder(this);
    }
}
