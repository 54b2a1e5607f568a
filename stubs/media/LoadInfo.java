// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package media;

/** What a load was: its data type and byte count. */
public final class LoadInfo {
    public final int dataType;
    public final long bytesLoaded;

    public LoadInfo(int dataType, long bytesLoaded) {
        this.dataType = dataType;
        this.bytesLoaded = bytesLoaded;
    }
}
