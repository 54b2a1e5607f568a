/*
 * Drives periodic preview sampling and overlay refresh by reposting itself on the controller's
 * handler, and every branch stops reposting once the controller is stopped. Mode 0 grabs the input
 * TextureView, mode 1 redraws and reapplies the overlay, and other modes PixelCopy the
 * presentation window. Captured bitmaps reach JpegEncodeTask on the executor, either directly or
 * through PixelCopyCallback.
 */
package app.stream;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.TextureView;
import android.view.Window;

import us.talravio.encoder.MainActivity;
import app.uvc.DiagnosticLog;

public final class CaptureTask implements Runnable {
    public final int mode;
    public final ProgramOutput controller;

    public CaptureTask(ProgramOutput controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        int i = mode;
        long delay = 500L;
        // Mode 0 samples the input view, mode 1 refreshes the overlay, any other mode samples the program window.
        switch (i) {
            case 0:
                if (!controller.stopped) {
                    // Sampling needs a frame within the last 3000 ms and a positive lastRefresh,
                    // but the 500 ms repost below happens either way.
                    if (android.os.SystemClock.elapsedRealtime() - controller.frameTimestamp < 3000L && controller.lastRefresh > 0L) {
                        TextureView textureView = controller.videoView;
                        if (textureView != null) {
                            Bitmap inputBitmap = textureView.getBitmap(480, 270);
                            if (inputBitmap != null) {
                                controller.executor.execute(new JpegEncodeTask(inputBitmap, controller, 0));
                            }
                        }
                    }
                    controller.handler.postDelayed(this, 500L);
                }
                return;
            case 1:
                if (!controller.stopped) {
                    if (controller.rootLayout != null) controller.rootLayout.invalidate();
                    long now = android.os.SystemClock.elapsedRealtime();
                    // Layout is reapplied at most every 250 ms, while invalidation runs on every
                    // tick; failures are logged rather than rethrown, so the loop survives them.
                    if (now - controller.lastSeen >= 250L) {
                        controller.lastSeen = now;
                        try {
                            controller.applyLayout();
                        } catch (Exception exception) {
                            DiagnosticLog.INSTANCE.error("Overlay composition failed: " + exception);
                        }
                    }
                    android.os.Handler handler = controller.handler;
                    // The interval follows the frame rate, e.g. 30 fps gives 1000/30 = 33 ms;
                    // above 1000 fps the quotient is 0 and is raised to 1 ms.
                    long frameInterval = 1000L / controller.settings.fps;
                    handler.postDelayed(this, frameInterval < 1L ? 1L : frameInterval);
                }
                return;
            default:
                if (!controller.stopped) {
                    Window window = controller.presentation != null ? controller.presentation.getWindow() : null;
                    if (window != null && controller.lastRefresh > 0L) {
                        // Ownership of this bitmap passes to PixelCopyCallback, so it is recycled
                        // here only when request throws.
                        Bitmap destination = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
                        try {
                            PixelCopy.request(window, destination, new PixelCopyCallback(controller, destination), controller.handler);
                        } catch (IllegalArgumentException exception) {
                            destination.recycle();
                            DiagnosticLog.INSTANCE.warn("Preview window is not ready: " + exception.getMessage());
                        }
                    }

                    android.os.Handler handler = controller.handler;
                    boolean visible = MainActivity.visible;
                    // Backs off from 500 ms to 5000 ms while MainActivity is not visible.
                    handler.postDelayed(this, MainActivity.visible ? delay : 5000L);
                }
                return;
        }
    }
}
