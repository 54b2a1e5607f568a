/*
 * Runs the browser management web server as a foreground service and wires the app's parts into
 * it. The first start command loads the UI pages from assets, injects a token placeholder and
 * extra script tags into them, and sets up IR control, USB detach handling, controller discovery
 * and a LAN advertisement before starting the server and a task that repeats every 2 seconds. The
 * server calls back into route for JSON API paths, resource for static scripts and stylesheets,
 * and saveSettings for settings changes, which then restarts, stops or starts capture. The static
 * running and lastStatus fields are read and written from other classes. onDestroy releases
 * whichever pieces were stored in fields.
 */
package us.talravio.encoder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.encoder.stats.Dispatcher;

import app.update.task.UpdateTask;

import app.uvc.DiagnosticLog;

import compat.ForegroundCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;

import usb.UsbDetachReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import management.CounterHolder;
import app.stream.FeedLoaderKt;
import app.stream.DeviceStatsSampler;
import app.stream.EncoderSettings;
import app.stream.EncoderUtils;
import app.stream.IrController;
import app.stream.IrTransmitter;
import app.stream.ControllerDiscovery;
import app.stream.OverlayManager;
import app.stream.ManagementHandler;
import app.stream.NsdRegistrationListener;
import app.stream.OverlayEntitlement;
import app.stream.RequestHandler;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.update.UpdateManager;

import fi.iki.elonen.NanoHTTPD;

public final class ManagementService extends Service {
    /**
     * Set true only after the server has started and set false in onDestroy.
     */
    public static volatile boolean running;
    /**
     * Empty after a successful start. Otherwise it holds the last startup failure, which may be
     * written here or by StartupReceiver.
     */
    public static volatile String lastStatus = "";
    public static volatile JSONObject statusJson = new JSONObject();
    /**
     * A single thread, so one run of the update task never overlaps the next. onDestroy shuts it
     * down.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public ManagementHandler webServer;
    public NsdRegistrationListener lanListener;
    public long lastActivity;
    public DeviceStatsSampler captureController;
    public IrController deviceSession;
    public ControllerDiscovery discovery;
    public UsbDetachReceiver usbReceiver;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command, such as one from StartupReceiver while the service is running,
        // must not build another server on the same port. START_STICKY asks the system to recreate
        // the service if it is killed.
        if (webServer != null) return START_STICKY;
        try {
            UpdateManager.init(this);
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("management", "Encoder management", NotificationManager.IMPORTANCE_LOW));
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, "management").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("TalraVio Encoder").setContentText("Browser management: http://DEVICE_IP:8080/").setContentIntent(open).setOngoing(true).build();
            // From API 29 on, the foreground start goes through ForegroundCompat. Older versions
            // call startForeground directly with notification id 2.
            if (Build.VERSION.SDK_INT >= 29) ForegroundCompat.startForeground(this, notification); else startForeground(2, notification);
            String html;
            try (InputStream input = getAssets().open("encoder-ui/index.html"); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ html = TextStreamsKt.readText(reader);}
            // Only the first "<head>" and "</head>" are replaced, and only if they are present.
            // For example, "<head><title>" becomes
            // "<head><script>window.TALRAVIO_TOKEN='__CSRF_TOKEN__';</script><script
            // src="/android.js"></script><title>". The three injected URLs are all among the paths
            // that resource serves.
            final String pageHtml = StringsKt.replaceFirst(StringsKt.replaceFirst(html, "<head>", "<head><script>window.TALRAVIO_TOKEN='__CSRF_TOKEN__';</script><script src=\"/android.js\"></script>", false), "</head>", "<link rel=\"stylesheet\" href=\"/android.css\"><script defer src=\"/encoder-overlays.js\"></script></head>", false);
            captureController = new DeviceStatsSampler(this);
            deviceSession = new IrController(this);
            // The field is set only after registration succeeds, so onDestroy unregisters only a
            // receiver that is registered.
            UsbDetachReceiver receiver = new UsbDetachReceiver(1, this);
            IntentFilter usb = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // From API 33 on, the receiver is registered as not exported, so other apps cannot
            // send it broadcasts.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, usb, RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, usb);
            usbReceiver = receiver;
            OverlayManager.INSTANCE.loadDocument(this);
            OverlayEntitlement.ENABLE_RSA.restoreFromPrefs(this);
            discovery = new ControllerDiscovery(this);
            // Protocol 1 is DNS-SD. onDestroy stops this discovery using the same resolver
            // listener.
            discovery.nsdManager.discoverServices("_http._tcp.", 1, discovery.resolver);
            // Carries this service together with the name and signature of resource, which handles
            // the static script and stylesheet paths.
            RequestHandler resourceRoot = new RequestHandler(1, this, ManagementService.class, "resource", "resource(Ljava/lang/String;)Lfi/iki/elonen/NanoHTTPD$Response;", 0, 0, 4);
            // The same for route, which answers the JSON API paths.
            RequestHandler jsonRoot = new RequestHandler(3, this, ManagementService.class, "route", "route(Ljava/lang/String;Lfi/iki/elonen/NanoHTTPD$Method;Lorg/json/JSONObject;)Lorg/json/JSONObject;", 0, 0, 5);
            String editorHtml;
            try (InputStream input = getAssets().open("overlay-editor.html"); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ editorHtml = TextStreamsKt.readText(reader);}
            String layerHtml;
            try (InputStream input = getAssets().open("overlay-layer.html"); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ layerHtml = TextStreamsKt.readText(reader);}
            String epgHtml;
            try (InputStream input = getAssets().open("encoder-ui/epg.html"); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ epgHtml = TextStreamsKt.readText(reader);}
            final String remoteHtml;
            try (InputStream input = getAssets().open("ir.html"); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ remoteHtml = TextStreamsKt.readText(reader);}
            final String remoteCss;
            try (InputStream input = getAssets().open("ir-remote.html"); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ remoteCss = TextStreamsKt.readText(reader);}
            // The IR remote page gets only the token script, without the android.js and stylesheet
            // injections used on the main page. The last handler carries saveSettings.
            ManagementHandler server = new ManagementHandler(pageHtml, new CounterHolder(this, 0), new CounterHolder(this, 1), resourceRoot, jsonRoot, new Dispatcher(27), editorHtml, layerHtml, epgHtml, new CounterHolder(this, 2), new CounterHolder(this, 3), new CounterHolder(this, 4), StringsKt.replaceFirst(remoteHtml, "<head>", "<head><script>window.TALRAVIO_TOKEN='__CSRF_TOKEN__';</script>", false), remoteCss, new Dispatcher(28), new CounterHolder(this, 5), new RequestHandler(1, this, ManagementService.class, "saveSettings", "saveSettings(Lorg/json/JSONObject;)V", 0, 0, 6));
            server.start();
            // Stored only after start returns. If start throws, webServer stays null, and the next
            // start command tries again.
            webServer = server;
            lastStatus = ""; running = true;
            registerLanService();
            // The first run is immediate. Each later run begins 2 seconds after the previous one
            // finishes.
            scheduler.scheduleWithFixedDelay(new UpdateTask(11, this), 0, 2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any setup failure is recorded and logged, then the service stops itself. onDestroy
            // then releases the pieces that had already been assigned to fields.
            lastStatus = "Management server failed: " + e.getMessage(); DiagnosticLog.INSTANCE.error(lastStatus); stopSelf();
        }
        return START_STICKY;
    }

    // Advertises the management server on the LAN under a name derived from the persistent encoder id.
    public void registerLanService() {
        NsdManager manager = getSystemService(NsdManager.class);
        NsdRegistrationListener listener = new NsdRegistrationListener();
        NsdServiceInfo info = new NsdServiceInfo();
        SharedPreferences sp = getSharedPreferences("encoder", 0);
        // The id is created once and reused, so the advertised name stays the same across
        // restarts.
        String id = sp.getString("id", null);
        if (id == null) {
            id = "enc-android-" + UUID.randomUUID();
            // commit writes synchronously and reports failure. The exception reaches the catch in
            // onStartCommand, which fails the whole start.
            if (!sp.edit().putString("id", id).commit()) throw new IllegalStateException("Encoder identity could not be saved");
        }
        int length = id.length();
        // Uses the last 8 characters of the id, or the whole id if it is shorter. For example, an
        // id ending in "…4f2a9c1e" is advertised as "TalraVio-4f2a9c1e".
        info.setServiceName("TalraVio-" + id.substring(length - Math.min(8, length)));
        info.setServiceType("_http._tcp.");
        // This matches the port given in the notification text.
        info.setPort(8080);
        info.setAttribute("path", "/");
        info.setAttribute("platform", "android");
        info.setAttribute("device_type", "encoder");
        manager.registerService(info, 1, listener);
        // Kept so that onDestroy can unregister exactly this registration.
        lanListener = listener;
    }

    @Override public void onDestroy() {
        // Interrupts a running update task and drops any pending runs before other resources are
        // released.
        scheduler.shutdownNow();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The error is logged so the remaining cleanup still runs.
        if (usbReceiver != null) try { unregisterReceiver(usbReceiver); } catch (IllegalArgumentException e) { DiagnosticLog.INSTANCE.error("IR USB receiver cleanup failed: " + e); }
        usbReceiver = null;
        // The disconnect runs while holding the transmitter's monitor, so it cannot interleave
        // with other code synchronized on the same object.
        if (deviceSession != null) { IrTransmitter transmitter = deviceSession.irTransmitter; synchronized (transmitter) { transmitter.disconnect(); } }
        if (discovery != null) try { discovery.nsdManager.stopServiceDiscovery(discovery.resolver); } catch (IllegalArgumentException e) { DiagnosticLog.INSTANCE.error("Controller discovery cleanup failed: " + e); }
        if (lanListener != null) try { getSystemService(NsdManager.class).unregisterService(lanListener); } catch (IllegalArgumentException e) { DiagnosticLog.INSTANCE.error("LAN discovery cleanup failed: " + e); }
        ManagementHandler server = webServer;
        // NanoHTTPD's stop closes the listening socket and every open client connection, then
        // waits for the server thread.
        if (server != null) server.stop();
        // Clearing webServer lets a later start command build a fresh server.
        webServer = null; running = false;
        super.onDestroy();
    }

    /**
     * Synchronized so that two concurrent saves cannot interleave their load, validate and save
     * steps.
     */
    public synchronized void saveSettings(JSONObject value) throws URISyntaxException, JSONException {
        EncoderSettings before = EncoderUtils.loadSettings(this);
        // Only patches that touch stream or input settings are merged and checked before saving.
        // If the check throws, saveConfiguration is never reached and the stored settings stay as
        // they were.
        if (value.has("stream") || value.has("input")) {
            JSONObject config = EncoderSettings.mergeJson(EncoderSettings.buildDefaultConfig(this), EncoderSettings.normalizePatch(value));
            EncoderSettings.updateSourceForTuner(config); EncoderUtils.verifyEncoderSupport(this, EncoderSettings.parseSettings(config));
        }
        EncoderSettings.saveConfiguration(this, value);
        EncoderSettings after = EncoderUtils.loadSettings(this);
        // An HDHomeRun source with no video URL has nothing to capture, so a running encoder is
        // stopped and nothing else is done.
        if (after.isHdHomeRun() && after.videoUrl.length() == 0) {
            if (EncoderService.running) stopService(new Intent(this, EncoderService.class));
            return;
        }
        // A running encoder is restarted only when the loaded settings actually differ.
        if (!before.equals(after) && EncoderService.running) { startService(new Intent(this, EncoderService.class).setAction("us.talravio.encoder.RESTART")); return; }
        // For example, with the encoder stopped and a video input, any change starts capture.
        // Unchanged settings start it only for HDHomeRun. Unchanged non-HDHomeRun settings do
        // nothing.
        if (!EncoderService.running && after.usesVideoInput() && (!before.equals(after) || after.isHdHomeRun())) OverlayEntitlement.MARKER_FILTER.ensureCaptureStarted(this);
    }

    /**
     * Answers the JSON API paths whose work lives in the app: status from the encoder's media
     * server, overlays and their assets, the IR paths, and updates. Any other path gives
     * null, which ManagementHandler answers as not supported.
     */
    public JSONObject route(String path, NanoHTTPD.Method method, JSONObject body) throws Exception {
        boolean post = method == NanoHTTPD.Method.POST;
        if (CollectionsKt.listOf(new String[]{"/api/status", "/status"}).contains(path)) {
            EncoderService encoder = EncoderService.instance;
            // Returns null while the encoder service or its media server is absent, so status is
            // then answered like an unsupported path.
            return encoder != null && encoder.mediaServer != null ? encoder.buildStatusJson() : null;
        }
        // GET returns the stored overlay document, and POST saves the body as the new document.
        if (path.equals("/api/overlays")) return post ? OverlayManager.INSTANCE.saveDocument(this, body, false) : OverlayManager.INSTANCE.loadDocument(this);
        if (post && path.equals("/api/overlays/validate")) { OverlayManager.validateDocument(body); return new JSONObject().put("success", true); }
        // Loads the current document, applies the toggle change from the body to it, and saves the
        // result.
        if (post && path.equals("/api/overlays/control")) return OverlayManager.INSTANCE.saveDocument(this, OverlayManager.applyToggleChange(OverlayManager.INSTANCE.loadDocument(this), body), true);
        if (post && path.equals("/api/overlays/widget-feed")) return FeedLoaderKt.getFeed(body);
        if (!post && path.equals("/api/overlay-assets")) return OverlayManager.INSTANCE.listAssets(this);
        if (post && path.equals("/api/overlay-assets/delete")) return OverlayManager.INSTANCE.deleteAsset(this, body.getString("source"));
        if (post && path.equals("/api/overlay-assets/manage")) return OverlayManager.INSTANCE.applyMediaAction(this, body);
        // Any method is passed through. deviceSession is always assigned before the server starts,
        // so it is set whenever requests arrive.
        if (path.startsWith("/api/ir/")) return deviceSession.handle(path, body);
        if (path.equals("/api/update-status")) return UpdateManager.getStatus(this);
        if (post && path.equals("/api/do-update")) return UpdateManager.enqueueDownload(this);
        return null;
    }

    /**
     * Serves the UI's scripts and stylesheet from assets; any other path gives null.
     */
    public NanoHTTPD.Response resource(String path) throws Exception {
        // Only these four exact paths reach the asset lookup. Any other name gives null before
        // anything is opened.
        if (!CollectionsKt.listOf(new String[]{"/android.js", "/android.css", "/encoder-overlays.js", "/overlay-render.js"}).contains(path)) return null;
        String text;
        // substring(1) drops the leading slash, turning "/android.js" into the asset name
        // "android.js".
        try (InputStream input = getAssets().open(path.substring(1)); BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8))){ text = TextStreamsKt.readText(reader);}
        // ".css" selects the stylesheet type. The other three paths all end in ".js" and are
        // served as JavaScript.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, path.endsWith(".css") ? "text/css; charset=utf-8" : "application/javascript; charset=utf-8", text);
    }
}
