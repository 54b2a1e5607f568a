// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package transfer;

/** Told about data transfers. */
public interface TransferListener {
}
