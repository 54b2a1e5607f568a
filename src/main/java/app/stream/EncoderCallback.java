package app.stream;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Bundle;

import java.io.Serializable;
import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import us.talravio.encoder.EncoderService;
import app.uvc.VideoEncoder;

/**
 * One class serves several callbacks, and kind picks the behaviour. With no arguments, 0 and 1
 * request a key frame, 5 stops audio capture and any other value stops the video encoder. With two
 * arguments, 3 sends audio to hlsPublisher and any other value to whepPublisher.
 */
public final class EncoderCallback implements Function0, Function2, Function3 {
    public final int kind;
    public final EncoderService service;

    public EncoderCallback(EncoderService encoderService, int i) {
        this.kind = i;
        this.service = encoderService;
    }

    // Copies an encoded frame and hands it to both publishers
    public final Object invoke(Object comparable, Object obj, Object obj2) {
        EncoderService encoderService = this.service;
        ByteBuffer p0 = (ByteBuffer) comparable;
        long longValue = ((Long) obj).longValue();
        boolean keyFrame = ((Boolean) obj2).booleanValue();
        String str = EncoderService.status;
        // The copy reads through a duplicate, so the codec buffer's position is left unchanged.
        // Both publishers receive the same array.
        byte[] bytes = new byte[p0.remaining()];
        p0.duplicate().get(bytes);
        RtspPublisher rtspPublisher = encoderService.hlsPublisher;
        if (rtspPublisher != null) {
            rtspPublisher.submitFrame(bytes, longValue, keyFrame);
        }
        RtspPublisher rtspPublisher2 = encoderService.whepPublisher;
        if (rtspPublisher2 != null) {
            rtspPublisher2.submitFrame(bytes, longValue, keyFrame);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    VideoEncoder videoEncoder = this.service.encoder;
                    if (videoEncoder != null) {
                        try {
                            MediaCodec mediaCodec = videoEncoder.codec;
                            Bundle bundle = new Bundle();
                            // "request-sync" asks MediaCodec for a sync frame soon; the value is
                            // ignored.
                            bundle.putInt("request-sync", 0);
                            mediaCodec.setParameters(bundle);
                        } catch (Throwable th) {
                            // Key frame request is best effort
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    VideoEncoder videoEncoder2 = this.service.encoder;
                    if (videoEncoder2 != null) {
                        try {
                            MediaCodec mediaCodec2 = videoEncoder2.codec;
                            Bundle bundle2 = new Bundle();
                            bundle2.putInt("request-sync", 0);
                            mediaCodec2.setParameters(bundle2);
                        } catch (Throwable th3) {
                            // Key frame request is best effort
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 5: {
                    OverlayAudioCapture overlayAudioCapture = this.service.audioPipeline;
                    if (overlayAudioCapture != null) {
                        // Clearing running first lets the capture loop end. The recorder is
                        // stopped, then released only after the thread has had up to two seconds
                        // to exit.
                        overlayAudioCapture.running = false;
                        AudioRecord audioRecord = overlayAudioCapture.audioRecord;
                        // 3 is AudioRecord.RECORDSTATE_RECORDING
                        if (audioRecord != null && audioRecord.getRecordingState() == 3) {
                            audioRecord.stop();
                        }
                        Thread thread2 = overlayAudioCapture.thread;
                        if (thread2 != null) {
                            // join may throw InterruptedException, which is rethrown unchanged
                            // through sneakyThrow.
                            thread2.join(2000L);
                        }
                        AudioRecord audioRecord2 = overlayAudioCapture.audioRecord;
                        if (audioRecord2 != null) {
                            audioRecord2.release();
                        }
                        overlayAudioCapture.audioRecord = null;
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    VideoEncoder videoEncoder3 = this.service.encoder;
                    if (videoEncoder3 != null) {
                        // Follows the same order as audio shutdown: stop the loop, wait up to 1.5
                        // seconds for the worker, then tear down the codec and surface.
                        videoEncoder3.running = false;
                        Thread thread = videoEncoder3.worker;
                        if (thread != null) {
                            thread.join(1500L);
                        }
                        // Shutdown steps are best effort
                        try {
                            videoEncoder3.codec.stop();
                        } catch (Throwable th4) {
                        }
                        try {
                            videoEncoder3.codec.release();
                        } catch (Throwable th5) {
                        }
                        try {
                            videoEncoder3.inputSurface.release();
                        } catch (Throwable th6) {
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Object invoke(Object obj, Object serializable) {
        switch (this.kind) {
            case 3: {
                EncoderService encoderService = this.service;
                byte[] p0 = (byte[]) obj;
                long longValue = ((Long) serializable).longValue();
                String str = EncoderService.status;
                Intrinsics.checkNotNullParameter(p0, "bytes");
                RtspPublisher rtspPublisher = encoderService.hlsPublisher;
                // Audio is dropped unless the publisher carries audio and is currently publishing.
                if (rtspPublisher != null && rtspPublisher.hasAudio && rtspPublisher.publishing) {
                    rtspPublisher.enqueue(new Frame(p0, longValue, false, false));
                }
                return Unit.INSTANCE;
            }
            default: {
                EncoderService encoderService = this.service;
                byte[] p0 = (byte[]) obj;
                long longValue = ((Long) serializable).longValue();
                String str = EncoderService.status;
                Intrinsics.checkNotNullParameter(p0, "bytes");
                RtspPublisher rtspPublisher = encoderService.whepPublisher;
                if (rtspPublisher != null && rtspPublisher.hasAudio && rtspPublisher.publishing) {
                    rtspPublisher.enqueue(new Frame(p0, longValue, false, false));
                }
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
