/*
 * Starts playback when a MediaPlayer finishes preparing, but only while the controller is running
 * and the player is still its current one. A RuntimeException from start is turned into a message
 * for the reporter instead of propagating.
 */
package app.stream;

import android.media.MediaPlayer;
import kotlin.jvm.functions.Function1;

public final class PreparedPlaybackListener implements MediaPlayer.OnPreparedListener {
    public final Function1 reporter;
    public final ProgramOutput controller;

    public PreparedPlaybackListener(ProgramOutput previewController, Function1 requestHandler) {
        this.controller = previewController;
        this.reporter = requestHandler;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        ProgramOutput previewController = this.controller;
        Function1 requestHandler = this.reporter;
        if (previewController.stopped || previewController.mediaPlayer != mediaPlayer) {
            return;
        }
        try {
            mediaPlayer.start();
        } catch (RuntimeException unused) {
            requestHandler.invoke("Could not start primary video playback");
        }
    }
}
