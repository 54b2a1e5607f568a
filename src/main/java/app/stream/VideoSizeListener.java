/*
 * Updates the controller's status text to something like "1280x720 URL" or "640x480 file" when the
 * current player's video size changes. Events that arrive after stopping, or from a replaced
 * player, are ignored.
 */
package app.stream;

import android.media.MediaPlayer;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final ProgramOutput controller;

    public VideoSizeListener(ProgramOutput previewController) {
        this.controller = previewController;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        ProgramOutput previewController = this.controller;
        if (previewController.stopped || previewController.mediaPlayer != mediaPlayer) {
            return;
        }
        previewController.statusText = width + "x" + height + " " + (previewController.settings.isVideoUrl() ? "URL" : "file");
    }
}
