/*
 * Decides whether overlay features are unlocked by checking a subscription over HTTP and keeping
 * the result in shared companion fields, and also starts the encoder capture service.
 * refreshEntitlement limits checks to one per 24 hours (a stored attempt time) and one per 30
 * seconds in this process, posts the subscription ID and stores verifiedAt and expiresAt.
 * restoreFromPrefs reloads those fields at startup. hasValidAccess decides access from them, and
 * buildStatusJson reports it. Instances also work as type predicates chosen by kind.
 */
package app.stream

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import app.marker.Marker
import app.uvc.DiagnosticLog
import org.json.JSONObject

class OverlayEntitlement(val kind: Int) : (Any?) -> Any? {
    /**
     * Kind 1 tests for a String, and every other kind tests for a Marker.
     */
    override fun invoke(value: Any?): Any? = when (kind) { 0 -> value is Marker; 1 -> value is String; else -> value is Marker }

    @Synchronized fun refreshEntitlement(context: android.content.Context, controllers: ControllerDiscovery): org.json.JSONObject {
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences("overlay-entitlement", android.content.Context.MODE_PRIVATE)
        val lastAttempt = prefs.getLong("lastAttempt", verifiedAt)
        // A recorded attempt less than 24 h old, or one dated after the current time, returns the
        // cached status without any network work.
        if (lastAttempt != 0L && (now < lastAttempt || now - lastAttempt < 86_400_000L)) return buildStatusJson()
        val elapsedNow = android.os.SystemClock.elapsedRealtime()
        if (elapsedNow < nextAttemptAt) return buildStatusJson()
        // The 30 s cooldown uses elapsedRealtime, so wall-clock changes cannot shorten it.
        nextAttemptAt = elapsedNow + 30_000
        try {
            val subscriptionId = controllers.findSubscriptionId()
            // With no subscription ID, access is cleared and the clearing is saved below.
            if (subscriptionId.isEmpty()) {
                verifiedAt = 0L
                expiresAt = 0L
                statusMessage = "The overlay editor is for paid subscribers. Add your subscription in the connected Controller's settings; access is checked automatically."
            } else {
                val checkedAt = System.currentTimeMillis()
                val recordedAt = prefs.getLong("lastAttempt", verifiedAt)
                // The 24 h window is checked again right before the attempt time is written.
                if (recordedAt != 0L && (checkedAt < recordedAt || checkedAt - recordedAt < 86_400_000L)) return buildStatusJson()
                // The attempt time is saved before the request, so a failed request still waits 24
                // h before the next try.
                check(prefs.edit().putLong("lastAttempt", checkedAt).commit()) { "Subscription check time could not be saved" }
                val connection = (java.net.URL("https://subscriptions.example/clients/api/overlay-entitlement/").openConnection() as java.net.HttpURLConnection)
                val response = try {
                    connection.apply {
                        requestMethod = "POST"
                        instanceFollowRedirects = false
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                    connection.outputStream.use { it.write(org.json.JSONObject().put("subscriptionId", subscriptionId).toString().toByteArray(Charsets.UTF_8)) }
                    check(connection.responseCode == java.net.HttpURLConnection.HTTP_OK) { "Subscription server HTTP ${connection.responseCode}" }
                    // The whole body is read before its size is checked; a body over 16 384 bytes
                    // is rejected.
                    val bytes = connection.inputStream.use { it.readBytes() }; check(bytes.size <= 16_384) { "Subscription response too large" }
                    org.json.JSONObject(String(bytes, Charsets.UTF_8))
                } finally { connection.disconnect() }
                // Only a Boolean allowed field together with status "active" or "inactive" is
                // accepted; anything else throws and falls to the catch.
                val validStatus = response.opt("allowed") is Boolean && response.optString("status") in listOf("active", "inactive")
                require(validStatus) { "Invalid subscription response" }
                verifiedAt = if (isSubscriptionActive(response)) checkedAt else 0L
                // Expiry is 24 h after the start of this call, or 0 when access was denied.
                expiresAt = if (verifiedAt > 0) now + 86_400_000L else 0L
                statusMessage = if (hasValidAccess()) "Paid subscription verified." else "Overlay editing and output require an active paid Vistacast subscription."
            }
            check(prefs.edit().remove("subscriptionId")
                .putLong("verifiedAt", verifiedAt).putLong("expiresAt", expiresAt).commit()) {
                "Subscription verification could not be saved"
            }
        } catch (error: Exception) {
            // On any failure, verifiedAt and expiresAt keep their earlier values, so access
            // already granted stays usable until it expires.
            DiagnosticLog.INSTANCE.warn("Overlay subscription verification unavailable: ${error.message}")
            statusMessage = if (hasValidAccess())
                "Previously verified paid access remains available during a temporary connection outage."
            else
                "The overlay editor is for paid subscribers. Connect to your Controller and the internet to check its subscription automatically."
        }
        return buildStatusJson()
    }

    @Synchronized fun restoreFromPrefs(service: us.talravio.encoder.ManagementService) {
        val prefs = service.getSharedPreferences("overlay-entitlement", android.content.Context.MODE_PRIVATE)
        verifiedAt = prefs.getLong("verifiedAt", 0L)
        // A saved expiry never extends past 24 h after verification: with verifiedAt T and a
        // stored expiry of T+48 h, the result is T+24 h.
        expiresAt = minOf(prefs.getLong("expiresAt", 0L), verifiedAt + 86_400_000L)
        if (hasValidAccess()) statusMessage = "Paid subscription verified. Offline access is valid for up to 24 hours after verification."
    }

    @Synchronized fun ensureCaptureStarted(context: android.content.Context): Boolean {
        // Returns true at once if the service reports it is already running; false means it was
        // not started, and lastError may say why.
        if (us.talravio.encoder.EncoderService.running) return true
        val settings = EncoderUtils.loadSettings(context)
        if (settings.isHdHomeRun() && settings.videoUrl.isEmpty()) {
            us.talravio.encoder.EncoderService.lastError = "Choose a channel in Manual Tune or the guide"
            return false
        }
        if (!hasCapturePermissions(context)) {
            us.talravio.encoder.EncoderService.lastError = "Open setup on the Android device and grant camera/audio permissions"
            EncoderUtils.showManagementNotification(context, "Camera/audio permissions needed", false)
            return false
        }
        val now = android.os.SystemClock.elapsedRealtime()
        // The time is stored before the start attempt, so a failed attempt also blocks retries for
        // 15 s.
        lastCaptureStart?.let { if (now - it < 15_000) return false }; lastCaptureStart = now
        // startForegroundService can throw when the app may not start one from its current state;
        // that case becomes a notification and false.
        return try { context.startForegroundService(Intent(context, us.talravio.encoder.EncoderService::class.java)); true } catch (error: RuntimeException) {
            us.talravio.encoder.EncoderService.lastError = "Android requires opening Vistacast to start capture: ${error.message}"
            DiagnosticLog.INSTANCE.error(us.talravio.encoder.EncoderService.lastError)
            EncoderUtils.showManagementNotification(context, "Tap to resume encoder capture", false)
            false
        }
    }

    companion object {
        /**
         * Companion fields hold the entitlement for the whole process and are shared by every
         * instance.
         */
        var lastCaptureStart: Long? = null
        @JvmField
        @Volatile var verifiedAt: Long = 0L
        @JvmField
        @Volatile var expiresAt: Long = 0L
        @Volatile var statusMessage: String = "A verified paid Vistacast subscription is required for overlays."
        var nextAttemptAt: Long = 0L
        @JvmField
        val MARKER_FILTER = OverlayEntitlement(0)
        @JvmField
        val STRING_FILTER = OverlayEntitlement(1)
        @JvmField
        val ACCEPT_ALL = OverlayEntitlement(2)
        @JvmField
        val ENABLE_RSA = OverlayEntitlement(3)
        @JvmField
        val MP4_AVAILABLE = OverlayEntitlement(4)

        /**
         * Requires allowed to be exactly true and status to be "active"; an "inactive" status
         * denies access even when allowed is true.
         */
        fun isSubscriptionActive(json: org.json.JSONObject): Boolean =
            json.opt("allowed") == true && json.optString("status") == "active"

        @JvmStatic
        fun hasValidAccess(): Boolean {
            val now = System.currentTimeMillis()
            // Access holds only between the verification time and its expiry.
            return verifiedAt > 0L && now >= verifiedAt && now < expiresAt
        }

        @JvmStatic
        fun hasAudioVideoLayer(stored: org.json.JSONObject): Boolean {
            // getJSONArray throws when "layers" is absent.
            val layers = stored.getJSONArray("layers")
            for (index in 0 until layers.length()) {
                val layer = layers.getJSONObject(index)
                // A layer counts when its type is video, it is enabled (the default when the flag
                // is missing), and audioEnabled is explicitly true.
                if (layer.optString("type") == "video" && layer.optBoolean("enabled", true) && layer.optBoolean("audioEnabled", false)) return true
            }
            return false
        }

        @JvmStatic
        fun hasCapturePermissions(context: android.content.Context): Boolean {
            val settings = EncoderUtils.loadSettings(context)
            // When settings use video input, no permission is checked; otherwise the camera is
            // required, and audio recording only when capture audio is used.
            if (settings.usesVideoInput()) return true
            return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                (!settings.usesCaptureAudio() || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        }

        @JvmStatic
        fun buildStatusJson(): JSONObject = JSONObject()
            .put("success", true)
            .put("allowed", hasValidAccess())
            .put("message", statusMessage)
    }
}
