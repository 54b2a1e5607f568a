// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.codec;

/** A media period id as renderers receive it. */
public final class CodecFormat extends x.p_2 {
    public CodecFormat(Object periodUid, long windowSequenceNumber) {
        super(periodUid, -1, -1, windowSequenceNumber);
    }
}
