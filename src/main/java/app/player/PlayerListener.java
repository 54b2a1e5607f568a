package app.player;

/** Receives the player's video size, errors and playback state changes (4 = ended). */
public interface PlayerListener {
    void onVideoSizeChanged(VideoDimensions videoSize);

    void onPlayerError(PlaybackError error);

    void onPlaybackStateChanged(int state);
}
