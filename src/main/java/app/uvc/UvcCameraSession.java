/*
 * Drives one USB video camera from the permission request to a running preview, trying each
 * capture mode in a list until one starts. requestAccess asks the USBMonitor for permission and
 * arms a 60 second timeout task. tryNextMode advances modeIndex through modes and sets the size,
 * the preview surface and the listener before it starts preview and posts retryTask two seconds
 * later. reportFailure ends the session once: it sets stopped, copies recent process warnings from
 * logcat into DiagnosticLog, calls release to cancel tasks and free the camera, surface, monitor
 * and owned texture, then hands the reason to failureCallback. After stopped is set,
 * requestAccess, reportFailure and tryNextMode do nothing.
 */
package app.uvc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.view.Surface;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.UVCControl;

import app.metadata.id3.CodecProbe;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import app.stream.FrameListener;
import kotlin.jvm.functions.Function1;
import app.encoder.stats.AppExecutors;
import app.encoder.stats.MonitorTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class UvcCameraSession {

    public final Context context;

    public final UsbDevice device;

    public final FrameListener listener;

    public final Function1 failureCallback;

    public int previewWidth = 1920;

    public int previewHeight = 1080;

    public int previewFps = 30;

    public USBMonitor monitor;

    /**
     * Posted on the main handler by requestAccess, and cancelled by release and by each new
     * request.
     */
    public final UsbAccessTask permissionTimeoutTask = new UsbAccessTask(this, 1);

    public volatile int permissionRequests;

    public volatile long permissionRequestedAt;

    public List modes = CollectionsKt.emptyList();

    /**
     * Starts at -1 because tryNextMode increments before reading, so the first attempt uses index
     * 0 of modes.
     */
    public int modeIndex = -1;

    public UVCCamera camera;

    public Surface previewSurface;

    public SurfaceTexture previewTexture;

    /**
     * release calls release on this texture but only sets previewTexture to null, so
     * previewTexture itself is never released here.
     */
    public volatile SurfaceTexture ownedTexture;

    public final MonitorTask retryTask = new MonitorTask(2, this);

    public volatile boolean previewing;

    public volatile boolean stopped;

    /**
     * Both are reset at each preview start in tryNextMode, just before startPreview.
     */
    public volatile long previewStartedAt;

    public volatile boolean modeRestarted;

    public static final Lazy lazyCache;

    public static final ConcurrentHashMap cameraRegistry;

    /**
     * Shared by all sessions: maps a device key to whether auto exposure priority was on when
     * applyExposurePriority read it.
     */
    public static final ConcurrentHashMap exposurePriorityByDevice;

    public UvcCameraSession(Context context, UsbDevice device, FrameListener listener, Function1 failureCallback) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.failureCallback = failureCallback;
    }

    /**
     * Records the camera's auto exposure priority flag under the device key before changing
     * anything. When the flag was on, it sets the priority to 0 and logs the old and new values. A
     * RuntimeException from the controls is logged as a warning and not rethrown.
     */
    public final void applyExposurePriority(UVCCamera camera) {
        try {
            UVCControl controls = camera.getControl();
            if (controls != null) {
                boolean enabled = controls.isAutoExposurePriorityEnable();
                exposurePriorityByDevice.put(AppExecutors.deviceKey(this.device), enabled);
                if (enabled) {
                    int previous = controls.getAutoExposurePriority();
                    controls.setAutoExposurePriority(0);
                    DiagnosticLog.INSTANCE.info("usb-camera: exposure priority " + previous + " -> "
                            + controls.getAutoExposurePriority() + " (frame rate first)");
                }
            }
        } catch (RuntimeException cau) {
            DiagnosticLog.INSTANCE.warn("usb-camera: could not set exposure priority: " + cau.getMessage());
        }
    }

    public final void requestAccess() {
        // Does nothing once the session has failed, when a camera is already open, or before a
        // monitor exists.
        if (this.stopped) {
            return;
        }
        if (this.camera != null) {
            return;
        }
        USBMonitor monitor = this.monitor;
        if (monitor == null) {
            return;
        }
        this.permissionRequests++;
        this.permissionRequestedAt = SystemClock.elapsedRealtime();
        // Removing before posting keeps a single pending timeout, which restarts 60000 ms from
        // this request.
        AppExecutors.mainHandler().removeCallbacks(this.permissionTimeoutTask);
        AppExecutors.mainHandler().postDelayed(this.permissionTimeoutTask, 60000L);
        try {
            monitor.requestPermission(this.device);
        } catch (RuntimeException cau) {
            // A refused request ends the session through reportFailure, which releases everything.
            reportFailure("Could not request USB camera access: " + cau.getMessage());
        }
    }

    public final void reportFailure(String reason) {
        if (this.stopped) {
            return;
        }
        // Set first so repeat calls return at the guard and the failure callback fires at most
        // once.
        this.stopped = true;
        this.previewing = false;
        DiagnosticLog log = DiagnosticLog.INSTANCE;
        log.error("usb-camera: " + reason);
        // Copy this process's recent warnings from logcat so native driver messages end up in the log
        Process process = null;
        try {
            // Dumps without following (-d) only this process's last 80 lines, in brief format, at
            // warning level and above, with stderr merged into stdout.
            process = new ProcessBuilder("logcat", "-d", "--pid=" + android.os.Process.myPid(), "-t", "80", "-v",
                    "brief", "*:W").redirectErrorStream(true).start();
            // Waits at most 2 seconds; a process still running is logged as timed out and
            // destroyed in the finally block.
            if (process.waitFor(2L, TimeUnit.SECONDS)) {
                InputStream inputStream = process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
                String output;
                try {
                    output = TextStreamsKt.readText(reader);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(reader, t);
                    throw t;
                }
                // closeFinally closes the reader on both the normal path and the failure path,
                // where the original exception is rethrown.
                CloseableKt.closeFinally(reader, null);
                // A non-zero exit logs only the first 300 characters of the output.
                if (process.exitValue() != 0) {
                    log.warn("usb-camera: native diagnostic log unavailable: "
                            .concat(StringsKt.take(output, 300)));
                } else {
                    Sequence lines = StringsKt.lineSequence(output);
                    List list = SequencesKt.toList(
                            SequencesKt.filter(lines, new CodecProbe(4)));
                    if (list.isEmpty()) {
                        log.warn("usb-camera: no native USB diagnostic messages in recent process log");
                    } else {
                        for (String line : (List<String>) list) {
                            DiagnosticLog.INSTANCE.warn("usb-driver: " + StringsKt.take(line, 600));
                        }
                    }
                }
            } else {
                log.warn("usb-camera: native diagnostic log timed out");
            }
        } catch (IOException ioEx) {
            DiagnosticLog.INSTANCE.warn("usb-camera: native diagnostic log could not be read: " + ioEx);
        } catch (SecurityException sec) {
            DiagnosticLog.INSTANCE.warn("usb-camera: native diagnostic log access denied: " + sec);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            DiagnosticLog.INSTANCE.warn("usb-camera: native diagnostic log interrupted");
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        // Resources are freed before the callback runs, so the callback sees a fully released
        // session.
        release();
        this.failureCallback.invoke(reason);
    }

    public final void release() {
        // Both pending main-thread tasks are cancelled first, so neither runs against the objects
        // closed below.
        AppExecutors.mainHandler().removeCallbacks(this.permissionTimeoutTask);
        AppExecutors.mainHandler().removeCallbacks(this.retryTask);
        try {
            UVCCamera camera = this.camera;
            if (camera != null) {
                camera.destroy();
            }
        } catch (RuntimeException cau) {
            DiagnosticLog.INSTANCE.error("usb-camera: could not close capture: " + cau);
        } catch (LinkageError alu) {
            DiagnosticLog.INSTANCE.error("usb-camera: driver failed while closing capture: " + alu);
        } finally {
            this.camera = null;
            Surface surface = this.previewSurface;
            if (surface != null) {
                surface.release();
            }
            this.previewSurface = null;
            USBMonitor monitor = this.monitor;
            if (monitor != null) {
                monitor.destroy();
            }
            this.monitor = null;
            SurfaceTexture texture = this.ownedTexture;
            if (texture != null) {
                texture.release();
            }
            this.ownedTexture = null;
            this.previewTexture = null;
        }
    }

    public final void tryNextMode(String reason) {
        UVCCamera camera = this.camera;
        if (camera == null) {
            return;
        }
        // Each pass tries one mode. A refused mode loops to the next unless it was the last one,
        // and stopped ends the loop.
        while (!this.stopped) {
            CaptureMode mode = (CaptureMode) CollectionsKt.getOrNull(this.modes, ++this.modeIndex);
            if (mode == null) {
                // Past the end of modes the session fails with the caller's reason, or with a
                // generic hint when there is none.
                reportFailure(reason == null
                        ? "USB camera gave no picture in any supported mode. Check webcam mode, HDMI source, cable and USB power."
                        : reason);
                return;
            }
            try {
                // A pending retry from the previous mode is cancelled before the camera is set up
                // again.
                AppExecutors.mainHandler().removeCallbacks(this.retryTask);
                if (this.previewing) {
                    this.previewing = false;
                    camera.stopPreview();
                }
                // The first mode tried with no reason is logged only on success; later modes and
                // forced switches also log the attempt.
                if (reason != null || this.modeIndex > 0) {
                    DiagnosticLog.INSTANCE.warn("usb-camera: " + AppExecutors.deviceKey(this.device) + " trying "
                            + mode.width + "x" + mode.height + "@" + mode.fps + " type=" + mode.type + " ("
                            + (reason == null ? "previous mode refused" : reason) + ")");
                }
                // The size offers only the mode's own frame rate as its list of rates.
                camera.setPreviewSize(new Size(mode.type, mode.width, mode.height, mode.fps,
                        CollectionsKt.listOf(Integer.valueOf(mode.fps))));
                SurfaceTexture texture = this.previewTexture;
                if (texture == null) {
                    // This is a RuntimeException, so it is caught below and treated like a refused
                    // mode.
                    throw new IllegalStateException("The USB camera preview surface was closed.");
                }
                texture.setDefaultBufferSize(mode.width, mode.height);
                // The preview Surface is created once and reused across mode switches; only
                // release drops it.
                if (this.previewSurface == null) {
                    Surface surface = new Surface(texture);
                    camera.setPreviewDisplay(surface);
                    this.previewSurface = surface;
                }
                // The listener learns the mode before startPreview, and the start time is stamped
                // just before it.
                this.listener.invoke(mode);
                this.modeRestarted = false;
                this.previewStartedAt = SystemClock.elapsedRealtime();
                camera.startPreview();
                this.previewing = true;
                DiagnosticLog.INSTANCE.info("usb-camera: " + AppExecutors.deviceKey(this.device) + " " + mode.width
                        + "x" + mode.height + "@" + mode.fps + " type=" + mode.type);
                // The retry task runs 2000 ms after a successful start, unless a later mode switch
                // or release cancels it.
                AppExecutors.mainHandler().postDelayed(this.retryTask, 2000L);
                return;
            } catch (RuntimeException cau) {
                DiagnosticLog.INSTANCE.warn("usb-camera: " + mode.width + "x" + mode.height + "@" + mode.fps
                        + " type=" + mode.type + " refused: " + cau.getMessage());
                // With three modes, a failure at index 0 or 1 loops on, while one at index 2 gives
                // 3 >= 3 and fails with the exception message.
                if (this.modeIndex + 1 >= this.modes.size()) {
                    reportFailure("USB capture failed: " + cau.getMessage());
                    return;
                }
            }
        }
    }

    static {
        // State shared by all sessions: a lazily built value from CodecProbe(2) and two concurrent
        // maps.
        CodecProbe anonymousClass = new CodecProbe(2);
        lazyCache = LazyKt.lazy(anonymousClass);
        cameraRegistry = new ConcurrentHashMap();
        exposurePriorityByDevice = new ConcurrentHashMap();
    }
}
