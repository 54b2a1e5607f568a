/*
 * Runs one of many small jobs, chosen by the integer kind and applied to target, and each branch
 * of run() casts target to the type that branch expects. The larger jobs are a management
 * maintenance pass, an update job and two loops. The maintenance pass samples telemetry, refreshes
 * overlay entitlement and, at most every six hours, checks for an update and queues a download.
 * The update job downloads, hashes, verifies and stages an APK, and it tracks progress in
 * UpdateManager's static state, message and updating fields. One loop keeps republishing an RTSP
 * stream, and the other drains an AVC or HEVC video encoder. Any Throwable from a branch is
 * rethrown unchanged through rethrowUnchecked, so checked exceptions leave run() without being
 * wrapped.
 */
package app.update.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import q.g1_2;

import app.stream.ControllerDiscovery;
import app.stream.DeviceStatsSampler;
import app.stream.EncoderSettings;
import app.stream.OverlayAudioCapture;
import app.stream.OverlayEntitlement;
import app.stream.RtspPublisher;

import app.uvc.DiagnosticLog;
import app.uvc.VideoEncoder;

import app.update.UpdateManager;

import us.talravio.android.InstallUpdateActivity;
import us.talravio.encoder.ManagementService;

/**
 * Runnable that performs one of several small tasks, chosen by {@code kind}, on {@code target}.
 */
public final class UpdateTask implements Runnable {
    /**
     * Picks the branch of run(). Values 0 through 17 have their own cases, and any other value,
     * negatives included, falls to the encoder drain loop in default.
     */
    public final int kind;
    /**
     * Cast by run() to the type the chosen kind expects. A mismatched pair fails with a
     * ClassCastException when run() executes, and the catch in run() rethrows it.
     */
    public final Object target;

    public UpdateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind to 10 and stores only the message; the player argument is not kept.
     */
    public UpdateTask(q.j0_2 player, g1_2 message) {
        this.kind = 10;
        this.target = message;
    }

    /**
     * Fixes kind to 9 and stores the player; the int argument is not used.
     */
    public UpdateTask(q.j0_2 player, int marker) {
        this.kind = 9;
        this.target = player;
    }

    /**
     * Performs one maintenance pass for the management service and catches every exception to log
     * it, so none leaves this method. The pass samples telemetry, publishes the result as
     * statusJson, refreshes overlay entitlement, then checks for an update once the six-hour gap
     * has passed.
     */
    private final void runMaintenance() {
        ManagementService service = (ManagementService) this.target;
        boolean running = ManagementService.running;
        try {
            long now = SystemClock.elapsedRealtime();
            DeviceStatsSampler telemetry = service.captureController;
            // Intrinsics throws UninitializedPropertyAccessException naming the property, so the
            // throw null after it is never reached; the catch below logs that error like any other
            // failure.
            if (telemetry == null) {
                Intrinsics.throwUninitializedPropertyAccessException("telemetry");
                throw null;
            }
            telemetry.sample();
            DeviceStatsSampler sampledTelemetry = service.captureController;
            if (sampledTelemetry == null) {
                Intrinsics.throwUninitializedPropertyAccessException("telemetry");
                throw null;
            }
            // The field is read again after sample(), and lastSample's string form is parsed into
            // a new JSONObject, so statusJson does not share an object with the sampler.
            ManagementService.statusJson = new JSONObject(sampledTelemetry.lastSample.toString());
            OverlayEntitlement overlayEntitlement = OverlayEntitlement.ACCEPT_ALL;
            ControllerDiscovery controllerDiscovery = service.discovery;
            if (controllerDiscovery == null) {
                Intrinsics.throwUninitializedPropertyAccessException("controllers");
                throw null;
            }
            overlayEntitlement.refreshEntitlement(service, controllerDiscovery);
            // With six hours being 21,600,000 ms, a lastActivity of 0 triggers a check at once. A
            // lastActivity 21,600,001 ms old checks again, while one exactly 21,600,000 ms old
            // still waits.
            long lastActivity = service.lastActivity;
            // look for updates at most every six hours
            if (lastActivity == 0L || now - lastActivity > TimeUnit.HOURS.toMillis(6L)) {
                // The timestamp is stored before checkForUpdate runs, so a check that throws is
                // not retried until the full six hours pass.
                service.lastActivity = now;
                // A download is queued only when the response reports updateAvailable and the
                // default config's android section enables auto_updates. optBoolean yields false
                // for an absent key, while a missing android object throws and is logged.
                if (UpdateManager.checkForUpdate().getBoolean("updateAvailable")
                        && EncoderSettings.buildDefaultConfig(service).getJSONObject("android").optBoolean("auto_updates")) {
                    UpdateManager.enqueueDownload(service);
                }
            }
        } catch (Exception cause) {
            DiagnosticLog.INSTANCE.error("Management maintenance failed: " + cause);
        }
    }

    /**
     * Republishes the stream for as long as publisher.running is true. A pass publishes only once
     * both sps and pps are known, and otherwise polls again after 100 ms. After a publish that
     * returns or fails, the loop waits one second before the next attempt.
     */
    private final void runConnectionLoop() {
        try {
            RtspPublisher publisher = (RtspPublisher) this.target;
            while (publisher.running.get()) {
                boolean waitBeforeRetry;
                try {
                    // Both parameter sets are copied to locals so the null check and the publish
                    // call use the same arrays.
                    byte[] sps = publisher.sps;
                    byte[] pps = publisher.pps;
                    if (sps != null && pps != null) {
                        publisher.publish(sps, pps);
                        waitBeforeRetry = true;
                    } else {
                        Thread.sleep(100L);
                        waitBeforeRetry = false;
                    }
                } catch (IOException e) {
                    // Errors are recorded in statusMessage and logged only while running is still
                    // set, so failures that follow a cleared running flag are not reported.
                    if (publisher.running.get()) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = e.toString();
                        }
                        publisher.statusMessage = message;
                        DiagnosticLog.INSTANCE.error(publisher.streamName + ": " + publisher.statusMessage);
                    }
                    waitBeforeRetry = true;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the loop, so an interrupt, like
                    // clearing running, stops this thread.
                    Thread.currentThread().interrupt();
                    return;
                } finally {
                    // Runs after every pass, including the 100 ms poll, so each attempt starts
                    // with publishing false, no socket and an empty frameQueue. An exception from
                    // socket.close() here leaves the loop and reaches the outer catch.
                    publisher.publishing = false;
                    Socket socket = publisher.socket;
                    if (socket != null) {
                        socket.close();
                    }
                    publisher.socket = null;
                    publisher.frameQueue.clear();
                }
                // The one-second pause is skipped after the short poll and once running is
                // cleared, so a stop does not wait an extra second.
                if (waitBeforeRetry && publisher.running.get()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows unchanged, checked exceptions included, without wrapping.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Holding the lock callback.a, and only while m is false, decrements l. A result above zero
     * returns, below zero stores a new IllegalStateException in n, and exactly zero calls
     * callback.a(). Example: with l at 2 the second call reaches zero and calls a(); a further
     * call that finds l at 0 leaves -1 and records the exception.
     */
    private final void decrementPending() {
        v.h_2 callback = (v.h_2) this.target;
        synchronized (callback.a) {
            if (!callback.m) {
                long pending = callback.l -= 1L;
                if (pending > 0L) {
                    return;
                }
                if (pending < 0L) {
                    IllegalStateException e = new IllegalStateException();
                    // Re-enters the lock this thread already holds, so it cannot block.
                    synchronized (callback.a) {
                        callback.n = e;
                    }
                    return;
                }
                callback.a();
                return;
            }
        }
    }

    @Override
    public final void run() {
        // Every case returns from inside the switch, and any Throwable, checked or unchecked,
        // reaches the outer catch and is rethrown unchanged.
        try {
            switch (this.kind) {
                case 0:
                    ((MsgTask) this.target).handler.dispatch();
                    return;
                case 1:
                    ((CounterHolder) this.target).pendingCount--;
                    return;
                case 2:
                    {
                        VsyncTask vsyncTask = (VsyncTask) this.target;
                        // Passes the task object itself as the vsync callback.
                        vsyncTask.choreographer.postVsyncCallback(vsyncTask);
                        return;
                    }
                case 3:
                    {
                        // Unregisters the receiver held in the registration's e field from the
                        // context held in its d field.
                        b1.k_2 registration = (b1.k_2) this.target;
                        ((Context) registration.d).unregisterReceiver((k.a_2) registration.e);
                        return;
                    }
                case 4:
                    {
                        k.a_2 receiver = (k.a_2) this.target;
                        // Nothing happens unless receiver.c.c is set.
                        if (receiver.c.c) {
                            receiver.a.a.v(3, false);
                        }
                        return;
                    }
                case 5:
                    {
                        m.r_2 networkTask = (m.r_2) this.target;
                        // The listener is obtained through networkTask.a.get(); when that returns
                        // null, nothing is updated.
                        a0.g_2 listener = (a0.g_2) networkTask.a.get();
                        if (listener != null) {
                            int networkType = networkTask.c.b();
                            a0.h_2 meter = listener.a;
                            synchronized (meter) {
                                int previousType = meter.n;
                                // Proceeds only when the stored type is 0 or e is set, and only
                                // when the new type differs from the stored one or no country code
                                // is stored yet.
                                if ((previousType == 0 || meter.e) && (previousType != networkType || meter.o == null)) {
                                    meter.n = networkType;
                                    // For types 0, 1 and 8 only the stored type is replaced; the
                                    // country code, counters and samples stay as they were.
                                    if (networkType != 1 && networkType != 0 && networkType != 8) {
                                        if (meter.o == null) {
                                            Context context = meter.a;
                                            String ignored = m.k0_2.a;
                                            String countryCode;
                                            TelephonyManager telephonyManager;
                                            String networkCountryIso;
                                            // Prefers the telephony network country ISO. It falls
                                            // back to the default locale's country when there is
                                            // no context, no telephony service or an empty ISO
                                            // string. Uppercasing with Locale.US keeps the result
                                            // independent of the device language.
                                            if (context != null
                                                    && (telephonyManager = (TelephonyManager) context.getSystemService("phone"))
                                                    != null
                                                    && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                                countryCode = networkCountryIso.toUpperCase(Locale.US);
                                            } else {
                                                countryCode = Locale.getDefault()
                                                        .getCountry().toUpperCase(Locale.US);
                                            }
                                            meter.o = countryCode;
                                        }
                                        meter.l = meter.a(networkType);
                                        meter.d.getClass();
                                        long now = SystemClock.elapsedRealtime();
                                        // The first argument is the milliseconds since h when g is
                                        // positive, and 0 otherwise. Afterwards h restarts at now,
                                        // and the i, k and j counters and the sample list are
                                        // reset.
                                        meter.b(meter.g > 0 ? (int) (now - meter.h) : 0, meter.i, meter.l);
                                        meter.h = now;
                                        meter.i = 0L;
                                        meter.k = 0L;
                                        meter.j = 0L;
                                        a0.s_2 samples = meter.f;
                                        samples.a.clear();
                                        samples.c = -1;
                                        samples.d = 0;
                                        samples.e = 0;
                                    }
                                }
                            }
                        }
                        return;
                    }
                case 6:
                    {
                        WakeLockHolder holder = (WakeLockHolder) this.target;
                        // Locking the holder orders this release with other code that locks the
                        // same holder; a null wakeLock is skipped.
                        synchronized (holder) {
                            PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) holder.wakeLock;
                            if (wakeLock != null) {
                                wakeLock.release();
                            }
                        }
                        return;
                    }
                case 7:
                    {
                        // Downloads, checks and stages an update, then posts a notification asking
                        // for installation. UpdateManager.state moves to downloading, then to
                        // approval_required on success or to error on any failure, and message is
                        // set to match each step.
                        Context context = (Context) this.target;
                        Context appContext = UpdateManager.application;
                        File updatesDir = new File(context.getCacheDir(), "updates");
                        // The result of mkdirs is not checked; if the directory cannot be created,
                        // opening the output stream throws and the error path records it.
                        updatesDir.mkdirs();
                        File download = new File(updatesDir, "download.apk");
                        try {
                            JSONObject update = UpdateManager.checkForUpdate();
                            if (!update.getBoolean("updateAvailable")) {
                                throw new IllegalStateException("No newer update is available");
                            }
                            UpdateManager.state = "downloading";
                            UpdateManager.message = "Downloading and verifying the signed APK";
                            // The digest is fed exactly the bytes written to disk, so the checksum
                            // covers the stored file.
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            HttpURLConnection connection = UpdateManager.openManifestConnection(update.getString("apk"));
                            long total = 0L;
                            try {
                                // downloads are limited to 150 MiB
                                if (connection.getContentLengthLong() > 157286400L) {
                                    throw new IllegalArgumentException("APK is too large");
                                }
                                try (InputStream input = connection.getInputStream()) {
                                    try (FileOutputStream output = new FileOutputStream(download)) {
                                        byte[] chunk = new byte[65536];
                                        int read;
                                        // read returns -1 at end of stream, which ends the loop.
                                        // Each chunk is counted before it is hashed or written, so
                                        // a chunk that crosses the limit is never stored.
                                        while ((read = input.read(chunk)) >= 0) {
                                            total += (long) read;
                                            if (total > 157286400L) {
                                                throw new IllegalArgumentException("APK is too large");
                                            }
                                            digest.update(chunk, 0, read);
                                            output.write(chunk, 0, read);
                                        }
                                    }
                                }
                                // An empty body is rejected even though its digest could still be
                                // computed.
                                if (total <= 0L) {
                                    throw new IllegalStateException("Downloaded APK is empty");
                                }
                            } finally {
                                // Disconnects whether reading finished or threw, before the outer
                                // catch records any failure.
                                connection.disconnect();
                            }
                            // Joins the digest bytes with no separator, using the per-byte
                            // transform from Dispatcher(14). The result is compared to the
                            // manifest's sha256 as an exact, case-sensitive string.
                            String checksum = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new app.encoder.stats.Dispatcher(14));
                            if (!checksum.equals(update.getString("sha256"))) {
                                throw new IllegalStateException("APK checksum mismatch");
                            }
                            // Verification against the manifest versionCode runs on the temporary
                            // file before the rename, so only a checked file is moved to
                            // update.apk.
                            UpdateManager.verifyApk(context, download, update.getInt("versionCode"));
                            File staged = new File(updatesDir, "update.apk");
                            // An older staged file is removed first. If it cannot be deleted the
                            // job fails, instead of leaving the old APK under the staged name.
                            if (staged.exists() && !staged.delete()) {
                                throw new IllegalStateException("Could not replace the previous download");
                            }
                            if (!download.renameTo(staged)) {
                                throw new IllegalStateException("Could not stage verified update");
                            }
                            String role = UpdateManager.role;
                            if (role == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("role");
                                throw null;
                            }
                            // commit() writes synchronously and returns false on failure, so the
                            // pending version and resume flag are saved before approval_required
                            // is set.
                            if (!context.getSharedPreferences(role, 0).edit()
                                    .putInt("pending_update", update.getInt("versionCode"))
                                    .putBoolean("resume_after_update", true).commit()) {
                                throw new IllegalStateException("Could not save update state");
                            }
                            UpdateManager.state = "approval_required";
                            UpdateManager.message = "Open ScreenRelay on the Android device and tap Install update";
                            // Request code 9 with FLAG_UPDATE_CURRENT reuses a single
                            // PendingIntent for the install screen, and FLAG_IMMUTABLE stops the
                            // receiver from altering its intent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 9,
                                    new Intent(context, InstallUpdateActivity.class),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                            String channel = UpdateManager.channel;
                            if (channel == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("channel");
                                throw null;
                            }
                            // Notification id 9 makes a later ready notice replace an earlier one
                            // instead of adding a second.
                            notificationManager.notify(9,
                                    new Notification.Builder(context, channel)
                                    .setSmallIcon(context.getApplicationInfo().icon)
                                    .setContentTitle("ScreenRelay update ready")
                                    .setContentText(UpdateManager.message).setContentIntent(pendingIntent)
                                    .setAutoCancel(true).build());
                        } catch (Exception cause) {
                            // Every failure ends here, including the size, checksum, verification
                            // and staging errors thrown above. The message falls back to the
                            // exception's toString when getMessage is null.
                            UpdateManager.state = "error";
                            String message = cause.getMessage();
                            UpdateManager.message = message == null ? cause.toString() : message;
                            DiagnosticLog.INSTANCE.error("Update failed: " + UpdateManager.message);
                        } finally {
                            // After a successful rename download.apk no longer exists, so this
                            // removes only partial or rejected downloads. updating is reset to
                            // false on every path out of the job.
                            if (download.exists() && !download.delete()) {
                                DiagnosticLog.INSTANCE.error("Could not remove incomplete APK download");
                            }
                            UpdateManager.updating.set(false);
                        }
                        return;
                    }
                case 8:
                    {
                        q.c0_2 player = (q.c0_2) this.target;
                        m.c_2 sessionState = player.B;
                        Context context = player.f;
                        String ignored = m.k0_2.a;
                        // A generated id of -1 is stored as 0. The id is saved in sessionState.f
                        // and passed to the m.b_2 task before it is posted.
                        int generatedId = k.g_2.r(context).generateAudioSessionId();
                        Integer sessionId = generatedId == -1 ? 0 : generatedId;
                        sessionState.f = sessionId;
                        m.b_2 notifyTask = new m.b_2(sessionState, sessionId, 0);
                        m.f0_2 handler = (m.f0_2) sessionState.c;
                        // Posts only while the handler's looper thread is alive, so nothing is
                        // queued to a thread that has ended.
                        if (handler.a.getLooper().getThread().isAlive()) {
                            handler.c(notifyTask);
                        }
                        return;
                    }
                case 9:
                    {
                        r.d_2 collector = ((q.j0_2) this.target).y;
                        collector.J(collector.E(), 1034, new q2.j0_2(25));
                        return;
                    }
                case 10:
                    {
                        g1_2 message = (g1_2) this.target;
                        try {
                            synchronized (message) {}
                            try {
                                // message.a(true) runs in the finally whether delivery succeeds or
                                // throws.
                                message.a.b(message.c, message.d);
                            } finally {
                                message.a(true);
                            }
                            return;
                        } catch (q.j_2 e) {
                            m.a_2.f("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.",
                                    e);
                            throw new RuntimeException(e);
                        }
                    }
                case 11:
                    runMaintenance();
                    return;
                case 12:
                    runConnectionLoop();
                    return;
                case 13:
                    ((OverlayAudioCapture) this.target).captureLoop(null, -1);
                    return;
                case 14:
                    {
                        r.d_2 collector = (r.d_2) this.target;
                        collector.J(collector.E(), 1028, new r.b_2(1));
                        // Runs only after J has returned without throwing.
                        collector.f.d();
                        return;
                    }
                case 15:
                    ((m.n_2) this.target).e(-1, new r.b_2(25));
                    return;
                case 16:
                    {
                        s.m0_2 tracker = (s.m0_2) this.target;
                        // Example: an a0 of 299,999 changes nothing, while 300,000 sets S0 and
                        // restarts a0 at 0.
                        if (tracker.a0 >= 300000L) {
                            ((s.o0_2) tracker.n.c).S0 = true;
                            tracker.a0 = 0L;
                        }
                        return;
                    }
                case 17:
                    decrementPending();
                    return;
                default:
                    {
                        // Drains encoded output until encoder.running is cleared or a dequeue
                        // throws. It keeps the latest codec config in encoder.buffer and trims a
                        // leading access unit delimiter. It puts the config in front of key frames
                        // that lack parameter sets, updates the rate statistics and hands each
                        // frame to callback.
                        VideoEncoder encoder = (VideoEncoder) this.target;
                        // One BufferInfo is reused for every dequeue, and each call overwrites its
                        // offset, size, flags and timestamp.
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        while (encoder.running) {
                            int outputIndex;
                            try {
                                // With a 20,000 µs timeout an idle codec returns a negative code
                                // such as INFO_TRY_AGAIN_LATER within 20 ms. Such a code skips
                                // both branches below, so the loop rechecks running at least that
                                // often.
                                outputIndex = encoder.codec.dequeueOutputBuffer(bufferInfo, 20000L);
                            } catch (Throwable e) {
                                // A dequeue failure, such as a codec that is no longer executing,
                                // records the error and ends the loop without releasing any
                                // buffer.
                                encoder.statusMessage = e.toString();
                                DiagnosticLog.INSTANCE.error(encoder.logTag + ": " + e);
                                return;
                            }
                            // The output format changed: collect the codec-specific data
                            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat mediaFormat = encoder.codec.getOutputFormat();
                                ArrayList<ByteBuffer> list = new ArrayList<>();
                                // csd-0, csd-1 and csd-2 are joined in that order, and duplicate()
                                // gives each a separate position so the format's buffers are not
                                // consumed. Example: a 20-byte csd-0 and an 8-byte csd-1 give a
                                // 28-byte array with csd-0 first.
                                for (String name : (List<String>) CollectionsKt.listOf(new String[]{"csd-0", "csd-1", "csd-2"})) {
                                    if (mediaFormat.containsKey(name)) {
                                        ByteBuffer csd = mediaFormat.getByteBuffer(name);
                                        list.add(csd.duplicate());
                                    }
                                }
                                byte[] data;
                                // When the format has no csd keys, buffer becomes null, so key
                                // frames go out without a prepended config until a config buffer
                                // arrives.
                                if (list.isEmpty()) {
                                    data = null;
                                } else {
                                    int totalSize = 0;
                                    for (ByteBuffer csd : list) {
                                        totalSize += csd.remaining();
                                    }
                                    data = new byte[totalSize];
                                    int offset = 0;
                                    for (ByteBuffer csd : list) {
                                        int remaining = csd.remaining();
                                        csd.get(data, offset, remaining);
                                        offset += remaining;
                                    }
                                }
                                encoder.buffer = data;
                                String logTag = encoder.logTag;
                                String mime = mediaFormat.getString("mime");
                                byte[] config = encoder.buffer;
                                DiagnosticLog.INSTANCE.info(logTag + ": format " + mime + " csd=" + (config != null ? config.length : 0) + "B");
                                // A format change carries no buffer index, so nothing is released
                                // before continuing.
                                continue;
                            }
                            if (outputIndex >= 0) {
                                ByteBuffer outputBuffer = encoder.codec.getOutputBuffer(outputIndex);
                                // Position and limit are narrowed to bufferInfo's range, so the
                                // reads below see only this frame. Buffers with size 0 are
                                // released without being sent.
                                if (outputBuffer != null && bufferInfo.size > 0) {
                                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                                    int flags = bufferInfo.flags;
                                    // flag 2 marks codec config data, which is kept instead of sent
                                    if ((flags & 2) != 0) {
                                        // Copies the config bytes out, replacing whatever the
                                        // format change stored. This buffer is released below
                                        // without reaching callback.
                                        byte[] packet = new byte[bufferInfo.size];
                                        outputBuffer.get(packet);
                                        encoder.buffer = packet;
                                    } else {
                                        // Flag bit 1 marks a key frame.
                                        boolean keyFrame = (flags & 1) != 0;
                                        boolean isHevc = encoder.isHevc;
                                        int position = outputBuffer.position();
                                        // A start code is either 00 00 01 or 00 00 00 01, and at
                                        // least 6 bytes must remain; any other prefix leaves the
                                        // buffer as it is. The NAL type comes from bits 1 to 6 of
                                        // the header byte for HEVC and bits 0 to 4 for AVC, so a
                                        // header of 0x46 reads as HEVC type 35 and 0x09 as AVC
                                        // type 9.
                                        skipDelimiter: {
                                            if (outputBuffer.remaining() >= 6) {
                                                if (outputBuffer.get(position) == 0
                                                        && outputBuffer.get(position + 1) == 0
                                                        && outputBuffer.get(position + 2) == 1) {
                                                    position += 3;
                                                } else {
                                                    if (outputBuffer.get(position) != 0
                                                            || outputBuffer.get(position + 1) != 0
                                                            || outputBuffer.get(position + 2) != 0
                                                            || outputBuffer.get(position + 3) != 1) {
                                                        break skipDelimiter;
                                                    }
                                                    position += 4;
                                                }
                                                byte header = outputBuffer.get(position);
                                                // access unit delimiter (HEVC type 35, AVC type 9): start at the next NAL unit
                                                if (isHevc ? ((header & 0xff) >> 1 & 0x3f) == 35 : (header & 0x1f) == 9) {
                                                    // Searches one byte at a time for the next start
                                                    // code within 32 bytes of the delimiter header. A
                                                    // three-byte code must end by searchTo, and a
                                                    // four-byte code must also fit before it. If none is
                                                    // found, the delimiter stays in the frame.
                                                    int searchTo = Math.min(outputBuffer.limit(), position + 32);
                                                    while (true) {
                                                        position++;
                                                        int fourthIndex = position + 3;
                                                        if (fourthIndex > searchTo) {
                                                            break;
                                                        }
                                                        if (outputBuffer.get(position) == 0
                                                                && outputBuffer.get(position + 1) == 0) {
                                                            int thirdIndex = position + 2;
                                                            if (outputBuffer.get(thirdIndex) != 1 && (position + 4 > searchTo
                                                                    || outputBuffer.get(thirdIndex) != 0
                                                                    || outputBuffer.get(fourthIndex) != 1)) {
                                                                continue;
                                                            }
                                                            // The duplicate starts at the found start code, so
                                                            // the frame still opens with a start code while the
                                                            // codec's buffer keeps bufferInfo's range.
                                                            outputBuffer = outputBuffer.duplicate();
                                                            ((Buffer) outputBuffer).position(position);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        prependConfig: {
                                            // key frames without parameter sets get the stored codec config in front
                                            if (keyFrame && encoder.buffer != null) {
                                                int nalPosition = outputBuffer.position();
                                                // Prepending is skipped in three cases: the first
                                                // NAL is an HEVC VPS, SPS or PPS (types 32 to 34);
                                                // it is an AVC SPS or PPS (7 or 8); or it is a
                                                // delimiter for which hasNal reports type 33 or 7. A
                                                // buffer shorter than 6 bytes, or one without a
                                                // start code, gets the config.
                                                checkParameterSets: {
                                                    if (outputBuffer.remaining() >= 6) {
                                                        if (outputBuffer.get(nalPosition) == 0
                                                                && outputBuffer.get(nalPosition + 1) == 0
                                                                && outputBuffer.get(nalPosition + 2) == 1) {
                                                            nalPosition += 3;
                                                        } else {
                                                            if (outputBuffer.get(nalPosition) != 0
                                                                    || outputBuffer.get(nalPosition + 1) != 0
                                                                    || outputBuffer.get(nalPosition + 2) != 0
                                                                    || outputBuffer.get(nalPosition + 3) != 1) {
                                                                break checkParameterSets;
                                                            }
                                                            nalPosition += 4;
                                                        }
                                                        byte nalHeader = outputBuffer.get(nalPosition);
                                                        int unsignedHeader = nalHeader & 0xff;
                                                        if (encoder.isHevc) {
                                                            int nalType = unsignedHeader >> 1 & 0x3f;
                                                            if (nalType == 32 || nalType == 33 || nalType == 34
                                                                    || nalType == 35 && encoder.hasNal(33, outputBuffer)) {
                                                                break prependConfig;
                                                            }
                                                        } else {
                                                            int nalType = nalHeader & 0x1f;
                                                            if (nalType == 7 || nalType == 8 || nalType == 9 && encoder.hasNal(7, outputBuffer)) {
                                                                break prependConfig;
                                                            }
                                                        }
                                                    }
                                                }
                                                byte[] config = encoder.buffer;
                                                int length = config.length;
                                                // Holds the config followed by the frame. flip()
                                                // then sets the limit to the bytes written and the
                                                // position to 0, so the sink reads from the start.
                                                // Example: a 30-byte config ahead of a 5,000-byte
                                                // frame gives 5,030 readable bytes.
                                                ByteBuffer combined = ByteBuffer.allocate(outputBuffer.remaining()
                                                        + length);
                                                combined.put(config);
                                                combined.put(outputBuffer.duplicate());
                                                ((Buffer) combined).flip();
                                                outputBuffer = combined;
                                            }
                                        }
                                        // The statistics use bufferInfo.size, so bytes of a
                                        // prepended config or a skipped delimiter are not counted.
                                        int size = bufferInfo.size;
                                        encoder.queuedFrames.incrementAndGet();
                                        long byteCount = size;
                                        encoder.encodedBytes.addAndGet(byteCount);
                                        // Incremented once per sent frame; the rate refresh below
                                        // reads and resets it as the frame count.
                                        encoder.errorCount.incrementAndGet();
                                        encoder.lastFrameTime += byteCount;
                                        long nowMicros = System.nanoTime() / 1000;
                                        // The first frame only opens the window, so its elapsed
                                        // time is zero and no rates are computed for it.
                                        if (encoder.lastPresentationTime == 0L) {
                                            encoder.lastPresentationTime = nowMicros;
                                        }
                                        long elapsedMicros = nowMicros - encoder.lastPresentationTime;
                                        // refresh the frame and bit rates every two seconds
                                        if (elapsedMicros >= 2000000L) {
                                            // startTime becomes frames per second and endTime bits
                                            // per millisecond, which equals kilobits per second.
                                            // Example: 60 frames and 500,000 bytes over 2,000,000
                                            // µs give 60 × 1,000,000 / 2,000,000 = 30 and 500,000
                                            // × 8 / 2,000 = 2,000. Both counters then restart for
                                            // the next window.
                                            double frames = encoder.errorCount.getAndSet(0) * 1E06;
                                            double elapsed = elapsedMicros;
                                            encoder.startTime = frames / elapsed;
                                            encoder.endTime = encoder.lastFrameTime * 8.0 / (elapsed / 1000.0);
                                            encoder.lastFrameTime = 0L;
                                            encoder.lastPresentationTime = nowMicros;
                                        }
                                        try {
                                            // A sink that throws is logged, and the loop continues
                                            // with the next buffer.
                                            encoder.callback.invoke(outputBuffer, bufferInfo.presentationTimeUs, keyFrame);
                                        } catch (Throwable sinkFailure) {
                                            DiagnosticLog.INSTANCE.error(encoder.logTag + ": sink " + sinkFailure);
                                        }
                                    }
                                }
                                // Every dequeued index is released whether or not it was sent;
                                // false returns the buffer to the codec without rendering it.
                                encoder.codec.releaseOutputBuffer(outputIndex, false);
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked, so any Throwable, checked or unchecked, is
     * thrown as it is without a throws clause. The RuntimeException return type only lets callers
     * write throw; no value is ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
