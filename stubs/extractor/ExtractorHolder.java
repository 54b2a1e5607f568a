// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package extractor;

/** The extractor a period uses and the input it reads. */
public final class ExtractorHolder {
    public Object extractor;
    public Object input;
}
