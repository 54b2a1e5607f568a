/*
 * Runs one of three jobs picked by kind: tearing down a sample stream host's queues and extractor,
 * refreshing the main screen from static encoder and management service state, or watching a USB
 * camera session for missing video. The screen job reposts itself on the activity handler every
 * 500 ms with no exit path here. The camera job reposts every 2 s until the session is stopped,
 * switches mode or reports failure. Any Throwable raised inside run is rethrown unchanged.
 */
package app.encoder.stats;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.stream.EncoderSettings;
import app.stream.EncoderUtils;
import app.stream.OverlayEntitlement;
import app.stream.ProgramOutput;
import app.update.UpdateButton;
import app.update.UpdateManager;
import app.uvc.UvcCameraSession;

import us.talravio.encoder.EncoderService;
import us.talravio.encoder.MainActivity;
import us.talravio.encoder.ManagementService;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import container.ContainerExtractor;
import extractor.ExtractorHolder;
import source.SampleQueue;
import source.SampleStreamHost;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import tasks.BackgroundTask;

public final class MonitorTask implements Runnable {
    // 0 releases a sample stream host, 1 refreshes the main screen, anything else watches the USB camera.
    public final int kind;
    /**
     * Cast in run to SampleStreamHost, MainActivity or UvcCameraSession according to kind, so a
     * mismatched pair fails with ClassCastException only when the task runs.
     */
    public final Object target;

    public MonitorTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    // Each queue is reset and its session released before the extractor is
                    // released. Cleared fields are nulled, so running this job again skips those
                    // release calls.
                    final SampleStreamHost host = (SampleStreamHost)this.target;
                    for (final SampleQueue queue : host.sampleQueues) {
                        queue.reset(true);
                        final SessionHandle session = queue.session;
                        if (session != null) {
                            // The session is released against the queue's own event target, then
                            // session and format are cleared together.
                            session.release(queue.eventTarget);
                            queue.session = null;
                            queue.format = null;
                        }
                    }
                    final ExtractorHolder holder = host.extractorHolder;
                    final ContainerExtractor extractor = (ContainerExtractor)holder.extractor;
                    if (extractor != null) {
                        extractor.release();
                        holder.extractor = null;
                    }
                    // The input is cleared even when no extractor was set.
                    holder.input = null;
                    return;
                }
                case 1: {
                    final MainActivity mainActivity = (MainActivity)this.target;
                    // Each late-initialised view is checked before use, so reading one the
                    // activity has not assigned yet throws instead of dereferencing null.
                    final UpdateButton updateButton = mainActivity.updateButton;
                    if (updateButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("updateButton");
                        throw null;
                    }
                    final Context context = updateButton.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                    final JSONObject status = UpdateManager.getStatus(context);
                    final boolean approvalRequired = status.optBoolean("approval_required");
                    final boolean updateAvailable = status.optBoolean("updateAvailable");
                    final boolean downloading = status.optBoolean("updating");
                    // The button is hidden only when playManaged is false and none of
                    // approval_required, updateAvailable or updating is true; optBoolean reads a
                    // missing key as false. It stays disabled while a download runs.
                    updateButton.setVisibility(!UpdateManager.playManaged && !approvalRequired && !updateAvailable && !downloading ? View.GONE : View.VISIBLE);
                    updateButton.setEnabled(downloading ^ true);
                    String text;
                    // Label priority is playManaged, then downloading, then approval pending;
                    // otherwise the status's latest value is appended to the download prompt.
                    if (UpdateManager.playManaged) {
                        text = "Updates in Google Play";
                    }
                    else if (downloading == true) {
                        text = "Downloading update...";
                    }
                    else if (approvalRequired == true) {
                        text = "Install update";
                    }
                    else {
                        text = "Download update ".concat(status.optString("latest"));
                    }
                    updateButton.setText((CharSequence)text);
                    // Local IPv4 addresses are joined one per line, and an empty result is
                    // replaced by the waiting text.
                    final String addresses = CollectionsKt.joinToString(EncoderUtils.getLocalIpv4Addresses(), "\n", "", "", -1, "...", new Dispatcher(26));
                    String networkText;
                    if ((networkText = addresses).length() == 0) {
                        networkText = "Waiting for network";
                    }
                    String stateText;
                    // While the management service is not running, its last status is shown, or a
                    // starting text if that is empty. Otherwise the order is streaming, a running
                    // encoder's own status, a stored error, then the idle status prefixed with
                    // Ready.
                    if (!ManagementService.running) {
                        stateText = ManagementService.lastStatus;
                        if (stateText.length() == 0) {
                            stateText = "Starting...";
                        }
                    }
                    else if (EncoderService.status.equals("Streaming")) {
                        stateText = "Streaming";
                    }
                    else if (EncoderService.running) {
                        stateText = EncoderService.status;
                    }
                    else if (EncoderService.lastError.length() > 0) {
                        stateText = "Action needed - open browser management";
                    }
                    else {
                        stateText = "Ready - ".concat(EncoderService.status);
                    }
                    final TextView stateView = mainActivity.state;
                    if (stateView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("state");
                        throw null;
                    }
                    stateView.setText((CharSequence)(stateText + "\n\n" + networkText));
                    final JSONObject settingsJson = EncoderService.settingsJson;
                    final JSONObject statusJson = ManagementService.statusJson;
                    // While streaming, resolution, fps and bitrate come from the live settings
                    // JSON, with saved width and height as fallback. Otherwise the saved settings
                    // are shown with a set suffix. The last setStatRow argument is a level: 0 for
                    // live values, -1 for saved or unreported ones, and 0 to 2 for the device rows
                    // below.
                    final boolean equals = EncoderService.status.equals("Streaming");
                    final EncoderSettings loadSettings = EncoderUtils.loadSettings(mainActivity);
                    final JSONObject optJSONObject = settingsJson.optJSONObject("settings");
                    int width;
                    if (equals && optJSONObject != null) {
                        width = optJSONObject.optInt("video_width", loadSettings.width);
                    }
                    else {
                        width = loadSettings.width;
                    }
                    int height;
                    if (equals && optJSONObject != null) {
                        height = optJSONObject.optInt("video_height", loadSettings.height);
                    }
                    else {
                        height = loadSettings.height;
                    }
                    String setSuffix;
                    if (equals) {
                        setSuffix = "";
                    }
                    else {
                        setSuffix = " (set)";
                    }
                    MainActivity.setStatRow(mainActivity, "Resolution / FPS", width + "x" + height + " / " + MainActivity.formatDecimal(equals ? settingsJson.optDouble("fps", 0.0) : loadSettings.fps) + " fps" + setSuffix, equals ? 0 : -1);
                    String bitrate;
                    String bitrateSuffix;
                    if (equals) {
                        // kbps is divided by 1000 to show Mb/s, e.g. 6500 becomes 6.5.
                        bitrate = MainActivity.formatDecimal(settingsJson.optDouble("kbps", 0.0) / 1000);
                        bitrateSuffix = " Mb/s";
                    }
                    else {
                        bitrate = MainActivity.formatDecimal(loadSettings.kbps / 1000.0);
                        bitrateSuffix = " Mb/s (set)";
                    }
                    MainActivity.setStatRow(mainActivity, "Video bitrate", bitrate.concat(bitrateSuffix), equals ? 0 : -1);
                    for (final Map.Entry entry : (Set<Map.Entry>)MapsKt.mapOf(new Pair("battery_percent", "Battery"), new Pair("battery_temperature_c", "Battery temp"), new Pair("app_cpu_capacity_percent", "CPU"), new Pair("thermal_status", "Thermal status")).entrySet()) {
                        final String key = (String)entry.getKey();
                        final String label = (String)entry.getValue();
                        // JSONObject.isNull is true for a missing key as well as an explicit null.
                        // Once a status sample exists, each absent metric shows Not reported, and
                        // the blocks below overwrite rows that do have values. Before the first
                        // sample this loop changes nothing.
                        if (statusJson.has("sampled_at_ms") && statusJson.isNull(key)) {
                            MainActivity.setStatRow(mainActivity, label, "Not reported", -1);
                        }
                    }
                    if (!statusJson.isNull("battery_percent")) {
                        final double batteryPercent = statusJson.getDouble("battery_percent");
                        final boolean powerConnected = statusJson.optBoolean("power_connected");
                        final StringBuilder sb = new StringBuilder();
                        sb.append((int)batteryPercent);
                        sb.append("% / ");
                        sb.append(statusJson.optString("battery_status"));
                        // Level 0 when power is connected or charge is at least 30, 1 from 15 up
                        // to 30 on battery, 2 below 15 on battery; e.g. 20 unplugged gives 1 and 8
                        // plugged in gives 0. The percentage is truncated for display.
                        MainActivity.setStatRow(mainActivity, "Battery", sb.toString(), (powerConnected || batteryPercent >= 15.0) ? ((powerConnected || batteryPercent >= 30.0) ? 0 : 1) : 2);
                    }
                    if (!statusJson.isNull("battery_temperature_c")) {
                        final double batteryTemp = statusJson.getDouble("battery_temperature_c");
                        // Temperature level is 2 from 45 C, 1 from 40 C, else 0; e.g. 42.5 gives
                        // 1.
                        MainActivity.setStatRow(mainActivity, "Battery temp", MainActivity.formatDecimal(batteryTemp) + " C", (batteryTemp >= 45.0) ? 2 : ((batteryTemp >= 40.0) ? 1 : 0));
                    }
                    if (!statusJson.isNull("app_cpu_capacity_percent")) {
                        final double cpuPercent = statusJson.getDouble("app_cpu_capacity_percent");
                        // CPU level is 2 from 90, 1 from 70, else 0.
                        MainActivity.setStatRow(mainActivity, "CPU", MainActivity.formatDecimal(cpuPercent) + "%", (cpuPercent >= 90.0) ? 2 : ((cpuPercent >= 70.0) ? 1 : 0));
                    }
                    if (!statusJson.isNull("thermal_status")) {
                        // The level comes from thermal_severity: 2 at 3 or more, 1 for positive
                        // values below that, and 0 when it is zero or missing.
                        MainActivity.setStatRow(mainActivity, "Thermal status", statusJson.getString("thermal_status"), (statusJson.optInt("thermal_severity") >= 3) ? 2 : ((statusJson.optInt("thermal_severity") > 0) ? 1 : 0));
                    }
                    final MainActivity mainActivity2 = (MainActivity)this.target;
                    final boolean streaming = EncoderService.status.equals("Streaming");
                    final EncoderService instance = EncoderService.instance;
                    ProgramOutput pipeline;
                    byte[] pendingFrame;
                    // A frame is used only while streaming, and only the pending frame of the
                    // running encoder's pipeline.
                    if (instance != null && (pipeline = instance.pipeline) != null) {
                        pendingFrame = pipeline.pendingFrame;
                    }
                    else {
                        pendingFrame = null;
                    }
                    byte[] frame;
                    if (streaming) {
                        frame = pendingFrame;
                    }
                    else {
                        frame = null;
                    }
                    // With no frame, the image and remembered frame are cleared and the hint says
                    // whether the preview is late or needs streaming.
                    if (frame == null) {
                        final ImageView preview = mainActivity2.preview;
                        if (preview == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("preview");
                            throw null;
                        }
                        preview.setImageDrawable(null);
                        mainActivity2.lastPreviewFrame = null;
                        final TextView previewHint = mainActivity2.previewHint;
                        if (previewHint == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("previewHint");
                            throw null;
                        }
                        previewHint.setVisibility(View.VISIBLE);
                        final TextView previewHintText = mainActivity2.previewHint;
                        if (previewHintText == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("previewHint");
                            throw null;
                        }
                        String text2;
                        if (EncoderService.status.equals("Streaming")) {
                            text2 = "Waiting for preview...";
                        }
                        else {
                            text2 = "Preview available when the encoder is streaming";
                        }
                        previewHintText.setText((CharSequence)text2);
                    }
                    else if (!mainActivity2.previewDecoding && frame != mainActivity2.lastPreviewFrame) {
                        mainActivity2.previewDecoding = true;
                        mainActivity2.executor.execute(new BackgroundTask(frame, mainActivity2, 9));
                    }
                    // Capture is started only with window focus, setup marked complete in the
                    // encoder preferences, and capture permissions granted.
                    if (((MainActivity)this.target).hasWindowFocus() && ((MainActivity)this.target).getSharedPreferences("encoder", 0).getBoolean("setup_complete", false)) {
                        final OverlayEntitlement entitlement = OverlayEntitlement.MARKER_FILTER;
                        if (OverlayEntitlement.hasCapturePermissions((MainActivity)this.target)) {
                            entitlement.ensureCaptureStarted((MainActivity)this.target);
                        }
                    }
                    ((MainActivity)this.target).handler.postDelayed((Runnable)this, 500L);
                    return;
                }
                default: {
                    final UvcCameraSession session = (UvcCameraSession)this.target;
                    // A stopped session returns without reposting, which ends the watchdog.
                    if (session.stopped) {
                        return;
                    }
                    final long elapsed = SystemClock.elapsedRealtime() - session.previewStartedAt;
                    // Past 6 s, a session not yet restarted that has a further mode switches to it
                    // and stops polling. Past 10 s, failure is reported instead. Otherwise the
                    // check repeats; e.g. at 7 s with modeRestarted already true, it just reposts.
                    if (!session.modeRestarted && elapsed > 6000L && session.modeIndex + 1 < session.modes.size()) {
                        ((UvcCameraSession)this.target).tryNextMode("no picture in 6 s");
                        return;
                    }
                    if (elapsed > 10000L) {
                        ((UvcCameraSession)this.target).reportFailure("USB camera stopped delivering video. Check webcam mode, HDMI source, cable and USB power.");
                        return;
                    }
                    // Checks run at 2 s steps, so a switch or failure can fire up to one interval
                    // after its threshold.
                    AppExecutors.mainHandler().postDelayed((Runnable)this, 2000L);
                }
            }
        }
        catch (final Throwable thrown) {
            // rethrow never returns; the throw keyword only satisfies the compiler while the
            // original Throwable propagates.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is erased at runtime, so this cast performs no check and the Throwable is thrown as
        // is.
        throw (T) thrown;
    }
}
