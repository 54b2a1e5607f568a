// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.player;

import app.model.MediaMetadata;
import app.model.MediaMetadataBuilder;
import app.util.MessageSink;

/** The player's metadata state and its listener sink. */
public class AudioRenderer {
    public MediaMetadata staticMetadata = new MediaMetadata(new MediaMetadataBuilder());
    public MediaMetadata mediaMetadata = staticMetadata;
    public MediaMetadata playlistMetadata;
    public final MessageSink messageSink = new MessageSink();

    /** The static metadata, with the playlist's filling the gaps. */
    public MediaMetadata buildMediaMetadata() {
        MediaMetadataBuilder builder = staticMetadata.toBuilder();
        if (playlistMetadata != null) {
            builder.populate(playlistMetadata);
        }
        return new MediaMetadata(builder);
    }
}
