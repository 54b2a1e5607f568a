/*
 * Packs up to three arguments and a kind selector so that several unrelated jobs can be posted as
 * one Runnable type. The jobs are reporting a USB error, rebuilding a player's period tracking
 * from a queue, forwarding a format change, showing a decoded preview frame, starting an audio
 * capture loop, and releasing an audio track. Each case casts the three Object fields to its own
 * types, so the caller must pair the arguments with the matching kind. The release case also
 * counts down a shared release count under AudioBuffer.lock.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import audio.AudioBuffer;

import app.stream.OverlayAudioCapture;

import com.google.common.collect.ImmutableList;

import kotlin.collections.CollectionsKt;

import common.MessageSink;

import core.OverlayStore;
import core.PeriodState;

import engine.AudioRenderer;
import engine.InternalPlayer;
import engine.PreviewController;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import app.uvc.DiagnosticLog;

import media.CodecFormat;
import media.LoadInfo;

import app.player.EventPlayer;
import app.player.PeriodTracker;

import kotlin.jvm.internal.Intrinsics;

import app.update.task.UpdateTask;

import us.talravio.encoder.EncoderService;
import us.talravio.encoder.MainActivity;

/** Runs one of several unrelated tasks, chosen by {@code kind}. */
public final class DispatchTask implements Runnable {
    /**
     * The type and meaning of first, second and third depend on kind, as the casts in run show.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public DispatchTask(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.first = a;
        this.second = b;
        this.third = c;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                USBMonitor.notifyError((USBMonitor) first, (Exception) second, (UsbDevice) third);
                return;
            case 1: {
                InternalPlayer internalPlayer = (InternalPlayer) first;
                ImmutableList.Builder builder = (ImmutableList.Builder) second;
                CodecFormat readingPeriod = (CodecFormat) third;
                EventPlayer eventPlayer = internalPlayer.eventPlayer;
                // The queue is built once here and copied into the tracker. With an empty queue,
                // the first-entry and listener fields keep their earlier values.
                ImmutableList queue = builder.build();
                PeriodTracker tracker = eventPlayer.periodTracker;
                OverlayStore player = eventPlayer.player;
                player.getClass();
                tracker.getClass();
                tracker.format = ImmutableList.copyOf(queue);
                if (!queue.isEmpty()) {
                    tracker.mediaCrypto = (CodecFormat) queue.get(0);
                    // Dereferences readingPeriod, so a null one throws NullPointerException before
                    // the listener is replaced.
                    readingPeriod.getClass();
                    tracker.listener = readingPeriod;
                }
                // Searches for a matching period only when none is set yet. The search uses the
                // stored queue, the first queued entry and the tracker's player state.
                if ((CodecFormat) tracker.surface == null) {
                    tracker.surface = PeriodTracker.findMatchingPeriod(player, (ImmutableList) tracker.format, (CodecFormat) tracker.mediaCrypto, (PeriodState) tracker.player);
                }
                // Casts the overlay store to AudioRenderer, so this case needs the event player's
                // player to be an AudioRenderer.
                tracker.rebuildPeriods(((AudioRenderer) player).currentState());
                return;
            }
            case 2: {
                PreviewController controller = (PreviewController) first;
                Pair event = (Pair) second;
                LoadInfo loadInfo = (LoadInfo) third;
                // The pair carries an Integer and a CodecFormat. A pair holding other types throws
                // ClassCastException here.
                controller.owner.listener.onFormatChanged((Integer) event.first, (CodecFormat) event.second, loadInfo);
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) first;
                Bitmap bitmap = (Bitmap) second;
                byte[] jpegData = (byte[]) third;
                // Clears the decoding flag before any branch, so a later frame can be decoded
                // whatever happens to this one.
                activity.previewDecoding = false;
                // A frame is shown only while preview is enabled, the activity is not paused and
                // the encoder status is exactly Streaming. In every other case the bitmap is
                // recycled below.
                if (activity.previewEnabled && !activity.paused) {
                    String currentStatus = EncoderService.status;
                    if (EncoderService.status.equals("Streaming")) {
                        // A null bitmap means decoding failed. The code logs the failure, shows
                        // the hint text and keeps the last frame that was shown.
                        if (bitmap == null) {
                            DiagnosticLog.INSTANCE.error("Native program preview could not decode JPEG");
                            TextView hintText = activity.previewHint;
                            if (hintText == null) {
                                // This call always throws, naming the view that was never set, so
                                // the throw after it never runs.
                                Intrinsics.throwUninitializedPropertyAccessException("previewHint");
                                throw null;
                            }
                            hintText.setText("Preview could not be decoded");
                            View hintView = activity.previewHint;
                            if (hintView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("previewHint");
                                throw null;
                            }
                            // 0 is View.VISIBLE.
                            hintView.setVisibility(0);
                            return;
                        }
                        ImageView previewView = activity.preview;
                        if (previewView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("preview");
                            throw null;
                        }
                        previewView.setImageBitmap(bitmap);
                        // Keeps the JPEG bytes of the frame that is now on screen.
                        activity.lastPreviewFrame = jpegData;
                        View hintView = activity.previewHint;
                        if (hintView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("previewHint");
                            throw null;
                        }
                        // 8 is View.GONE, which hides the hint once a frame is showing.
                        hintView.setVisibility(8);
                        return;
                    }
                }
                // A frame that is not shown is recycled here so its pixel memory is freed at once.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            // Captures from the first device in the list. CollectionsKt.first throws
            // NoSuchElementException when the list is empty.
            case 4:
                ((OverlayAudioCapture) first).captureLoop((AudioRecord) second, ((AudioDeviceInfo) CollectionsKt.first((ArrayList) third)).getId());
                return;
            default: {
                AudioTrack audioTrack = (AudioTrack) first;
                Handler handler = (Handler) second;
                MessageSink sink = (MessageSink) third;
                // The finally block runs even if flush or release throws, so the shared count
                // below always goes down.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // Posts the follow-up only while the handler's thread is still alive.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new UpdateTask(15, sink));
                    }
                    // the shared release executor is shut down once the last pending release is done
                    synchronized (AudioBuffer.lock) {
                        // With two pending releases, the first one brings the count to 1 and
                        // leaves the executor running. The second brings it to 0, which shuts the
                        // executor down and clears the field.
                        if (--AudioBuffer.releaseCount == 0) {
                            ExecutorService executor = AudioBuffer.releaseExecutor;
                            // Throws NullPointerException if the field was already cleared.
                            executor.getClass();
                            executor.shutdown();
                            AudioBuffer.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
