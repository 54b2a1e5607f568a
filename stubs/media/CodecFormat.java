// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package media;

/** A media period id under the name some files use; it is x.p_2. */
public class CodecFormat extends x.p_2 {
    public CodecFormat(Object periodUid, int adGroupIndex, int adIndexInAdGroup, long windowSequenceNumber) {
        super(periodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber);
    }
}
