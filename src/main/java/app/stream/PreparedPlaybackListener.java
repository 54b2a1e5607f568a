package app.stream;

import android.media.MediaPlayer;

public final class PreparedPlaybackListener implements MediaPlayer.OnPreparedListener {
    public final RequestHandler reporter;
    public final PreviewController controller;

    public PreparedPlaybackListener(PreviewController previewController, RequestHandler requestHandler) {
        this.controller = previewController;
        this.reporter = requestHandler;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        PreviewController previewController = this.controller;
        RequestHandler requestHandler = this.reporter;
        // Callbacks after stop, or from a player that has since been replaced, must not start
        // playback.
        if (previewController.stopped || previewController.mediaPlayer != mediaPlayer) {
            return;
        }
        try {
            mediaPlayer.start();
        } catch (RuntimeException unused) {
            // A start failure is reported instead of escaping the callback.
            requestHandler.invoke("Could not start primary video playback");
        }
    }
}
