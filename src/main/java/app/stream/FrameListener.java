package app.stream;

import app.uvc.CaptureMode;
import base.VoidResult;
import callbacks.Filter;
import callbacks.FormatPredicate;
import java.io.Serializable;

public final class FrameListener implements FormatPredicate, Filter {
    public final PreviewController owner;

    public FrameListener(PreviewController previewController) {
        this.owner = previewController;
    }

    /**
     * Keeps the mode as playbackSink and shows it as "WxH@fps", e.g. "1920x1080@30".
     */
    @Override
    public final Object invoke(Object obj) {
        PreviewController previewController = this.owner;
        CaptureMode mode = (CaptureMode) obj;
        previewController.playbackSink = mode;
        previewController.statusText = mode.width + "x" + mode.height + "@" + mode.fps;
        return VoidResult.INSTANCE;
    }

    /**
     * Shows the width and height as "WxH" followed by a fixed suffix.
     */
    @Override
    public final Object invoke(Object obj, Serializable obj2) {
        PreviewController previewController = this.owner;
        previewController.statusText = ((Integer) obj).intValue() + "x" + ((Integer) obj2).intValue() + " HDHomeRun";
        return VoidResult.INSTANCE;
    }
}
