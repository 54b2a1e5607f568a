/*
 * Routes encoder events to the streaming service through one class that implements three Kotlin
 * function types, with the `kind` field choosing what each `invoke` overload does. The
 * three-argument overload copies an encoded video frame and submits it to every publisher the
 * service currently holds. The no-argument overload either asks the video codec for a key frame
 * (kinds 0 and 1), stops the overlay audio capture (kind 5), or shuts the video encoder down (any
 * other kind). The two-argument overload queues an audio frame on one publisher, chosen by kind.
 * All of them read the service's `encoder`, `audioPipeline`, `hlsPublisher` and `whepPublisher`
 * fields when they are called, and skip whichever of them is null.
 */
package app.stream;

import android.media.AudioRecord;

import android.os.Bundle;


import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import us.talravio.encoder.EncoderService;
import app.uvc.VideoEncoder;

/**
 * A single class serves several callback roles. Which `invoke` overload the caller uses, together
 * with `kind`, decides the action, so one instance is built for each role.
 */
public final class EncoderCallback implements Function0, Function2, Function3 {
    /**
     * Checked in the no-argument `invoke` (0, 1, 5 or anything else) and in the two-argument
     * `invoke` (3 or anything else); the three-argument `invoke` ignores it.
     */
    public final int kind;
    public final EncoderService service;

    public EncoderCallback(EncoderService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    // Copies an encoded frame and hands it to both publishers
    public final Object invoke(Object frame, Object timestamp, Object sync) {
        // The Kotlin caller passes boxed values; the casts assume a ByteBuffer, a Long timestamp
        // and a Boolean sync flag, and a null timestamp or flag fails when unboxed.
        ByteBuffer buffer = (ByteBuffer) frame;
        long pts = (Long) timestamp;
        boolean keyFrame = (Boolean) sync;
        byte[] bytes = new byte[buffer.remaining()];
        // `duplicate()` gives an independent position, so the caller's buffer keeps its position
        // and limit; the bytes from position to limit are copied into an array the publishers can
        // keep after this returns.
        buffer.duplicate().get(bytes);
        // The same array goes to both publishers.
        RtspPublisher hlsPublisher = this.service.hlsPublisher;
        if (hlsPublisher != null) {
            hlsPublisher.submitFrame(bytes, pts, keyFrame);
        }
        RtspPublisher whepPublisher = this.service.whepPublisher;
        if (whepPublisher != null) {
            whepPublisher.submitFrame(bytes, pts, keyFrame);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke() {
        try {
            // The whole switch sits in a try so that an InterruptedException from `Thread.join`
            // can leave this method, which declares no checked exceptions, through `sneakyThrow`.
            switch (this.kind) {
                case 0: {
                    VideoEncoder videoEncoder = this.service.encoder;
                    if (videoEncoder != null) {
                        try {
                            Bundle bundle = new Bundle();
                            // `request-sync` is MediaCodec's parameter for requesting a sync (key)
                            // frame; the codec acts on the key being present.
                            bundle.putInt("request-sync", 0);
                            videoEncoder.codec.setParameters(bundle);
                        } catch (Throwable th) {
                            // Key frame request is best effort
                        }
                    }
                    return Unit.INSTANCE;
                }
                // Does exactly what kind 0 does.
                case 1: {
                    VideoEncoder videoEncoder = this.service.encoder;
                    if (videoEncoder != null) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("request-sync", 0);
                            videoEncoder.codec.setParameters(bundle);
                        } catch (Throwable th) {
                            // Key frame request is best effort
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 5: {
                    OverlayAudioCapture overlayAudioCapture = this.service.audioPipeline;
                    if (overlayAudioCapture != null) {
                        // The flag is cleared before the record is stopped and the thread joined,
                        // so the capture loop can see it and exit.
                        overlayAudioCapture.running = false;
                        AudioRecord audioRecord = overlayAudioCapture.audioRecord;
                        // `stop()` is called only while the record is actually recording.
                        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                        }
                        Thread thread = overlayAudioCapture.thread;
                        if (thread != null) {
                            // Waits at most 2 seconds; if the thread is still alive, the record is
                            // released anyway.
                            thread.join(2000L);
                        }
                        // Reads the field again instead of the local; clearing it afterwards makes
                        // a repeated call skip the release.
                        if (overlayAudioCapture.audioRecord != null) {
                            overlayAudioCapture.audioRecord.release();
                        }
                        overlayAudioCapture.audioRecord = null;
                    }
                    return Unit.INSTANCE;
                }
                // Handles every kind except 0, 1 and 5. The order is: clear `running`, wait up to
                // 1.5 seconds for the worker, then stop the codec, release the codec and release
                // the input surface.
                default: {
                    VideoEncoder videoEncoder = this.service.encoder;
                    if (videoEncoder != null) {
                        videoEncoder.running = false;
                        Thread thread = videoEncoder.worker;
                        if (thread != null) {
                            thread.join(1500L);
                        }
                        // Shutdown steps are best effort
                        try {
                            // Each step has its own try, so a failing `stop()` still lets both
                            // releases run.
                            videoEncoder.codec.stop();
                        } catch (Throwable th) {
                        }
                        try {
                            videoEncoder.codec.release();
                        } catch (Throwable th) {
                        }
                        try {
                            videoEncoder.inputSurface.release();
                        } catch (Throwable th) {
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original exception unchanged and unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Object invoke(Object bytes, Object pts) {
        // Kind 3 feeds `hlsPublisher`; every other kind feeds `whepPublisher`.
        switch (this.kind) {
            case 3: {
                Intrinsics.checkNotNullParameter(bytes, "bytes");
                RtspPublisher rtspPublisher = this.service.hlsPublisher;
                // Audio is dropped silently unless the publisher exists, has audio and is
                // publishing. The array is passed on without being copied.
                if (rtspPublisher != null && rtspPublisher.hasAudio && rtspPublisher.publishing) {
                    rtspPublisher.enqueue(new Frame((byte[]) bytes, (Long) pts, false, false));
                }
                return Unit.INSTANCE;
            }
            default: {
                Intrinsics.checkNotNullParameter(bytes, "bytes");
                RtspPublisher rtspPublisher = this.service.whepPublisher;
                if (rtspPublisher != null && rtspPublisher.hasAudio && rtspPublisher.publishing) {
                    rtspPublisher.enqueue(new Frame((byte[]) bytes, (Long) pts, false, false));
                }
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns. The unchecked cast is erased at runtime, so any Throwable passes through,
        // and the RuntimeException return type only lets callers write `throw`.
        throw (T) thrown;
    }
}
