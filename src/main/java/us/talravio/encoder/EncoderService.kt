/*
 * Runs the encoder as an Android foreground service. It builds a capture-to-H.264 pipeline that
 * publishes into a local MediaMTX server, reports status as JSON, and registers and sends
 * heartbeats to a remote controller. onStartCommand acquires the wake and Wi-Fi locks, creates the
 * media server and schedules the EncoderActionRunnable jobs. startPipeline and stopPipeline then
 * build and tear down the publishers, encoder, program output and audio capture. Companion fields
 * publish state to other threads and components, and every failure is routed through fail, which
 * posts a delayed DelayedStatusTask on the main thread.
 */
package us.talravio.encoder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import app.update.task.DelayedStatusTask
import app.stream.AudioMixer
import app.stream.EncoderUtils
import app.stream.EncoderActionRunnable
import app.stream.EncoderCallback
import app.stream.EncoderSettings
import app.stream.MediaMtxServer
import app.stream.OverlayAudioCapture
import app.stream.OverlayEntitlement
import app.stream.OverlayManager
import app.stream.ProgramOutput
import app.stream.RtspPublisher
import app.stream.SampleSlot
import app.uvc.VideoOutputFormat
import app.uvc.CodecSelector
import app.uvc.DiagnosticLog
import app.uvc.VideoEncoder
import compat.ForegroundCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class EncoderService : Service() {

    companion object {
        @Volatile
        @JvmField
        var status: String = "Stopped"

        @Volatile
        @JvmField
        var lastError: String = ""

        @Volatile
        @JvmField
        var settingsJson: JSONObject = JSONObject()

        @Volatile
        @JvmField
        var running: Boolean = false

        @Volatile
        @JvmField
        var instance: EncoderService? = null

        // Runs one cleanup step and logs, rather than propagates, its failure.
        @JvmStatic
        fun runCleanup(label: String, cleanup: () -> Unit) {
            // Only Exception is caught, so one failing cleanup step does not skip the steps after
            // it in stopPipeline, while Errors still propagate.
            try {
                cleanup()
            } catch (error: Exception) {
                DiagnosticLog.INSTANCE.info("$label cleanup failed: $error")
            }
        }
    }

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single-thread scheduler, so the startup job and the periodic job never run at the same
     * time as each other.
     */
    @JvmField
    val scheduler = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    var settings = EncoderSettings()

    @JvmField
    var mediaServer: MediaMtxServer? = null
    @JvmField
    var pipeline: ProgramOutput? = null
    @JvmField
    var encoder: VideoEncoder? = null
    @JvmField
    var hlsPublisher: RtspPublisher? = null
    @JvmField
    var whepPublisher: RtspPublisher? = null
    @JvmField
    var audioPipeline: OverlayAudioCapture? = null
    /**
     * Set from the overlayAudio decision in startPipeline; it selects whether the WHEP publisher
     * carries audio and whether OverlayAudioCapture is created.
     */
    @JvmField
    var audioOutputEnabled: Boolean = false

    @JvmField
    var wakeLock: PowerManager.WakeLock? = null
    @JvmField
    var wifiLock: WifiManager.WifiLock? = null

    var startTimeMillis: Long = 0L
    @JvmField
    var pipelineStartMillis: Long = 0
    @JvmField
    var bitrateBaseTime: Long = 0
    @JvmField
    val apiClient = SampleSlot()
    @Volatile
    @JvmField
    var lastFrameTime: Long = 0
    @JvmField
    var lastRestartTime: Long = 0
    /**
     * Null means the next registerWithController call registers; non-null means it sends a
     * heartbeat for this id instead.
     */
    @JvmField
    var controllerDeviceId: String? = null
    /**
     * Together with foregroundType, this lets showForegroundNotification skip re-posting when the
     * foreground type has not changed.
     */
    var foregroundShown = false
    @JvmField
    var foregroundType = 0
    /**
     * Both listener flags are cleared in stopPipeline and only reported by buildStatusReport.
     */
    @JvmField
    var hlsListenerReady = false
    @JvmField
    var webrtcListenerReady = false

    val overlayStats = AudioMixer()
    /**
     * Set in onDestroy; startPipeline checks it first, so a startup job that runs late does not
     * rebuild the pipeline after destruction.
     */
    @JvmField
    val stopped = AtomicBoolean(false)
    @JvmField
    val pending = AtomicBoolean(false)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Clears the static reference only if it still points at this object, so a newer service
        // instance registered meanwhile is not dropped.
        if (instance === this) instance = null
        stopped.set(true)
        // shutdown stops further periodic runs and rejects new jobs; a job already running may
        // still finish.
        scheduler.shutdown()
        try {
            // The program output is released here on the main thread, and any RuntimeException is
            // logged. The remaining work goes to EncoderActionRunnable code 2 on a new named
            // thread, so onDestroy does not wait for it.
            pipeline?.release()
        } catch (exc: RuntimeException) {
            DiagnosticLog.INSTANCE.info("Display cleanup failed: $exc")
        }
        Thread(EncoderActionRunnable(this, 2), "encoder-cleanup").start()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // NOT_STICKY on the stop action, so the system does not recreate the service for this
        // command.
        if (intent?.action == "us.talravio.encoder.STOP") {
            stopSelf()
            return START_NOT_STICKY
        }
        // A restart only applies to an already started service. It posts DelayedStatusTask with
        // zero delay; otherwise it falls through to the normal start path.
        if (intent?.action == "us.talravio.encoder.RESTART" && startTimeMillis != 0L) {
            DiagnosticLog.INSTANCE.info("Applying settings")
            mainHandler.post(DelayedStatusTask(this, "Applying settings", 0L, 1))
            return START_STICKY
        }
        // A non-zero startTimeMillis marks the service as started, so repeated start commands do
        // not acquire second locks or create a second media server.
        if (startTimeMillis != 0L) return START_STICKY

        try {
            settings = EncoderUtils.loadSettings(this)
            // The notification is posted before anything slow, as Android requires promptly after
            // a foreground start. startTimeMillis is set only afterwards, so if loading settings
            // or the notification throws, it stays 0 and a later start command retries.
            showForegroundNotification()
            startTimeMillis = System.currentTimeMillis()
            running = true
            status = "Starting"
            lastError = ""
            // The partial wake lock and the high-performance Wi-Fi lock keep the CPU and network
            // running while the screen is off.
            wakeLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TalraVio:Encoder").also { it.acquire() }
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TalraVio:Encoder").also { it.acquire() }
            mediaServer = MediaMtxServer(this)
            // Code 0 runs once right away; code 1 then runs every 5 seconds after a 5-second
            // initial delay, measured from the end of the previous run.
            scheduler.execute(EncoderActionRunnable(this, 0))
            scheduler.scheduleWithFixedDelay(EncoderActionRunnable(this, 1), 5, 5, TimeUnit.SECONDS)
        } catch (exc: RuntimeException) {
            fail(exc.message ?: exc.toString())
        } catch (exc: IOException) {
            fail(exc.message ?: exc.toString())
        }
        return START_STICKY
    }

    fun showForegroundNotification() {
        // The first matching branch wins: video input with audio capture still gets only the
        // media-playback type, and audio capture alone gets microphone plus camera.
        val nextType = when {
            settings.usesVideoInput() -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            settings.usesCaptureAudio() ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // A changed type, for example after settings switch from USB capture to a video file,
        // re-posts the notification with the new type.
        if (foregroundShown && nextType == foregroundType) return
        val channel = "encoder"
        // Creating the channel on every call is harmless, because Android keeps an existing
        // channel with the same id.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(channel, "Encoder capture", NotificationManager.IMPORTANCE_LOW))
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent;
        // FLAG_IMMUTABLE is required on newer Android releases.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("TalraVio Encoder")
            .setContentText(
                if (settings.isHdHomeRun) "HDHomeRun tuner input"
                else if (settings.isVideoUrl) "Video URL input"
                else if (settings.source == "video") "Video File input" else "USB HDMI capture",
            )
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From API R the computed type is passed. On Q only video input gets the media-playback
        // type, and everything else uses a plain startForeground with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ForegroundCompat.startWithTypes(this, notification, nextType)
        } else if (settings.usesVideoInput() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startWithMediaPlaybackType(this, notification)
        } else {
            startForeground(1, notification)
        }
        // Recorded only after the start call returns, so a throw leaves the previous state in
        // place.
        foregroundShown = true
        foregroundType = nextType
    }

    fun startPipeline() {
        if (stopped.get()) return
        try {
            showForegroundNotification()
            // The video-file source needs the uploaded file; the IllegalStateException is caught
            // below and reported through fail.
            if (settings.source == "video" && !File(filesDir, "input-video.mp4").isFile) {
                throw IllegalStateException("Upload an MP4 in Advanced Settings to start Video File input")
            }
            pipelineStartMillis = System.currentTimeMillis()
            bitrateBaseTime = 0
            val format = VideoOutputFormat(settings.width, settings.height, settings.fps, "h264")
            // A software codec is rejected just like a missing one, so only a hardware Surface
            // encoder for this size, rate and bitrate is accepted.
            val codec = CodecSelector.findCodec(format, settings.kbps)
            if (codec == null || !codec.hardware) {
                throw IllegalStateException("No hardware H.264 Surface encoder supports the selected format and bitrate")
            }
            // checkNotNull throws IllegalStateException when the media server is null, which
            // reaches fail through the RuntimeException catch.
            val rtspPort = checkNotNull(mediaServer).rtspPort
            // Audio is on when any of three holds: USB audio capture, HDHomeRun input, or a live
            // overlay document with an audio/video layer.
            val overlayAudio = settings.usesCaptureAudio() ||
                settings.isHdHomeRun ||
                OverlayEntitlement.hasAudioVideoLayer(OverlayManager.INSTANCE.getLiveDocument(this))
            audioOutputEnabled = overlayAudio

            // Both publishers share the server's RTSP port. The ServiceCallback codes 0 and 1 tell
            // their callbacks apart, and code 2 goes to the encoder.
            hlsPublisher = RtspPublisher("talravio_hls", false, overlayAudio, rtspPort, EncoderCallback(this, 0)).also { it.start() }
            whepPublisher = RtspPublisher("talravio", true, audioOutputEnabled, rtspPort, EncoderCallback(this, 1)).also { it.start() }
            // The encoder is created and started before ProgramOutput, which receives its
            // inputSurface; fail is passed on so surface errors take the same path.
            val videoEncoder = VideoEncoder(settings.width, settings.height, settings.fps, settings.kbps, EncoderCallback(this, 2))
            encoder = videoEncoder
            videoEncoder.start()
            pipeline = ProgramOutput(this, settings, overlayStats).apply {
                attachSurface(videoEncoder.inputSurface, ::fail)
            }
            // captureUsb is true only for USB audio capture, so HDHomeRun or overlay-only audio
            // runs without capturing USB audio.
            if (audioOutputEnabled) {
                audioPipeline = OverlayAudioCapture(
                    this,
                    EncoderCallback(this, 3),
                    EncoderCallback(this, 4),
                    ::fail,
                    overlayStats,
                    usingUsbInput = settings.usesCaptureAudio(),
                ).also { it.start() }
            }
            // The status wording depends on whether the input is a video source or USB capture.
            status = if (settings.usesVideoInput()) "Waiting for first video frame"
            else "Waiting for USB permission / first picture"
        } catch (exc: RuntimeException) {
            fail(exc.message ?: exc.toString())
        } catch (exc: LinkageError) {
            fail("Native component could not load: ${exc.message}")
        }
    }

    /**
     * Tears down audio, the HLS publisher, the WHEP publisher, the encoder and then the media
     * server. Each field is nulled even when its stop threw, so later null checks treat it as
     * gone.
     */
    fun stopPipeline() {
        runCleanup("audio") { EncoderCallback(this, 5).invoke() }
        audioPipeline = null
        try {
            hlsPublisher?.stop()
        } catch (error: Exception) {
            DiagnosticLog.INSTANCE.info("HLS publisher cleanup failed: $error")
        }
        hlsPublisher = null
        try {
            whepPublisher?.stop()
        } catch (error: Exception) {
            DiagnosticLog.INSTANCE.info("WHEP publisher cleanup failed: $error")
        }
        whepPublisher = null
        runCleanup("video") { EncoderCallback(this, 6).invoke() }
        encoder = null
        try {
            mediaServer?.stop()
        } catch (error: Exception) {
            DiagnosticLog.INSTANCE.info("MediaMTX cleanup failed: $error")
        }
        mediaServer = null
        hlsListenerReady = false
        webrtcListenerReady = false
    }

    /**
     * Passing sourceStalled as null reports outputFpsBelowTarget as JSON null.
     */
    fun buildStatusReport(sourceStalled: Boolean? = null): JSONObject {
        val addresses = EncoderUtils.getLocalIpv4Addresses()
        // A loopback bind address is dropped, which leaves media_bind_ip and the hls, whep and
        // webrtc fields empty.
        val serverAddress = mediaServer?.hostAddress?.takeIf { it != "127.0.0.1" }
        val report = JSONObject()
            .put("success", true)
            .put("state", status)
            .put("error", lastError)
            .put("platform", "android")
            .put("product_name", settings.name)
            .put("version", "1.1.46")
        val prefs = getSharedPreferences("encoder", MODE_PRIVATE)
        // The device id is created once and saved with a synchronous commit. If saving fails,
        // check throws IllegalStateException out of this method; registerWithController reuses the
        // same id.
        val deviceId = prefs.getString("id", null) ?: ("enc-android-" + UUID.randomUUID()).also { created ->
            check(prefs.edit().putString("id", created).commit()) { "Encoder identity could not be saved" }
        }
        return report
            .put("id", deviceId)
            .put("ip_addresses", JSONArray(addresses))
            .put("api_port", 8080)
            .put("uptime_seconds", (System.currentTimeMillis() - startTimeMillis) / 1000)
            .put("capture_mode", pipeline?.statusText.orEmpty())
            .put("input_frames", pipeline?.lastRefresh ?: 0L)
            .put("input_source", settings.source)
            .put(
                "captureSize",
                pipeline?.captureMode?.let { "${it.width}x${it.height}" } ?: JSONObject.NULL,
            )
            .put("captureFps", pipeline?.captureMode?.fps ?: JSONObject.NULL)
            .put("inputFps", pipeline?.volumeLevel ?: JSONObject.NULL)
            .put(
                "captureFormat",
                pipeline?.captureMode?.type?.let {
                    // Only UVC types 7 and 5 get names; any other value is reported as "UVC type"
                    // followed by the number.
                    when (it) {
                        7 -> "MJPEG"
                        5 -> "YUYV"
                        else -> "UVC type $it"
                    }
                } ?: JSONObject.NULL,
            )
            .put(
                "encoded_frames",
                encoder?.queuedFrames?.get() ?: 0L,
            )
            .put("encoder", encoder?.codecName.orEmpty())
            .put("fps", encoder?.startTime ?: 0)
            .put("kbps", encoder?.endTime ?: 0)
            .put("outputFpsBelowTarget", sourceStalled ?: JSONObject.NULL)
            .put("target_kbps", encoder?.bitrateKbps ?: settings.kbps)
            .put("bitrate_mode", encoder?.rateModeName.orEmpty())
            .put("requested_profile", encoder?.profileName.orEmpty())
            .put("bitrate_error", encoder?.lastError.orEmpty())
            .put("audio_peak", audioPipeline?.peakLevel ?: 0)
            .put("audio_frames", audioPipeline?.frameCount ?: 0L)
            .put("audio_output_enabled", audioOutputEnabled)
            .put("overlay_audio_frames", overlayStats.overlaySamples)
            .put("overlay_audio_discarded_frames", overlayStats.droppedSamples)
            .put("hls_publishing", hlsPublisher?.publishing == true)
            .put("whep_publishing", whepPublisher?.publishing == true)
            .put("media_bind_ip", serverAddress.orEmpty())
            .put("media_last_log", mediaServer?.logSnapshot.orEmpty())
            .put("hls_listener_ready", hlsListenerReady)
            .put("webrtc_listener_ready", webrtcListenerReady)
            .put(
                "publisher_error",
                "${hlsPublisher?.statusMessage.orEmpty()} ${whepPublisher?.statusMessage.orEmpty()}",
            )
            .put("settings", settings.toJson())
            .put("hls", serverAddress?.let { "http://$it:8888/talravio_hls/index.m3u8" } ?: "")
            .put("whep", serverAddress?.let { "http://$it:8889/talravio/whep" } ?: "")
            .put("webrtc", serverAddress?.let { "http://$it:8889/talravio/" } ?: "")
    }

    /**
     * Throws when no media server is running; any exception from the api calls or missing items
     * arrays also propagates to the caller.
     */
    fun buildStatusJson(): JSONObject {
        val server = mediaServer ?: error("Media server is not running")
        val path = server.api("paths/get/talravio_hls")
        val sessions = server.api("webrtcsessions/list").getJSONArray("items")
        val webrtc = org.json.JSONArray()
        val uniqueClients = linkedSetOf<String>()
        var packetsLost = 0L
        var discarded = 0L
        for (index in 0 until sessions.length()) {
            val item = sessions.getJSONObject(index)
            // Only sessions in the read state are counted or listed.
            if (item.optString("state") != "read") continue
            // Dropping the text after the last colon removes the port, and removeSurrounding
            // strips IPv6 brackets, so [host]:port yields host.
            val host = item.optString("remoteAddr").substringBeforeLast(':')
                .removeSurrounding("[", "]")
            // The linked set counts each host once for webrtcDevices, while the webrtc array still
            // gets one entry per session.
            uniqueClients += host
            packetsLost += item.optLong("rtpPacketsLost")
            discarded += item.optLong("outboundFramesDiscarded")
            webrtc.put(
                JSONObject()
                    .put("ip", host)
                    .put("ice", item.optString("remoteCandidate").substringBefore('/'))
                    .put("mb", item.optLong("bytesSent") / 1_048_576)
                    .put("lost", item.optLong("rtpPacketsLost"))
                    .put(
                        "kind",
                        // Sessions opened by the dashboard preview carry src=dashboard in their query.
                        if (item.optString("query").contains("src=dashboard")) "preview" else "display",
                    ),
            )
        }
        // framesDiscarded adds every HLS muxer's discarded frames to the WebRTC session totals.
        val muxers = server.api("hlsmuxers/list").getJSONArray("items")
        for (index in 0 until muxers.length()) {
            discarded += muxers.getJSONObject(index).optLong("outboundFramesDiscarded")
        }
        return JSONObject()
            .put("ready", path.optBoolean("ready"))
            .put("tracks", path.optJSONArray("tracks") ?: org.json.JSONArray())
            .put(
                "uptimeSec",
                path.optString("readyTime")
                    .takeIf { it.isNotEmpty() && !path.isNull("readyTime") }
                    ?.let { Instant.parse(it) }
                    ?.let { Duration.between(it, Instant.now()).seconds.coerceAtLeast(0) }
                    ?: JSONObject.NULL,
            )
            .put("deviceCount", JSONObject.NULL)
            .put("hlsDevices", JSONObject.NULL)
            .put("webrtcDevices", uniqueClients.size)
            .put("srtDevices", JSONObject.NULL)
            .put("framesInError", path.opt("inboundFramesInError") ?: JSONObject.NULL)
            .put("framesDiscarded", discarded)
            .put("pktLost", packetsLost)
            .put("webrtc", webrtc)
            .put(
                "note",
                "MediaMTX does not expose unique HLS reader identities; exact HLS and total client counts are unavailable. SRT is disabled.",
            )
    }

    /**
     * Posts DelayedStatusTask with a 15000 ms delay and code 1 on the main thread; the restart
     * action posts the same task with no delay.
     */
    fun fail(message: String) {
        DiagnosticLog.INSTANCE.info(message)
        mainHandler.post(DelayedStatusTask(this, message, 15_000L, 1))
    }

    /**
     * With no controller id it sends a full registration body; with one it sends only the current
     * state as a heartbeat.
     */
    fun registerWithController() {
        try {
            val existing = controllerDeviceId
            val body = if (existing == null) {
                val prefs = getSharedPreferences("encoder", MODE_PRIVATE)
                val deviceId = prefs.getString("id", null) ?: ("enc-android-" + UUID.randomUUID()).also { created ->
                    check(prefs.edit().putString("id", created).commit()) { "Encoder identity could not be saved" }
                }
                settings.toJson()
                    .put("id", deviceId)
                    .put("name", settings.name)
                    .put("version", "1.1.46")
                    .put(
                        "meta",
                        JSONObject()
                            .put("hardware_platform", "android")
                            .put("api_port", 8080)
                            .put("stream", settings.toJson()),
                    )
            } else {
                JSONObject().put("state", status)
            }.put("settings", EncoderSettings.buildDefaultConfig(this).getJSONObject("settings"))
            val path = if (existing == null) "/api/devices/register"
            else "/api/devices/$existing/heartbeat"
            // The controller URL is read from stored settings on each call, not from the in-memory
            // settings.
            val controllerUrl = EncoderUtils.loadSettings(this).controller
            // Trailing slashes are trimmed so the URL and the path are joined by exactly one
            // slash.
            val connection = (URL(controllerUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                // Three-second connect and read timeouts keep an unreachable controller from
                // holding the calling thread for long.
                connectTimeout = 3000
                readTimeout = 3000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // The connection is always disconnected. A non-2xx reply makes inputStream throw
            // IOException, which reaches the outer catch.
            val response = try {
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(text)
            } finally {
                connection.disconnect()
            }
            // Registration must report success and return an id. A heartbeat reply with
            // shouldReregister clears the id so the next call registers again; a reply without ok
            // raises an error.
            if (existing == null) {
                check(response.optBoolean("success")) { "Controller registration refused: $response" }
                controllerDeviceId = response.getString("id")
            } else if (response.optBoolean("shouldReregister")) {
                controllerDeviceId = null
            } else if (!response.optBoolean("ok")) {
                error("Controller heartbeat refused: $response")
            }
        } catch (exc: Exception) {
            DiagnosticLog.INSTANCE.info("Controller communication failed: $exc")
        }
    }
}
