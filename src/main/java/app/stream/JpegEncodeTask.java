/*
 * Compresses a captured preview bitmap to JPEG at quality 75 on the controller's executor and
 * publishes the bytes to the controller. Mode 0 writes frameData for the input preview, and other
 * modes write pendingFrame for the program preview. The task owns its bitmap and recycles it in
 * finally on every path.
 */
package app.stream;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.uvc.DiagnosticLog;

public final class JpegEncodeTask implements Runnable {
    public final int mode;
    public final Bitmap bitmap;
    public final ProgramOutput controller;

    public JpegEncodeTask(Bitmap bitmap, ProgramOutput controller, int mode) {
        this.mode = mode;
        this.bitmap = bitmap;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Mode 0 encodes the input preview; any other mode encodes the program preview.
        switch (mode) {
            case 0:
                Bitmap bitmap = this.bitmap;
                ProgramOutput controller = this.controller;
                try {
                    java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                    // A false return from compress is turned into an exception, so the same catch
                    // logs it along with other failures.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output))
                        throw new IllegalStateException("Input JPEG encoding failed");
                    // A frame finished after stop is discarded rather than published; the field
                    // gets a new array instead of being written into.
                    if (!controller.stopped) controller.frameData = output.toByteArray();
                } catch (Exception exception) {
                    DiagnosticLog.INSTANCE.error("Input preview failed: " + exception);
                } finally {
                    // This is where the bitmap handed over by CaptureTask or PixelCopyCallback is
                    // finally released.
                    bitmap.recycle();
                }
                return;
            default:
                Bitmap programBitmap = this.bitmap;
                ProgramOutput programController = this.controller;
                try {
                    java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                    if (!programBitmap.compress(Bitmap.CompressFormat.JPEG, 75, output))
                        throw new IllegalStateException("JPEG encoding failed");
                    if (!programController.stopped)
                        programController.pendingFrame = output.toByteArray();
                } catch (Exception exception) {
                    DiagnosticLog.INSTANCE.error("Preview encoding failed: " + exception);
                } finally {
                    programBitmap.recycle();
                }
                return;
        }
    }
}
