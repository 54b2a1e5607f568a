// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.encoder.stats;

/** A load task run by a loader. */
public final class TransferTask {
    public final Object loadable;

    public TransferTask(Object loadable) {
        this.loadable = loadable;
    }
}
