package app.stream;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaPlayer player;
    public final RequestHandler reporter;
    public final PreviewController controller;

    public PlaybackErrorListener(PreviewController previewController, MediaPlayer mediaPlayer, RequestHandler requestHandler) {
        this.controller = previewController;
        this.player = mediaPlayer;
        this.reporter = requestHandler;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        PreviewController previewController = this.controller;
        MediaPlayer mediaPlayer2 = this.player;
        RequestHandler requestHandler = this.reporter;
        // Compares against the player captured at construction. Errors from a stopped or replaced
        // player are dropped silently.
        if (!previewController.stopped && previewController.mediaPlayer == mediaPlayer2) {
            StringBuilder sb = new StringBuilder("Video ");
            sb.append(previewController.settings.isUrl() ? "URL" : "file");
            sb.append(" playback failed (");
            sb.append(i);
            sb.append('/');
            sb.append(i2);
            sb.append("); check source availability and Android media format support");
            requestHandler.invoke(sb.toString());
        }
        // Returning true marks the error handled, so MediaPlayer does not then call its completion
        // listener.
        return true;
    }
}
