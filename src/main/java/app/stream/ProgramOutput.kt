/*
 * Builds the program picture on an off-screen virtual display: a Presentation shows a black
 * FrameLayout holding a TextureView for the input video plus WebView overlay layers, and
 * everything is rendered into the Surface given to attachSurface. attachSurface must run on the
 * main thread. It creates the display and views, applies the current layout, then posts three
 * CaptureTask instances to the main handler. applyLayout reads the live layout document and, on a
 * new revision, resizes the video view, syncs the audio mixer's overlay inputs and creates,
 * updates or removes layers; otherwise it only reloads layers whose refresh interval has elapsed.
 * release cancels the tasks and tears everything down.
 */
package app.stream

import android.animation.ValueAnimator
import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import app.input.HdHomeRunPlayer
import app.encoder.stats.AppExecutors
import app.uvc.CaptureMode
import app.uvc.UsbAccessTask
import app.uvc.UvcCameraSession
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import us.talravio.encoder.EncoderService

/**
 * State for one program output session; members are exposed as JVM fields, and the tasks and the
 * surface listener are handed this instance.
 */
class ProgramOutput(
    @JvmField
    val ctx: EncoderService,
    @JvmField
    val settings: EncoderSettings,
    @JvmField
    val audioMixer: AudioMixer
) {
    @JvmField
    var presentation: android.app.Presentation? = null
    @JvmField
    var virtualDisplay: android.hardware.display.VirtualDisplay? = null
    @JvmField
    var rootLayout: FrameLayout? = null
    @JvmField
    var videoView: TextureView? = null
    @JvmField
    var overlayManager: OverlayController? = null
    @JvmField
    var player: UvcCameraSession? = null
    @JvmField
    var mediaPlayer: MediaPlayer? = null
    @JvmField
    var videoSource: HdHomeRunPlayer? = null
    @JvmField
    var surfaceTexture: SurfaceTexture? = null
    /**
     * Main-looper handler on which all three CaptureTask instances are posted and from which
     * release removes them.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    @Volatile var frameData: ByteArray? = null
    @JvmField
    @Volatile var frameTimestamp = 0L
    /**
     * Single-thread executor, shut down in release.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    @Volatile var pendingFrame: ByteArray? = null
    /**
     * Task with code 1, posted once with no delay at the end of attachSurface.
     */
    val renderTask = CaptureTask(this, 1)
    @JvmField
    @Volatile var statusText = ""
    @JvmField
    @Volatile var captureMode: CaptureMode? = null
    @JvmField
    @Volatile var lastRefresh = 0L
    /**
     * Set first in release, before anything is torn down.
     */
    @JvmField
    @Volatile var stopped = false
    @JvmField
    var lastSeen = 0L
    /**
     * Long.MIN_VALUE sentinel, so the first applyLayout treats any document revision, including a
     * missing one read as 0, as new.
     */
    var revision = Long.MIN_VALUE
    /**
     * Stays null until the first layout, which is why the first layout never animates.
     */
    var lastFullFrame: Boolean? = null
    /**
     * Running video-resize animation; cancelled on each new revision and in release.
     */
    var animator: ValueAnimator? = null
    @JvmField
    @Volatile var volumeLevel: Double? = null

    /**
     * Throws IllegalStateException when called off the main looper; every view created here
     * belongs to the main thread.
     */
    fun attachSurface(surface: Surface, sink: (String) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val video = settings.usesVideoInput()
        // singleOrNull yields null for zero or for two or more devices, and both cases end in the
        // error; with video input, device stays null.
        val device = if (video) null else AppExecutors.captureDevices(ctx).singleOrNull()
            ?: error("Connect exactly one USB HDMI capture device or select Video File / Video URL in Advanced Settings")
        // createVirtualDisplay can return null, and checkNotNull turns that into an exception. The
        // display uses the settings size, a density of 160 and the presentation and
        // own-content-only flags.
        virtualDisplay = checkNotNull(
            (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).createVirtualDisplay(
                "Program Output",
                settings.width,
                settings.height,
                160,
                surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            )
        )
        presentation = Presentation(ctx, virtualDisplay!!.display)
        rootLayout = FrameLayout(presentation!!.context).apply { setBackgroundColor(Color.BLACK) }
        videoView = TextureView(presentation!!.context)
        // -1 is MATCH_PARENT, so before the first applyLayout the layout params hold no positive
        // size.
        rootLayout!!.addView(videoView, FrameLayout.LayoutParams(-1, -1))
        overlayManager = OverlayController(
            presentation!!.context,
            rootLayout!!,
            settings.width,
            settings.height,
            audioMixer
        )
        // The listener gets the sink and the capture device, which is null when a video input is
        // selected.
        videoView!!.surfaceTextureListener = PlaybackSurfaceListener(this, sink, device)
        presentation!!.setContentView(rootLayout!!)
        presentation!!.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        presentation!!.show()
        // Lays out the video and overlays once before any task runs.
        applyLayout()
        handler.post(renderTask)
        // delayedTask starts 2000 ms after attach, while syncTask and renderTask are queued with
        // no delay.
        handler.postDelayed(delayedTask, 2000L)
        handler.post(syncTask)
    }

    /**
     * Like renderTask, it is initialised during construction, so it exists before attachSurface
     * posts it.
     */
    val syncTask = CaptureTask(this, 0)

    val delayedTask = CaptureTask(this, 2)
    @JvmField
    var pendingDelay = 0L
    @JvmField
    var frameCount = 0

    /**
     * Marks the session stopped and cancels the animator and all three callbacks first, so no
     * queued task runs while the fields below are being nulled.
     */
    fun release() {
        stopped = true
        animator?.cancel()
        handler.removeCallbacks(renderTask)
        handler.removeCallbacks(delayedTask)
        handler.removeCallbacks(syncTask)
        overlayManager?.let { overlays ->
            synchronized(overlays.audioMixer) {
                overlays.audioMixer.overlays.clear()
            }
            // Each WebView is destroyed only after its container has been removed from the frame.
            overlays.layerMap.values.forEach { layer ->
                overlays.frame.removeView(layer.container)
                layer.view.destroy()
            }
            overlays.layerMap.clear()
        }
        overlayManager = null
        videoView = null
        frameData = null
        // shutdown stops new submissions but does not interrupt work already queued.
        executor.shutdown()
        pendingFrame = null
        mediaPlayer?.release()
        mediaPlayer = null
        // The capture session takes over the SurfaceTexture as ownedTexture, is marked stopped and
        // not previewing, and a UsbAccessTask with code 0 is posted to the main handler.
        player?.let { capture ->
            surfaceTexture?.let { texture -> capture.ownedTexture = texture }
            capture.stopped = true
            capture.previewing = false
            AppExecutors.mainHandler().post(UsbAccessTask(capture, 0))
        }
        surfaceTexture = null
        presentation?.dismiss()
        presentation = null
        virtualDisplay?.release()
        virtualDisplay = null
        rootLayout = null
    }

    /**
     * The video rectangle is scaled from document to output pixels. Example: document 1920x1080,
     * settings 960x540, so scale 0.5; input x=960, y=540, w=960, h=540 becomes 480x270 at margins
     * 480,270.
     */
    fun applyLayout() {
        val data = OverlayManager.INSTANCE.getLiveDocument(ctx)
        if (revision != data.optLong("revision")) {
            // In full-frame mode, or when there is no input rectangle, the video fills the whole
            // document canvas.
            val input = data.takeIf { !it.optBoolean("fullFrame") && it.has("input") }
                ?.getJSONObject("input")
                ?: JSONObject().put("x", 0).put("y", 0).put("width", data.getInt("width")).put("height", data.getInt("height"))
            val scaleX = settings.width.toDouble() / data.getInt("width")
            val scaleY = settings.height.toDouble() / data.getInt("height")
            // coerceAtLeast(1) keeps zero-size or tiny rectangles from producing a zero or
            // negative size.
            val params = FrameLayout.LayoutParams(
                (input.getDouble("width") * scaleX).toInt().coerceAtLeast(1),
                (input.getDouble("height") * scaleY).toInt().coerceAtLeast(1)
            )
            params.leftMargin = (input.getDouble("x") * scaleX).toInt()
            params.topMargin = (input.getDouble("y") * scaleY).toInt()
            val fullFrame = data.optBoolean("fullFrame")
            videoView?.let { view ->
                animator?.cancel()
                animator = null
                val start = view.layoutParams as FrameLayout.LayoutParams
                // Animate only when switching between full-frame and windowed video
                if (lastFullFrame == null || lastFullFrame == fullFrame || start.width <= 0 || start.height <= 0) {
                    view.layoutParams = params
                } else {
                    // A linear blend over 240 ms; at alpha 0.5, a start width of 960 and a target
                    // of 480 give 720.
                    animator = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = 240
                        addUpdateListener { event ->
                            val alpha = event.animatedValue as Float
                            fun value(first: Int, second: Int) = (first + (second - first) * alpha).roundToInt()
                            view.layoutParams = FrameLayout.LayoutParams(
                                value(start.width, params.width),
                                value(start.height, params.height)
                            ).apply {
                                leftMargin = value(start.leftMargin, params.leftMargin)
                                topMargin = value(start.topMargin, params.topMargin)
                            }
                        }
                        this.start()
                    }
                }
            }
            // Recorded only after the view is updated, so the next revision compares against this
            // state.
            lastFullFrame = fullFrame
            revision = data.optLong("revision")
        }
        // lastTimestamp tracks the revision already applied to the overlay layers, separately from
        // revision above.
        overlayManager?.apply {
            if (lastTimestamp == data.optLong("revision")) {
                // Same layout revision: only reload layers whose refresh interval has elapsed
                SystemClock.elapsedRealtime().let { now ->
                    layerMap.values.filter {
                        // With refreshSeconds 30, a url or widget layer reloads once 30000 ms have
                        // passed since its refreshedAt.
                        it.json.getString("type") in listOf("url", "widget") && it.json.optInt("refreshSeconds") > 0 &&
                            now - it.refreshedAt >= it.json.getInt("refreshSeconds") * 1_000L
                    }.forEach { layer ->
                        layer.refreshedAt = now
                        layer.view.reload()
                    }
                }
                // Leaves applyLayout; nothing below runs for an unchanged revision.
                return
            }
            lastTimestamp = data.optLong("revision")
            synchronized(audioMixer) {
                if (data.optBoolean("fullFrame")) {
                    // Full-frame mode drops every overlay audio input.
                    audioMixer.overlays.clear()
                } else {
                    val videos = data.getJSONArray("layers")
                    val present = mutableSetOf<String>()
                    for (i in 0 until videos.length()) {
                        val item = videos.getJSONObject(i)
                        // Only enabled video layers that have audioEnabled set (it defaults to
                        // false) keep an audio input.
                        if (item.optString("type") != "video" || !item.optBoolean("enabled", true) || !item.optBoolean("audioEnabled", false)) continue
                        val id = item.getString("id")
                        present += id
                        // Changing either the source or the refresh counter changes the key, so a
                        // new Input replaces the old one; an unchanged key reuses it and only the
                        // volume is updated.
                        val key = item.getString("source") + ":" + item.optLong("refresh")
                        val overlay = audioMixer.overlays[id].takeIf { entry -> entry?.source == key } ?: Input(key).also { audioMixer.overlays[id] = it }
                        // Volume is a percentage turned into a fraction: missing gives 1.0, and 50
                        // gives 0.5.
                        overlay.volume = item.optDouble("volume", 100.0).div(100)
                    }
                    // Removes the inputs of layers that are gone or no longer qualify.
                    audioMixer.overlays.keys.retainAll(present)
                }
            }

            val input = data.getJSONArray("layers")
            val desired = JSONArray()
            // Adds a pseudo-layer ":program-background" that covers the whole canvas. It is added
            // first, and only when kind is not none and the output is not full frame.
            data.optJSONObject("programBackground")?.takeIf {
                it.optString("kind", "none") != "none" && !data.optBoolean("fullFrame")
            }?.let { background ->
                desired.put(JSONObject().put("id", ":program-background").put("type", "programBackground").put("settings", background).put("x", 0).put("y", 0).put("width", data.getInt("width")).put("height", data.getInt("height")).put("opacity", 1).put("enabled", true))
            }
            for (i in 0 until input.length()) desired.put(input.getJSONObject(i))
            val ids = (0 until desired.length()).map { desired.getJSONObject(it).getString("id") }.toSet()
            // Destroys layers whose id is no longer in the document.
            layerMap.keys.filter { it !in ids }.forEach { id -> layerMap.remove(id)?.let { frame.removeView(it.container); it.view.destroy() } }
            // Uses the controller's own width and height, which attachSurface set to the settings
            // size.
            val scaleX = width.toDouble() / data.getInt("width")
            val scaleY = height.toDouble() / data.getInt("height")
            this.scaleX = scaleX
            this.scaleY = scaleY
            for (index in 0 until desired.length()) {
                val config = desired.getJSONObject(index)
                val id = config.getString("id")
                // A layer whose type changed is destroyed and then recreated by getOrPut below.
                layerMap[id]?.takeIf { it.json.getString("type") != config.getString("type") }?.let {
                    layerMap.remove(id)?.let { old ->
                        frame.removeView(old.container)
                        old.view.destroy()
                    }
                }
                val layer = layerMap.getOrPut(id) {
                    val target = WebView(context)
                    val container = MaskLayout(context).apply { addView(target, FrameLayout.LayoutParams(-1, -1)) }
                    Layer(target, container, config).also { created ->
                        if (config.getString("type") == "video") target.addJavascriptInterface(AudioBridge(this, id), "TalraVioAudio")
                        target.setBackgroundColor(Color.TRANSPARENT)
                        target.isFocusable = false
                        target.settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = false
                            allowContentAccess = false
                            mediaPlaybackRequiresUserGesture = false
                            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        }
                        target.webViewClient = OverlayWebClient(created, this, id)
                        target.webChromeClient = OverlayChromeClient(id)
                        // The background goes in at index 0 of frame, beneath children added
                        // earlier; other layers are appended.
                        if (config.getString("type") == "programBackground") frame.addView(container, 0) else frame.addView(container)
                    }
                }
                val full = data.optBoolean("fullFrame")
                // Tells whether the config text or full-frame state changed; this decides the
                // apply calls at the end of the loop.
                val update = layer.json.toString() != config.toString() || full != layer.outputHidden
                layer.outputHidden = full
                layer.json = config
                // Extra room around the layer so shadow and glow are not clipped
                val shadowBlur = config.optDouble("shadowBlur", 0.0)
                // Example: shadowX 4, shadowY -6, shadowBlur 2 and glowBlur 3 give max(6+6, 9) =
                // 12; at scale 0.5 the padding is ceil(6) = 6 px.
                val reach = max(
                    max(abs(config.optDouble("shadowX", 0.0)), abs(config.optDouble("shadowY", 0.0))) + shadowBlur * 3,
                    config.optDouble("glowBlur", 0.0) * 3
                )
                layer.padding = ceil(max(scaleX, scaleY) * reach).toInt()
                val view = layer.container
                // Chroma keying never applies to widget layers.
                val masking = config.getString("type") != "widget" && config.optBoolean("chromaEnabled")
                val color = Color.parseColor(config.optString("chromaColor", "#00ff00"))
                val tolerance = config.optDouble("chromaTolerance", 10.0)
                // Masks are rebuilt only when the key settings change; invalidate redraws with the
                // new paints.
                if (view.masking != masking || view.overlayColor != color || view.threshold != tolerance) {
                    view.masking = masking
                    view.overlayColor = color
                    view.threshold = tolerance
                    view.layers.clear()
                    if (masking) {
                        // One mask per colour channel bound that lies inside 0..255
                        val limit = 255 * tolerance / 100
                        for ((channel, target) in listOf(Color.red(color), Color.green(color), Color.blue(color)).withIndex()) {
                            ceil(target - limit).toInt().takeIf { it > 0 }?.let { minimum -> view.layers += MaskLayout.createMatrixPaint(channel, -255f, minimum * 255f) }
                            floor(target + limit).toInt().takeIf { it < 255 }?.let { maximum -> view.layers += MaskLayout.createMatrixPaint(channel, 255f, maximum * -255f) }
                        }
                    }
                    view.invalidate()
                }
                // The container grows by the padding on each side and shifts by it, so the content
                // keeps its scaled position.
                layer.container.layoutParams = FrameLayout.LayoutParams(
                    (config.getDouble("width") * scaleX).toInt().coerceAtLeast(1) + layer.padding * 2,
                    (config.getDouble("height") * scaleY).toInt().coerceAtLeast(1) + layer.padding * 2
                ).apply {
                    leftMargin = (config.getDouble("x") * scaleX).toInt() - layer.padding
                    topMargin = (config.getDouble("y") * scaleY).toInt() - layer.padding
                }
                layer.container.alpha = config.getDouble("opacity").toFloat()
                layer.container.rotation = config.optDouble("rotation", 0.0).toFloat()
                // Layers are hidden when disabled and in full-frame mode.
                layer.container.visibility = if (config.getBoolean("enabled") && !data.optBoolean("fullFrame")) View.VISIBLE else View.GONE
                // Bringing each layer to the front in document order leaves the last one on top,
                // while the background stays at the back.
                if (config.getString("type") != "programBackground") layer.container.bringToFront()
                // Only url layers load their own source; every other type loads the local overlay
                // page.
                val target = if (config.getString("type") == "url") config.getString("source") else {
                    "http://127.0.0.1:8080/overlay-layer.html"
                }
                val refresh = config.optLong("refresh")
                val mounted = SystemClock.elapsedRealtime()
                val refreshDue = config.optInt("refreshSeconds").let {
                    config.getString("type") in listOf("url", "widget") && it > 0 && (mounted - layer.refreshedAt) >= it * 1_000L
                }
                // Reloads when the URL, the refresh counter or a due refreshSeconds interval
                // requires it. ready is cleared, so the update branch skips this layer until ready
                // is set again.
                if (target != layer.loaded || refresh != layer.refresh || refreshDue) {
                    layer.loaded = target
                    layer.refresh = refresh
                    layer.refreshedAt = mounted
                    layer.ready = false
                    layer.view.loadUrl(target)
                } else if (update) {
                    if (layer.ready && config.getString("type") != "url") applyLayer(layer)
                    else if (layer.ready) applyStyle(layer)
                }
            }
        }
    }

}
