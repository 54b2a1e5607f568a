/*
 * Carries out one service action chosen by an integer code: 0 waits for the existing MediaMTX
 * server, 1 is a recurring health check that either performs a pending full restart or refreshes
 * listener probes, status, congestion and controller registration, 2 shuts the service down, and 3
 * or any other value calls startPipeline. Codes 0 and 1 post a new instance with code 3 or 4 to
 * mainHandler once the server reports ready, so startPipeline runs on that handler's thread. State
 * lives in EncoderService fields and statics, and failures in codes 0 and 1 reach fail as a
 * message.
 */
package app.stream;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import app.encoder.stats.AppExecutors;
import app.uvc.UvcCameraSession;
import app.uvc.VideoEncoder;
import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import us.talravio.encoder.EncoderService;
import us.talravio.encoder.MainActivity;

public final class EncoderActionRunnable implements Runnable {

    /**
     * Branch selector for run; code 3 and every value outside 0 to 3 both end in startPipeline.
     */
    public final int action;

    public final EncoderService service;

    public EncoderActionRunnable(EncoderService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        EncoderService service;
        switch (this.action) {
            case 0: {
                service = this.service;
                try {
                    MediaMtxServer server2 = service.mediaServer;
                    if (server2 != null) {
                        server2.start();
                    }
                    // Polls every 100 ms for up to 10000 ms, so about 100 polls at most, and
                    // leaves early once the service is stopped.
                    long deadline = System.currentTimeMillis() + 10000;
                    // Wait up to ten seconds for MediaMTX to become ready
                    while (true) {
                        MediaMtxServer server3 = service.mediaServer;
                        boolean ready = server3 != null && server3.isReady();
                        if (ready || System.currentTimeMillis() >= deadline || service.stopped.get()) {
                            break;
                        }
                        Thread.sleep(100L);
                    }
                    // Readiness is checked again because the loop can also end on the deadline or
                    // on stop; when ready but stopped, nothing is posted and no failure is
                    // reported.
                    MediaMtxServer server4 = service.mediaServer;
                    if (server4 != null && server4.isReady()) {
                        if (!service.stopped.get()) {
                            service.mainHandler.post(new EncoderActionRunnable(service, 3));
                        }
                        return;
                    }
                    MediaMtxServer server = service.mediaServer;
                    // With no server, or a null logSnapshot, runtimeError stays null and the
                    // message ends in the text null; an empty log becomes "no diagnostic output".
                    String runtimeError = null;
                    if (server != null) {
                        String logSnapshot = server.logSnapshot;
                        if (logSnapshot != null) {
                            runtimeError = logSnapshot.length() == 0 ? "no diagnostic output" : logSnapshot;
                        }
                    }
                    StringBuilder builder = new StringBuilder();
                    builder.append("MediaMTX did not start: ");
                    builder.append(runtimeError);
                    throw new IllegalStateException(builder.toString());
                } catch (Exception e) {
                    // The IllegalStateException thrown above is caught here too, so fail receives
                    // its message; toString is the fallback when the message is null.
                    String runtimeError = e.getMessage();
                    if (runtimeError == null) {
                        runtimeError = e.toString();
                    }
                    service.fail(runtimeError);
                }
                return;
            }
            case 1: {
                service = this.service;
                // A stopped service skips the whole check, including any pending restart.
                if (service.stopped.get()) {
                    return;
                }
                try {
                    if (service.pending.get()) {
                        // Clearing the sample slot restarts the congestion streak, and the report
                        // is built with no congestion value while the restart is pending.
                        SampleSlot slot = service.apiClient;
                        slot.value = null;
                        slot.index = 0;
                        EncoderService.settingsJson = service.buildStatusReport(null);
                        // lastFrameTime is the hold-off set by DeadlineRunnable; until it passes,
                        // each check ends here with pending still set.
                        if (System.currentTimeMillis() < service.lastFrameTime) {
                            return;
                        }
                        // Settings are read fresh for every restart attempt; a "video" source
                        // needs input-video.mp4 in the app files directory before going on.
                        EncoderSettings loadSettings = EncoderUtils.loadSettings(service);
                        if (Intrinsics.areEqual(loadSettings.source, "video")
                                && !new File(service.getFilesDir(), "input-video.mp4").isFile()) {
                            EncoderService.status = "Waiting for an uploaded video file";
                            return;
                        }
                        if (!loadSettings.usesVideoInput()) {
                            Lazy uvcCache = UvcCameraSession.lazyCache;
                            // singleOrNull yields null for zero devices and also for two or more,
                            // so exactly one capture device is required.
                            UsbDevice usbDevice = (UsbDevice) CollectionsKt.singleOrNull(
                                    AppExecutors.captureDevices(service));
                            if (usbDevice == null) {
                                EncoderService.status = "Waiting for one USB HDMI capture device";
                                return;
                            }
                            // USB capture needs permission granted through the visible activity
                            if (!service.getSystemService(UsbManager.class).hasPermission(usbDevice)
                                    || service.foregroundType == 2) {
                                if (!MainActivity.visible) {
                                    EncoderService.status = "Open TalraVio to start USB HDMI capture";
                                    return;
                                }
                            }
                        }
                        // The running pipeline is torn down before the new settings and a fresh
                        // MediaMtxServer replace the old ones.
                        service.stopPipeline();
                        service.settings = loadSettings;
                        MediaMtxServer mediaMtxServer2 = new MediaMtxServer(service);
                        mediaMtxServer2.start();
                        // The server is published to the service only after start, so the poll
                        // below reads this new instance.
                        service.mediaServer = mediaMtxServer2;
                        long deadline = System.currentTimeMillis() + 10000;
                        while (true) {
                            MediaMtxServer server5 = service.mediaServer;
                            if (server5 != null && server5.isReady()) {
                                break;
                            }
                            if (System.currentTimeMillis() >= deadline || service.stopped.get()) {
                                break;
                            }
                            Thread.sleep(100L);
                        }
                        MediaMtxServer server = service.mediaServer;
                        // On success, pending is cleared, lastError emptied and controllerDeviceId
                        // reset, and code 4 is posted, which reaches the default branch and
                        // startPipeline.
                        if (server != null && server.isReady()) {
                            service.pending.set(false);
                            EncoderService.lastError = "";
                            service.controllerDeviceId = null;
                            service.mainHandler.post(new EncoderActionRunnable(service, 4));
                            return;
                        }
                        // Unlike code 0, a null log is appended as is, with no empty-log
                        // substitute.
                        MediaMtxServer mediaMtxServer3 = service.mediaServer;
                        String log = null;
                        if (mediaMtxServer3 != null) {
                            log = mediaMtxServer3.logSnapshot;
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append("MediaMTX restart failed: ");
                        builder.append(log);
                        throw new IllegalStateException(builder.toString());
                    }
                    // Outside a pending restart, each check calls start on the current server.
                    MediaMtxServer server2 = service.mediaServer;
                    if (server2 != null) {
                        server2.start();
                    }
                    // With audio output off, a live overlay document that has an audio/video layer
                    // is reported through fail and ends this check.
                    if (!service.audioOutputEnabled
                            && OverlayEntitlement.hasAudioVideoLayer(OverlayManager.INSTANCE.getLiveDocument(service))) {
                        service.fail("Enabling overlay audio output");
                        return;
                    }
                    // A non-null encoder statusMessage means the encoder has stopped; the
                    // exception is caught below and passed to fail.
                    VideoEncoder videoEncoder2 = service.encoder;
                    if (videoEncoder2 != null) {
                        String statusMessage = videoEncoder2.statusMessage;
                        if (statusMessage != null) {
                            throw new IllegalStateException("Video encoder stopped: ".concat(statusMessage));
                        }
                    }
                    MediaMtxServer server = service.mediaServer;
                    String host;
                    // A missing server or host address falls back to loopback, which makes both
                    // probes below report false.
                    if (server == null || (host = server.hostAddress) == null) {
                        host = "127.0.0.1";
                    }

                    // Probe the media listener ports on the server host; a loopback host counts as unavailable
                    boolean hlsReady;
                    if (host.equals("127.0.0.1")) {
                        hlsReady = false;
                    } else {
                        try {
                            Socket socket = new Socket();
                            try {
                                // Port 8888 feeds hlsListenerReady; the 800 ms connect timeout
                                // bounds each probe, so an unreachable host costs up to 1.6 s for
                                // both.
                                socket.connect(new InetSocketAddress(host, 8888), 800);
                            } catch (Throwable e) {
                                // closeFinally closes the socket with the failure attached, and
                                // the rethrown IOException, a timeout included, becomes false
                                // below.
                                CloseableKt.closeFinally(socket, e);
                                throw e;
                            }
                            socket.close();
                            hlsReady = true;
                        } catch (IOException io) {
                            hlsReady = false;
                        }
                    }
                    service.hlsListenerReady = hlsReady;

                    boolean webrtcReady;
                    if (host.equals("127.0.0.1")) {
                        webrtcReady = false;
                    } else {
                        try {
                            Socket socket2 = new Socket();
                            try {
                                // Port 8889 feeds webrtcListenerReady with the same timeout and
                                // close handling as the probe above.
                                socket2.connect(new InetSocketAddress(host, 8889), 800);
                            } catch (Throwable e3) {
                                CloseableKt.closeFinally(socket2, e3);
                                throw e3;
                            }
                            socket2.close();
                            webrtcReady = true;
                        } catch (IOException io) {
                            webrtcReady = false;
                        }
                    }
                    service.webrtcListenerReady = webrtcReady;

                    ProgramOutput pipeline = service.pipeline;
                    RtspPublisher hlsPublisher;
                    RtspPublisher whepPublisher;
                    // "Streaming" needs a refreshed pipeline (lastRefresh above 0), both
                    // publishers publishing and both listeners reachable; publishers without
                    // listeners give "Media listeners unavailable", a refresh alone gives
                    // "Reconnecting stream publisher", and with no refresh the status is left as
                    // it was.
                    if ((pipeline != null ? pipeline.lastRefresh : 0L) > 0L
                            && (hlsPublisher = service.hlsPublisher) != null && hlsPublisher.publishing
                            && (whepPublisher = service.whepPublisher) != null && whepPublisher.publishing
                            && service.hlsListenerReady && service.webrtcListenerReady) {
                        EncoderService.status = "Streaming";
                    } else {
                        ProgramOutput pipeline2 = service.pipeline;
                        RtspPublisher hlsPublisher2;
                        RtspPublisher whepPublisher2;
                        if ((pipeline2 != null ? pipeline2.lastRefresh : 0L) > 0L
                                && (hlsPublisher2 = service.hlsPublisher) != null && hlsPublisher2.publishing
                                && (whepPublisher2 = service.whepPublisher) != null && whepPublisher2.publishing) {
                            EncoderService.status = "Media listeners unavailable";
                        } else {
                            ProgramOutput pipeline3 = service.pipeline;
                            if ((pipeline3 != null ? pipeline3.lastRefresh : 0L) > 0L) {
                                EncoderService.status = "Reconnecting stream publisher";
                            }
                        }
                    }

                    ProgramOutput pipeline4 = service.pipeline;
                    long lastRefresh;
                    if (pipeline4 != null) {
                        lastRefresh = pipeline4.lastRefresh;
                    } else {
                        lastRefresh = 0L;
                    }

                    // bitrateBaseTime remembers the last lastRefresh seen; each change restarts
                    // the stall clock, so a stall means lastRefresh stayed the same for the whole
                    // window.
                    if (lastRefresh != service.bitrateBaseTime) {
                        service.bitrateBaseTime = lastRefresh;
                        service.pipelineStartMillis = System.currentTimeMillis();
                    }

                    // Give the input longer to produce its first output than to resume after a stall
                    if (service.pipelineStartMillis != 0L
                            && System.currentTimeMillis() - service.pipelineStartMillis > (lastRefresh == 0L ? 90000 : 15000)) {
                        throw new IllegalStateException("Input stalled; reconnecting automatically");
                    }

                    VideoEncoder videoEncoder = service.encoder;
                    AtomicLong queuedFrames;
                    Long queued;
                    if (videoEncoder != null && (queuedFrames = videoEncoder.queuedFrames) != null) {
                        queued = queuedFrames.get();
                    } else {
                        queued = null;
                    }

                    // congested stays null unless the status is "Streaming" and a queued-frame
                    // counter exists.
                    Boolean congested = null;
                    if (EncoderService.status.equals("Streaming") && queued != null) {
                        SampleSlot sampleSlot = service.apiClient;
                        long now = SystemClock.elapsedRealtime();
                        long queuedCount = queued;
                        int fps = service.settings.fps;

                        // The sample slot keeps the previous elapsedRealtime in value, the
                        // previous queued count in timestamp and the congestion streak in index.
                        Number lastTime = (Long) sampleSlot.value;
                        Long timeDeltaMs;
                        if (lastTime != null) {
                            timeDeltaMs = now - lastTime.longValue();
                        } else {
                            timeDeltaMs = null;
                        }
                        long queueDelta = queuedCount - sampleSlot.timestamp;

                        // The new sample is stored before the rate test, so each check compares
                        // against the one just before it.
                        sampleSlot.value = now;
                        sampleSlot.timestamp = queuedCount;

                        if (timeDeltaMs != null && timeDeltaMs > 0L && queueDelta >= 0L && fps > 0) {
                            // Count consecutive samples below 90% of the target frame rate, capped at three
                            int newCongestion;
                            // Example: at 30 fps the threshold is 27; 50 frames over 2000 ms is 25
                            // fps, so the streak grows, and three such checks in a row make
                            // congested true.
                            if (queueDelta * 1000.0 / timeDeltaMs.longValue() < fps * 0.9) {
                                newCongestion = sampleSlot.index + 1;
                                if (newCongestion > 3) {
                                    newCongestion = 3;
                                }
                            } else {
                                newCongestion = 0;
                            }
                            sampleSlot.index = newCongestion;
                            congested = newCongestion == 3;
                        } else {
                            // A first sample, a negative queue delta or a zero fps resets the
                            // streak without judging the rate.
                            sampleSlot.index = 0;
                        }
                    } else {
                        SampleSlot sampleSlot = service.apiClient;
                        // timestamp is kept here, so the next delta after streaming resumes counts
                        // from the last stored queue value.
                        sampleSlot.value = null;
                        sampleSlot.index = 0;
                    }

                    EncoderService.settingsJson = service.buildStatusReport(congested);
                    if (EncoderUtils.loadSettings(service).controller.length() > 0
                            && System.currentTimeMillis() - service.lastRestartTime >= 30000L) {
                        service.lastRestartTime = System.currentTimeMillis();
                        service.registerWithController();
                    }
                } catch (Exception e) {
                    String runtimeError = e.getMessage();
                    if (runtimeError == null) {
                        runtimeError = e.toString();
                    }
                    service.fail(runtimeError);
                }
                return;
            }
            case 2: {
                service = this.service;
                try {
                    // Waits up to 15 s for scheduled work to finish, then interrupts it with
                    // shutdownNow and waits up to 5 s more before tearing the pipeline down.
                    if (!service.scheduler.awaitTermination(15L, TimeUnit.SECONDS)) {
                        service.scheduler.shutdownNow();
                        service.scheduler.awaitTermination(5L, TimeUnit.SECONDS);
                    }
                    service.stopPipeline();
                    PowerManager.WakeLock wakeLock = service.wakeLock;
                    // Each lock is released only while it is held, since releasing a lock that is
                    // not held throws.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        PowerManager.WakeLock heldWakeLock = service.wakeLock;
                        if (heldWakeLock != null) {
                            heldWakeLock.release();
                        }
                    }
                    WifiManager.WifiLock wifiLock = service.wifiLock;
                    if (wifiLock != null && wifiLock.isHeld()) {
                        WifiManager.WifiLock heldWifiLock = service.wifiLock;
                        if (heldWifiLock != null) {
                            heldWifiLock.release();
                        }
                    }
                    // "Stopped" is set only when there is no lastError, so an error status stays
                    // visible in the final report.
                    if (EncoderService.lastError.length() == 0) {
                        EncoderService.status = "Stopped";
                    }
                    // The final report marks success exactly when lastError is empty.
                    JSONObject put = new JSONObject()
                            .put("success", EncoderService.lastError.length() == 0)
                            .put("state", EncoderService.status)
                            .put("error", EncoderService.lastError);
                    EncoderService.settingsJson = put;
                    // running is cleared last, after the pipeline, locks and report are done.
                    EncoderService.running = false;
                } catch (InterruptedException | JSONException e) {
                    // Let checked exceptions escape unchanged, as the service code does
                    throw sneakyThrow(e);
                }
                return;
            }
            case 3: {
                service = this.service;
                // Code 3 is posted by code 0, and code 4, which lands in the default branch, by
                // the restart path of code 1.
                service.startPipeline();
                return;
            }
            default: {
                service = this.service;
                service.startPipeline();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
