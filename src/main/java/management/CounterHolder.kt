/*
 * Implements four Kotlin function types over a ManagementService to answer management HTTP
 * requests; the overload is chosen by argument count and, inside an overload, by kind. The
 * one-argument form either stores a multipart overlay upload (kind 2) or streams a stored overlay
 * asset with byte-range support. The two-argument form copies a raw MP4 upload into the files
 * directory and then restarts or starts capture when the video source is selected. The no-argument
 * form builds a device status document (kind 0) or returns the default config. The three-argument
 * form answers tune requests locally or forwards controller API calls to the URL held by
 * service.discovery.
 */
package management

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.system.Os
import app.encoder.stats.AppExecutors
import app.stream.EncoderSettings
import app.stream.EncoderUtils
import app.stream.OverlayEntitlement
import app.stream.OverlayManager
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import us.talravio.encoder.EncoderService
import us.talravio.encoder.ManagementService
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Behaviour depends on kind. With one argument, kind 2 stores an uploaded overlay asset and any
 * other kind serves a stored asset. With none, kind 0 builds the full status document and any other
 * kind returns the default config.
 */
class CounterHolder(
    val service: ManagementService, val kind: Int
) : () -> Any?, (Any?) -> Any?, (Any?, Serializable) -> Any?, (Comparable<*>, Any?, Any?) -> Any? {
    /**
     * Casts the argument to a NanoHTTPD session without checking, so any other type throws
     * ClassCastException. Kind 2 stores an upload; every other kind streams the asset named by the
     * request URI and returns null when OverlayManager resolves no file.
     */
    override fun invoke(argument: Any?): Any? {
        when  (kind) {
            2 -> {
                val session = argument as NanoHTTPD.IHTTPSession
                return createFile(context = service, request = session)
            }
            else -> {
                val session = argument as NanoHTTPD.IHTTPSession
                val file = OverlayManager.resolveAssetFile(service, session.uri) ?: return null
                val length = file.length()
                // end starts at the last byte index; for an empty file it is -1, so a request
                // without a range gets a zero-length body (-1 - 0 + 1).
                var end = length - 1L
                val range = session.headers["range"]
                val start: Long
                if (range != null) {
                    // Supports "bytes=start-end", "bytes=start-" and suffix ranges "bytes=-count"
                    val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range)
                    // A header that fails the pattern, such as several ranges joined by commas or
                    // a unit other than bytes, is answered with 416. So is "bytes=-", where both
                    // numbers are empty. The 416 reply carries a Content-Range giving the full
                    // length.
                    if (match == null || match.groupValues[1].isEmpty() && match.groupValues[2].isEmpty()) {
                        return NanoHTTPD.newFixedLengthResponse(
                            NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain",
                            "Invalid media range"
                        ).apply { addHeader("Content-Range", "bytes */$length") }
                    }
                    if (match.groupValues[1].isEmpty()) {
                        // Suffix form, meaning the last N bytes: with length 1000, "bytes=-200"
                        // gives start 800 and end 999. A suffix longer than the file is clamped to
                        // start 0. A number too large for Long becomes 0, which makes start equal
                        // length, and the check below rejects that.
                        start = (length - (match.groupValues[2].toLongOrNull() ?: 0L)).coerceAtLeast(0L)
                    } else {
                        // A start too large for Long falls back to length, and such an end falls
                        // back to -1, so both overflow cases reach the 416 check instead of
                        // throwing.
                        start = match.groupValues[1].toLongOrNull() ?: length
                        if (match.groupValues[2].isNotEmpty()) {
                            // The end is clamped to the last byte: with length 1000,
                            // "bytes=100-5000" serves bytes 100 through 999.
                            end = minOf(end, match.groupValues[2].toLongOrNull() ?: -1L)
                        }
                    }
                    // Catches a start at or past the end of the file, and an end below the start
                    // such as "bytes=500-400".
                    if (start > end || start >= length) {
                        return NanoHTTPD.newFixedLengthResponse(
                            NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain",
                            "Media range outside file"
                        ).apply { addHeader("Content-Range", "bytes */$length") }
                    }
                } else {
                    start = 0L
                }
                // The stream is handed to the response, which reads and closes it. It is closed
                // here only when seeking fails, so a failed seek does not leave the descriptor
                // open.
                val stream = FileInputStream(file)
                try {
                    stream.channel.position(start)
                } catch (error: Exception) {
                    stream.close()
                    throw error
                }
                // Any accepted range yields 206, even one that covers the whole file.
                val status = if (range == null) {
                    NanoHTTPD.Response.Status.OK
                } else {
                    NanoHTTPD.Response.Status.PARTIAL_CONTENT
                }
                // The declared length end - start + 1 limits how much of the stream is sent, so a
                // range stops at end even though the stream could read on to EOF.
                val response = NanoHTTPD.newFixedLengthResponse(
                    status,
                    OverlayManager.MIME_TYPES[file.extension],
                    stream,
                    end - start + 1L
                )
                response.addHeader("Accept-Ranges", "bytes")
                // createFile gives each upload a fresh UUID name, so this class never writes new
                // content under a name it has already served, which fits the year-long immutable
                // caching.
                response.addHeader("Cache-Control", "public, max-age=31536000, immutable")
                response.addHeader("X-Content-Type-Options", "nosniff")
                if (range != null) {
                    // Content-Range uses inclusive indices, for example "bytes 800-999/1000".
                    response.addHeader("Content-Range", "bytes $start-$end/$length")
                }
                return response
            }
        }
    }

    /**
     * Validates one multipart upload and stores it in the overlay asset directory, then returns
     * its public source path. Checks run in this order: extension, size, content signature,
     * library quota, free space. Each failure throws IllegalArgumentException with a user-facing
     * message, and nothing is written until all checks pass.
     */
    private fun createFile(context: Context, request: NanoHTTPD.IHTTPSession): JSONObject {
        val files = HashMap<String, String>()
        // parseBody writes the uploaded part to a temporary file and maps the form field name to
        // that file's path. The client's file name arrives in parameters under the same field.
        request.parseBody(files)
        val uploadPath = files["file"]
            ?: throw IllegalArgumentException("Choose a file to upload")
        val file = File(uploadPath)
        val name = request.parameters["file"]?.firstOrNull().orEmpty()
        // The extension is the text after the last dot, or the whole name when there is no dot. It
        // is lowercased with the root locale so that device locale rules cannot change it;
        // "Photo.PNG" gives "png".
        val extension = name.substringAfterLast('.', name)
            .lowercase(Locale.ROOT)
        if (!OverlayManager.MIME_TYPES.containsKey(extension)) {
            throw IllegalArgumentException(
                "Use PNG, JPEG, GIF, WebP, MP4 or WebM up to 64 MB"
            )
        }
        // 67,108,864 bytes is 64 MiB; an empty file is refused as well.
        if (file.length() !in 1L..67_108_864L) {
            throw IllegalArgumentException(
                "Use PNG, JPEG, GIF, WebP, MP4 or WebM up to 64 MB"
            )
        }

        // Checks the leading bytes against the format expected for the extension
        val header = ByteArray(16)
        // A single read may fill fewer than 16 bytes when the file is short. The unread tail stays
        // zero, and the comparisons below then test those positions against zeros.
        file.inputStream().use { it.read(header) }
        // Each branch compares fixed offsets of the header with the pattern for its extension: the
        // webp branch reads bytes 0-3 and 8-11, and the mp4 branch reads bytes 4-7. Any extension
        // without a branch here is refused, even if it passed the MIME check.
        val signatureMatches = when (extension) {
            "png" -> header.copyOfRange(0, 8).contentEquals(
                byteArrayOf(
                    0x89.toByte(), 0x50,
                    0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
                )
            )

            "jpeg", "jpg" -> header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte()
            "gif" -> String(header, 0, 3, Charsets.US_ASCII) == "GIF"
            "webp" -> String(header, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(header, 8, 4, Charsets.US_ASCII) == "WEBP"
            "webm" -> header.copyOfRange(0, 4).contentEquals(
                byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())
            )
            "mp4" -> String(header, 4, 4, Charsets.US_ASCII) == "ftyp"
            else -> false
        }
        if (!signatureMatches) {
            throw IllegalArgumentException(
                "The file content does not match its supported extension"
            )
        }

        val directory = OverlayManager.getAssetDirectory(context)
        // The quota counts every entry in the directory, including leftover .incoming- files.
        // listFiles returns null on an I/O error, and that case is treated as an empty library.
        val usedBytes = (directory.listFiles() ?: emptyArray())
            .sumOf { it.length() }
        val availableBytes = directory.usableSpace
        // Two limits apply. After the upload the library may hold at most 268,435,456 bytes (256
        // MiB), and the volume must keep more than 64 MiB (1 shl 26) free beyond the file.
        // Example: with 200 MiB already stored, a 60 MiB upload is refused by the first rule.
        if (
            usedBytes + file.length() > 268_435_456L ||
            availableBytes <= file.length() + (1L shl 26)
        ) {
            throw IllegalArgumentException(
                "Not enough overlay storage (256 MB library limit)"
            )
        }
        // The stored name is a random UUID plus the checked extension, so the client's name never
        // reaches the file system and two uploads cannot collide.
        val target = File(directory, "${UUID.randomUUID()}.$extension")
        // The copy goes into a dot-prefixed partial file and is then renamed, so the target name
        // appears only once the full copy is on disk.
        val partial = File(directory, ".incoming-${UUID.randomUUID()}")
        try {
            file.inputStream().use { input ->
                partial.outputStream().use { output -> input.copyTo(output) }
            }
            // A short copy or a failed rename is turned into an exception so that the cleanup
            // below runs.
            if (
                partial.length() != file.length() ||
                !partial.renameTo(target)
            ) {
                throw IllegalStateException("Uploaded file could not be finalized")
            }
            // The display name, cut to 80 characters, is stored under a key built from the stored
            // file name. commit is synchronous, and a false result aborts the upload and removes
            // the file that was already renamed into place.
            if (
                !context.getSharedPreferences("overlay-editor", Context.MODE_PRIVATE)
                    .edit()
                    .putString(
                        "asset:${target.name}",
                        name.take(80)
                    )
                    .commit()
            ) {
                throw IllegalStateException("File name could not be saved")
            }
        } catch (error: Exception) {
            // Cleanup removes whichever of the partial and target files exist, then rethrows the
            // original error. If a delete fails, the IllegalStateException thrown in its place
            // hides the original error.
            if (partial.exists() && !partial.delete()) {
                throw IllegalStateException("Check failed.")
            }
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("Check failed.")
            }
            throw error
        }
        // size is read from the stored file after the rename.
        return JSONObject()
            .put("success", true)
            .put("source", "/overlay-assets/${target.name}")
            .put("name", name.take(80))
            .put("size", target.length())
    }


    /**
     * Stores a raw MP4 upload of the stated byte count as input-video.mp4 in the files directory.
     * The stream and size are cast without checking, so the size must arrive as a Long. All file
     * work runs under the OverlayEntitlement.MP4_AVAILABLE monitor, so concurrent calls run one at
     * a time through the temp-file write and the final rename.
     */
    override fun invoke(input: Any?, serializable: Serializable): Any? {
        val stream = input as InputStream
        val size = serializable as Long
        synchronized(OverlayEntitlement.MP4_AVAILABLE) {
            if (size !in 1L..67_108_864L) {
                throw IllegalArgumentException("Choose an MP4 file up to 64 MB")
            }
            val destination = File(service.filesDir, "input-video.mp4")
            // The volume must keep more than 64 MiB free beyond the video.
            if (
                destination.parentFile!!.usableSpace <=
                size + (1L shl 26)
            ) {
                throw IllegalArgumentException("Not enough space to upload a video")
            }
            // The temporary file is created in filesDir, the destination's own directory, so the
            // rename below stays on one file system.
            val temporary = File.createTempFile("input-video-", ".mp4", service.filesDir)
            try {
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var remaining = size
                    // Reads exactly size bytes and leaves any further bytes in the stream unread.
                    // Each read is capped at 64 KiB or the remaining count, whichever is smaller.
                    // Example: size 100,000 needs at least two reads, 65,536 bytes and then
                    // 34,464.
                    while (remaining > 0) {
                        val read = stream.read(
                            buffer,
                            0,
                            minOf(
                                buffer.size.toLong(),
                                remaining
                            ).toInt()
                        )
                        // A stream that ends before size bytes fails the upload, and the finally
                        // block removes the partial temp file.
                        if (read < 0) throw EOFException("Video upload ended early")
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                }
                // The upload is only accepted when it contains an H.264 video track
                val extractor = MediaExtractor()
                // Only an IOException counts as an unreadable file; other exceptions from
                // MediaExtractor propagate. release runs in every case.
                val isUsableMp4 = try {
                    extractor.setDataSource(temporary.absolutePath)
                    (0 until extractor.trackCount).any { index ->
                        extractor.getTrackFormat(index).getString("mime") == "video/avc"
                    }
                } catch (ignored: IOException) {
                    false
                } finally {
                    extractor.release()
                }
                if (!isUsableMp4) {
                    throw IllegalArgumentException("Choose a readable MP4 with H.264 video")
                }
                // Os.rename replaces any existing input-video.mp4 in one step, so readers see
                // either the old complete file or the new one.
                Os.rename(
                    temporary.absolutePath,
                    destination.absolutePath
                )
            } finally {
                // After a successful rename the temp path no longer exists and this delete does
                // nothing; after a failure it removes the temp file.
                temporary.delete()
            }
        }
        // Runs after the lock is released, and only when the video source is selected. A running
        // encoder gets the RESTART action; otherwise capture is started through
        // OverlayEntitlement.ACCEPT_ALL.
        if (EncoderUtils.loadSettings(service).source == "video") {
            if (EncoderService.running) {
                service.startService(
                    Intent(service, EncoderService::class.java)
                        .setAction("us.talravio.encoder.RESTART")
                )
            } else {
                OverlayEntitlement.ACCEPT_ALL.ensureCaptureStarted(service)
            }
        }
        return JSONObject().put("success", true)
    }

    /**
     * Kind 0 builds the status document; any other kind returns buildDefaultConfig directly, with
     * no success flag.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val addresses = EncoderUtils.getLocalIpv4Addresses()
            val settings = EncoderUtils.loadSettings(service)
            // Parsing the text of the last sample gives a separate object, so the lookups below
            // never touch the one held by captureController.
            val telemetry = JSONObject(service.captureController.lastSample.toString())
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing. The intent may be null, and then charging is
            // false and level is -1.
            val batteryIntent = service.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val plugged = (
                    batteryIntent?.getIntExtra(
                        BatteryManager.EXTRA_PLUGGED,
                        0
                    ) ?: 0
                    ) != 0
            val connectivityManager = service.getSystemService(
                ConnectivityManager::class.java
            )!!
            val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
            val interfaceName = linkProperties?.interfaceName

            // The document starts as a parsed copy of EncoderService.settingsJson's text, so the
            // puts below leave the shared settings untouched. Keys are layered in order: settings
            // first, then default config keys overwrite them, then the fixed fields below
            // overwrite both.
            val result = JSONObject(
                EncoderService.settingsJson.toString()
            )
            val savedAddress = result.optString("media_bind_ip").takeIf(addresses::contains)
            val ipAddress = savedAddress ?: connectivityManager
                .getLinkProperties(connectivityManager.activeNetwork)?.linkAddresses
                ?.mapNotNull { it.address.hostAddress }
                ?.firstOrNull(addresses::contains) ?: addresses.firstOrNull()?.toString().orEmpty()
            val config = EncoderSettings.buildDefaultConfig(service)
            config.keys().forEach { key ->
                result.put(key, config.get(key))
            }
            // capture_permissions is true whenever a video input is configured. Otherwise it needs
            // CAMERA, plus RECORD_AUDIO only when capture audio is used. stream_url_http is empty
            // when no IP was found, instead of a URL with an empty host.
            result
                .put("success", true)
                .put("device_type", "encoder")
                .put("platform", "android")
                .put("ir_remote", service.deviceSession.getStatus())
                .put("product_name", settings.name)
                .put(
                    "encoder_id",
                    service.getSharedPreferences("encoder", Context.MODE_PRIVATE)
                        .run {
                            // The identifier is created once and persisted. A commit failure
                            // throws, so the status never reports an id that was not saved.
                            getString("id", null) ?: "enc-android-${UUID.randomUUID()}".also {
                                if (!edit().putString("id", it).commit()) {
                                    throw IllegalStateException(
                                        "Encoder identity could not be saved"
                                    )
                                }
                            }
                        }
                )
                .put("version", "1.1.46")
                .put("version_code", 58)
                .put("state", EncoderService.status)
                .put("error", EncoderService.lastError)
                .put(
                    "hdmi_input_available",
                    AppExecutors.captureDevices(service).isNotEmpty()
                )
                .put(
                    "input_video_ready",
                    File(service.filesDir, "input-video.mp4").isFile
                )
                .put("input_source", settings.source)
                .put("video_url", settings.videoUrl)
                .put(
                    "supported_input_sources",
                    org.json.JSONArray(
                        listOf("hdmi", "video", "video_url")
                    )
                )
                .put(
                    "primary_video_audio_supported",
                    false
                )
                .put("ip_addresses", org.json.JSONArray(addresses))
                .put("ip_address", ipAddress)
                .put("mac_address", JSONObject.NULL)
                .put(
                    "uptime",
                    SystemClock.elapsedRealtime().let { millis ->
                        val seconds = millis / 1000
                        when {
                            // Uptime since boot is shown in two units: 90,061 s gives "1d 1h",
                            // 3,700 s gives "1h 1m", 125 s gives "2m 5s" and 42 s gives "42s".
                            seconds >= 86_400 -> "${seconds / 86_400}d ${seconds % 86_400 / 3_600}h"
                            seconds >= 3_600 -> "${seconds / 3_600}h ${seconds % 3_600 / 60}m"
                            seconds >= 60 -> "${seconds / 60}m ${seconds % 60}s"
                            else -> "${seconds}s"
                        }
                    }
                )
                .put("api_port", 8080)
                .put("android_telemetry", telemetry)
                .put(
                    "hardware",
                    JSONObject()
                        .put(
                            "model_simple",
                            "${Build.MANUFACTURER} ${Build.MODEL} (Android)"
                        )
                        .put(
                            "model_raw",
                            "${Build.DEVICE} / Android ${Build.VERSION.RELEASE}"
                        )
                )
                .put(
                    "temperatures",
                    JSONObject()
                        .put("cpu_c", JSONObject.NULL)
                        .put("gpu_c", JSONObject.NULL)
                        .put("zones", org.json.JSONArray())
                )
                .put(
                    "battery",
                    JSONObject()
                        .put("charging", plugged)
                        .put("level", batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1)
                        .put("temperature_c", telemetry.opt("battery_temperature_c") ?: JSONObject.NULL)
                )
                .put(
                    "power",
                    JSONObject()
                        .put("voltage_v", JSONObject.NULL)
                        .put("current_a", JSONObject.NULL)
                        .put("watts", JSONObject.NULL)
                        .put("status", if (plugged) "charging" else "battery")
                        .put(
                            "warning",
                            if (plugged) JSONObject.NULL else "Running on battery; check powered USB hub"
                        )
                )
                .put(
                    "network",
                    JSONObject()
                        .put(
                            "summary",
                            JSONObject()
                                .put("primary_iface", interfaceName ?: JSONObject.NULL)
                                .put("primary_friendly", interfaceName ?: "Android network")
                                .put("primary_ip", ipAddress)
                                .put(
                                    "active_ifaces",
                                    org.json.JSONArray(interfaceName?.let(::listOf).orEmpty())
                                )
                                .put("default_route_iface", interfaceName ?: JSONObject.NULL)
                        )
                        .put(
                            "link",
                            org.json.JSONArray().also { links ->
                                if (interfaceName != null) {
                                    // A link entry is added only when the active network has an
                                    // interface name. is_wifi is false when the capabilities are
                                    // unavailable.
                                    val wifi = connectivityManager
                                        .getNetworkCapabilities(connectivityManager.activeNetwork)
                                        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                                    links.put(
                                        JSONObject()
                                            .put("ifname", interfaceName)
                                            .put("friendly_name", interfaceName)
                                            .put("is_wifi", wifi)
                                            .put(
                                                "link_speed_mbps",
                                                telemetry.opt("wifi_link_mbps") ?: JSONObject.NULL
                                            )
                                            .put("stats_available", false)
                                    )
                                }
                            }
                        )
                        .put(
                            "total_device",
                            JSONObject()
                                .put("rx_bytes", telemetry.opt("device_rx_bytes") ?: JSONObject.NULL)
                                .put("tx_bytes", telemetry.opt("device_tx_bytes") ?: JSONObject.NULL)
                        )
                )
                .put("wifi", JSONObject().put("ssid", JSONObject.NULL))
                .put(
                    "stream_url_http",
                    if (ipAddress.isEmpty()) "" else {
                        "http://$ipAddress:8080/hls/index.m3u8"
                    }
                )
                .put(
                    "android_status",
                    JSONObject()
                        .put("fully_managed", false)
                        .put(
                            "capture_permissions",
                            EncoderUtils.loadSettings(service).let { permissionSettings ->
                                permissionSettings.usesVideoInput() ||
                                    (
                                        service.checkSelfPermission(Manifest.permission.CAMERA) ==
                                            PackageManager.PERMISSION_GRANTED &&
                                            (
                                                !permissionSettings.usesCaptureAudio() ||
                                                    service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                                    PackageManager.PERMISSION_GRANTED
                                                )
                                        )
                            }
                        )
                        .put(
                            "battery_optimization_exempt",
                            service.getSystemService(PowerManager::class.java)!!
                                .isIgnoringBatteryOptimizations(service.packageName)
                        )
                        .put(
                            "notifications_enabled",
                            service.getSystemService(NotificationManager::class.java)!!
                                .areNotificationsEnabled()
                        )
                        .put("silent_updates_supported", false)
                        .put("management_port", 8080)
                )
                .put("timestamp", Instant.now().toString())
        }

        else -> {
            EncoderSettings.buildDefaultConfig(service)
        }
    }

    /**
     * Handles a controller request given a path, a method and a JSON body, all cast without
     * checking. Tune requests are answered locally in two cases. The listed controller paths are
     * forwarded to the current controller, and its status and body are passed back. Any other path
     * returns null without contacting anything.
     */
    override fun invoke(
        comparable: Comparable<*>,
        method: Any?,
        body: Any?
    ): Any? {
        val path = comparable as String
        val requestMethod = method as NanoHTTPD.Method
        val json = body as JSONObject
        var query = ""
        // HDHomeRun mode is read from the default config's settings object. When it is selected,
        // /api/controller/tune is answered here and never reaches the controller.
        if (
            path == "/api/controller/tune" &&
            EncoderSettings.buildDefaultConfig(service).getJSONObject("settings")
                .optString("device_association") == "HDHomeRun"
        ) {
            if (requestMethod != NanoHTTPD.Method.POST) {
                throw IllegalArgumentException("Use POST")
            }
            val settings = EncoderSettings.buildDefaultConfig(service).getJSONObject("settings")
            if (settings.optString("device_association") != "HDHomeRun") {
                throw IllegalArgumentException("Select HDHomeRun in encoder settings first")
            }
            val requested = json.optJSONObject("requested")
            // Candidates are checked in order: requested.channel, requested.number, json.channel,
            // json.number. The first non-blank one wins; a channel object counts as blank, so its
            // numbers_text is used below. Without "requested", json is checked twice.
            val requestedChannel = sequenceOf(requested ?: json, json)
                .flatMap { candidate ->
                    sequenceOf(if (candidate.opt("channel") is JSONObject) "" else candidate.optString("channel"), candidate.optString("number"))
                }
                .firstOrNull { it.isNotBlank() }
            // numbers_text is only a fallback for when no explicit channel or number is given.
            val numbersText = json.optJSONObject("channel")?.optString("numbers_text") ?: ""
            // Standalone channel numbers such as "7", "5.1" or "5-1"
            val numbers = Regex("(?<![\\d.-])\\d+(?:[.-]\\d+)?(?![\\d.-])")
                .findAll(numbersText)
                .map { it.value }
                .distinct()
                .toList()
            // Precedence is the first explicit candidate, then the last distinct match in
            // numbers_text, then the empty string, and the winner is passed to validateChannel.
            // Example: numbers_text "Ch 5.1 and 7" yields ["5.1", "7"], so "7" is tuned.
            val channel = EncoderUtils.validateChannel(requestedChannel ?: numbers.lastOrNull() ?: "")
            val deviceIp = settings.optString("connected_device_ip")
            val tuner = settings.optString("hdhomerun_tuner")
            EncoderUtils.buildHdhomerunStreamUrl(deviceIp, tuner, channel)
            val update = JSONObject()
                .put(
                    "settings",
                    JSONObject()
                        .put("last_tuned_channel", channel)
                        .put("last_tuned_assoc", "HDHomeRun")
                        .put("last_tuned_device_ip", deviceIp)
                        .put("last_tuned_tuner", tuner)
                        .put("last_tuned_at", Instant.now().toString())
                )
            // Only the last_tuned_* fields are sent, nested in a settings object, as a partial
            // update to saveSettings. The reply says a tune was requested, not that video is
            // present.
            service.saveSettings(update)
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "application/json",
                JSONObject()
                    .put("success", true)
                    .put("mode", "hdhomerun")
                    .put("message", "Tune requested. Check stream status for video and signal.")
                    .toString()
            )
        }
        // Without HDHomeRun, an enabled device session with no connected_device_ip handles the
        // tune through deviceSession.tune and returns its JSON. With an IP set, or with the
        // session disabled, the request is forwarded to the controller like the other paths.
        if (path == "/api/controller/tune") {
            if (service.deviceSession.getStatus().optBoolean("enabled")) {
                val deviceIp = EncoderSettings.buildDefaultConfig(service).getJSONObject("settings")
                    .optString("connected_device_ip")
                if (deviceIp.isBlank()) {
                    if (requestMethod != NanoHTTPD.Method.POST) {
                        throw IllegalArgumentException("Use POST")
                    }
                    return NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.OK,
                        "application/json",
                        service.deviceSession.tune(json).toString()
                    )
                }
            }
        }
        val controllers = service.discovery
        // Maps public paths to controller paths. Both /api/epg/fetch and
        // /api/controller/xmltv/fetch go to /api/xmltv/fetch.
        val target = when (path) {
            "/api/controller/xmltv/fetch-status" -> "/api/xmltv/fetch-status"
            "/api/controller/now-playing" -> "/api/now-playing"
            "/api/epg/fetch" -> "/api/xmltv/fetch"
            "/api/controller/xmltv/fetch" -> "/api/xmltv/fetch"
            "/api/controller/tune" -> "/api/tune"
            "/api/controller/xmltv" -> "/api/xmltv"
            else -> return null
        }
        // POST is required for tune, xmltv fetch and now-playing, and GET for the rest. A mismatch
        // throws before any connection is opened.
        val isPost = listOf("/api/tune", "/api/xmltv/fetch", "/api/now-playing").contains(target)
        if (requestMethod != (if (isPost) NanoHTTPD.Method.POST else NanoHTTPD.Method.GET)) {
            throw IllegalArgumentException("Incorrect controller request method")
        }
        if (!isPost) {
            // For GET, the body's keys become a form-encoded query string, with values read
            // through optString. {"q": "a b"} becomes "?q=a+b", and an empty body adds no question
            // mark.
            val parameters = json.keys().asSequence().joinToString("&") { key ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(json.optString(key), "UTF-8")}"
            }
            if (parameters.isNotEmpty()) {
                query = "?$parameters"
            }
        }
        // The base URL is the third element of the current discovery entry. Its trailing slashes
        // are trimmed so that the leading slash of target is not doubled.
        val connection = URL(
            controllers.current().third.trimEnd('/') + target + query
        ).openConnection() as HttpURLConnection
        // Connecting gives up after 3 s, while a response may take up to 60 s to read.
        connection.connectTimeout = 3000
        connection.readTimeout = 60000
        connection.requestMethod = if (isPost) "POST" else "GET"
        try {
            if (isPost) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // toByteArray encodes the body as UTF-8.
                connection.outputStream.use { it.write(json.toString().toByteArray()) }
            }
            val responseCode = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null. In that case a JSON
            // error naming the status code is sent instead.
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val bytes = inputStream?.use { it.readBytes() }
                ?: JSONObject()
                    .put("success", false)
                    .put("error", "Controller HTTP $responseCode")
                    .toString()
                    .toByteArray()
            // The controller's status code is mapped onto NanoHTTPD's enum. A code the enum lacks
            // becomes 500, but the controller's body is kept.
            val status = NanoHTTPD.Response.Status.values()
                .firstOrNull { it.requestStatus == responseCode }
                ?: NanoHTTPD.Response.Status.INTERNAL_ERROR
            // The body is fully buffered in memory, so the disconnect in finally can run before
            // NanoHTTPD sends the response.
            val response = NanoHTTPD.newFixedLengthResponse(
                status,
                "application/json",
                ByteArrayInputStream(bytes),
                bytes.size.toLong()
            )
            // no-store keeps clients from caching proxied controller data.
            response.addHeader("Cache-Control", "no-store")
            return response
        } finally {
            connection.disconnect()
        }
    }
}
