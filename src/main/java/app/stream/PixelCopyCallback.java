/*
 * Receives the result of a PixelCopy request made by CaptureTask and decides the destination
 * bitmap's fate. On success, while the controller is not stopped, it queues a program-mode
 * JpegEncodeTask that takes over the bitmap. Otherwise it recycles the bitmap itself, so each
 * bitmap is recycled exactly once.
 */
package app.stream;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import app.uvc.DiagnosticLog;

public final class PixelCopyCallback implements android.view.PixelCopy.OnPixelCopyFinishedListener {
    public final ProgramOutput controller;
    public final Bitmap bitmap;

    public PixelCopyCallback(ProgramOutput controller, Bitmap bitmap) {
        this.controller = controller;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        ProgramOutput controller = this.controller;
        Bitmap bitmap = this.bitmap;
        // After stop the frame is dropped and warnings are muted.
        if (result == PixelCopy.SUCCESS && !controller.stopped)
            controller.executor.execute(new JpegEncodeTask(bitmap, controller, 1));
        else {
            bitmap.recycle();
            if (!controller.stopped)
                DiagnosticLog.INSTANCE.warn("Preview capture unavailable: PixelCopy " + result);
        }
    }
}
