/*
 * Reports MediaPlayer failures through the reporter function as a message naming the source kind
 * (URL or file) and the what/extra codes. It stays silent once the controller is stopped, or when
 * the failing player is no longer the controller's current mediaPlayer, so errors from replaced
 * players are dropped.
 */
package app.stream;

import android.media.MediaPlayer;
import kotlin.jvm.functions.Function1;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaPlayer player;
    public final Function1 reporter;
    public final ProgramOutput controller;

    public PlaybackErrorListener(ProgramOutput previewController, MediaPlayer mediaPlayer, Function1 requestHandler) {
        this.controller = previewController;
        this.player = mediaPlayer;
        this.reporter = requestHandler;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ProgramOutput previewController = this.controller;
        MediaPlayer mediaPlayer2 = this.player;
        Function1 requestHandler = this.reporter;
        if (!previewController.stopped && previewController.mediaPlayer == mediaPlayer2) {
            StringBuilder sb = new StringBuilder("Video ");
            sb.append(previewController.settings.isVideoUrl() ? "URL" : "file");
            sb.append(" playback failed (");
            sb.append(what);
            sb.append('/');
            sb.append(extra);
            sb.append("); check source availability and Android media format support");
            requestHandler.invoke(sb.toString());
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
