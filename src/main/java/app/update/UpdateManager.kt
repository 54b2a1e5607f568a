/*
 * Keeps one process-wide record of the app's update status and runs update checks, downloads and
 * package checks against it. init must run first, because the other methods read the lateinit
 * context, role and channel. checkForUpdate fetches and validates a JSON manifest and stores its
 * latest version. enqueueDownload claims the updating flag and hands an UpdateTask to the
 * single-thread executor, while getStatus reports the volatile state and message fields and
 * whether a downloaded package waits for approval. When playManaged is set, checks and status
 * return playManagedStatus and enqueueDownload throws.
 */
package app.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import app.encoder.stats.Dispatcher
import app.update.task.UpdateTask
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

object UpdateManager {

    lateinit var application: Context
    /**
     * Used in the manifest and APK paths and as the shared preferences file name; init sets it to
     * "encoder".
     */
    lateinit var role: String
    /** Notification channel of the "update ready" notice. */
    lateinit var channel: String
    @JvmField
    var currentVersionName: String = ""
    @JvmField
    var currentVersionCode: Int = 0
    @JvmField
    var playManaged: Boolean = false
    var buildFlavor: String? = null

    /**
     * A single thread, so queued update tasks run one at a time in the order they were queued.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * compareAndSet in enqueueDownload lets only one caller start a download; nothing in this
     * object sets it back to false.
     */
    @JvmField
    val updating = AtomicBoolean()
    @JvmField
    @Volatile var state = "idle"
    @JvmField
    @Volatile var message = ""
    /**
     * Filled by checkForUpdate only after the manifest passes every check; while latestVersionCode
     * is 0, updateAvailable is false for any non-negative current version code.
     */
    @Volatile var latestVersionName: String = ""
    @Volatile var latestVersionCode: Int = 0

    /**
     * Sets the start-up values from the installed package. ManagementService and MainActivity,
     * where the app starts, call it before anything reads them.
     */
    @JvmStatic
    fun init(context: Context) {
        // The application context is kept so the singleton does not hold on to the calling
        // activity or service.
        application = context.applicationContext
        role = "encoder"
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        currentVersionName = info.versionName ?: ""
        currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
        else @Suppress("DEPRECATION") info.versionCode
        channel = "updates"
        application.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(channel, "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        // Installed from Google Play, the store delivers updates.
        @Suppress("DEPRECATION")
        playManaged = application.packageManager.getInstallerPackageName(application.packageName) == "com.android.vending"
    }

    @JvmStatic
    fun checkForUpdate(): JSONObject {
        if (playManaged) return playManagedStatus()
        val baseUrl = "https://viewdeck.example/android-$role/"
        val connection = openManifestConnection("${baseUrl}latest.json")
        val manifest = try {
            // contentLengthLong is -1 when the server sends no length, which passes this check and
            // leaves the limit to the read loop.
            val maximumBytes = 32768
            if (connection.contentLengthLong > maximumBytes)
                throw IllegalArgumentException("Update manifest is too large")
            // One byte more than allowed, so an oversized manifest can be detected
            val buffer = ByteArray(maximumBytes + 1)
            var length = 0
            connection.inputStream.use { input ->
                while (length <= maximumBytes) {
                    val read = input.read(
                        buffer,
                        length,
                        buffer.size - length
                    )
                    if (read < 0) break
                    length += read
                }
            }
            if (length > maximumBytes) throw IllegalArgumentException("Update manifest is too large")
            JSONObject(String(buffer, 0, length, Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
        // Each check throws IllegalArgumentException; getString and getInt throw JSONException for
        // a missing or mistyped key.
        if (manifest.getString("applicationId") != application.packageName)
            throw IllegalArgumentException("Wrong update application ID")
        if (manifest.getInt("versionCode") <= 0)
            throw IllegalArgumentException("Invalid update version")
        // Only exactly 64 lowercase hex characters match, so an uppercase digest is rejected.
        if (!Pattern.compile("[a-f0-9]{64}").matcher(manifest.getString("sha256")).matches())
            throw IllegalArgumentException("Invalid update checksum")
        val apkUri = URI(manifest.getString("apk"))
        // The APK link must use https, the fixed host and no port or 443, with no user info, query
        // or fragment, and a path of the role folder plus a file name built from the role and 64
        // lowercase hex characters.
        if (apkUri.scheme != "https"
            || apkUri.host != "viewdeck.example"
            || apkUri.port !in intArrayOf(-1, 443)
            || apkUri.userInfo != null
            || apkUri.query != null
            || apkUri.fragment != null
            || !Pattern.compile("/android-$role/viewdeck-$role-[a-f0-9]{64}\\.apk")
                .matcher(apkUri.path)
                .matches()
        ) throw IllegalArgumentException("Invalid update URL")
        latestVersionName = manifest.getString("versionName")
        latestVersionCode = manifest.getInt("versionCode")
        // The server's manifest is returned with status keys added; put overwrites any keys of the
        // same name it already had.
        return manifest
            .put("success", true)
            .put("current", currentVersionName)
            .put("currentVersion", currentVersionName)
            .put("latest", latestVersionName)
            .put("updateAvailable", latestVersionCode > currentVersionCode)
            .put("approval_required", true)
            .put("approvalRequired", true)
            .put("distribution", "development")
    }

    @JvmStatic
    fun openManifestConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Reading responseCode sends the request; the caller gets the connection only on 200
            // and must disconnect it.
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IllegalStateException("Update server returned HTTP ${connection.responseCode}")
            return connection
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
    }

    @JvmStatic
    fun enqueueDownload(context: Context): JSONObject {
        if (playManaged)
            throw IllegalStateException("This build updates through Google Play; open its store listing.")
        // Atomically claims the flag, so a second concurrent caller throws instead of queueing
        // another task.
        if (!updating.compareAndSet(false, true))
            throw IllegalStateException("An update download is already running")
        // Set before queueing so getStatus reports checking at once; the method returns without
        // waiting for the download.
        state = "checking"
        executor.execute(UpdateTask(7, context))
        return JSONObject()
            .put("success", true)
            .put("approvalRequired", true)
            .put("message", "Update download queued. Open Viewdeck on the Android device and tap Install update when ready.")
    }

    val storeUrl: String
        get() = "https://play.google.com/store/apps/details?id=${application.packageName}"

    fun playManagedStatus(): JSONObject = JSONObject()
        .put("success", true)
        .put("distribution", "play")
        .put("state", "play_managed")
        .put("message", "Updates are managed by Google Play.")
        .put("storeUrl", storeUrl)
        .put("current", currentVersionName)
        .put("currentVersion", currentVersionName)
        .put("updateAvailable", false)
        .put("updating", false)
        .put("approval_required", false)

    @JvmStatic
    fun getStatus(context: Context): JSONObject {
        if (playManaged) return playManagedStatus()
        // Ready needs both the cached APK file and a stored pending_update above the installed
        // code, e.g. 12 over 11; once 12 is installed, the leftover file no longer counts.
        val ready = File(context.cacheDir, "updates/update.apk").isFile &&
            context.getSharedPreferences(role, Context.MODE_PRIVATE)
                .getInt("pending_update", 0) > currentVersionCode
        val busy = updating.get()
        val reportedState = when {
            // A waiting package overrides the stored state and message only while no download
            // runs.
            ready && !busy -> "approval_required"
            else -> state
        }
        return JSONObject()
            .put("success", state != "error")
            .put("updating", busy).put("state", reportedState)
            .put("message", when {
                ready && !busy -> "Approve installation on the Android device"
                else -> message
            })
            .put("error", if (state == "error") message else "")
            .put("latest", latestVersionName)
            .put("approval_required", ready)
            .put("silent_updates_supported", false)
            .put("updateAvailable", latestVersionCode > currentVersionCode)
            .put("currentVersion", currentVersionName)
            .put("approvalRequired", ready)
            .put("distribution", "development")
    }

    @JvmStatic
    fun verifyApk(context: Context, file: File, expectedCode: Int) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val apkInfo = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: throw IllegalArgumentException("Invalid Android package")
        val installedInfo = context.packageManager.getPackageInfo(context.packageName, flags)
        if (apkInfo.packageName != installedInfo.packageName)
            throw IllegalArgumentException("Wrong APK package")
        val apkCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            apkInfo.longVersionCode
        else @Suppress("DEPRECATION") apkInfo.versionCode.toLong()
        // The APK must carry exactly the expected code and be newer than the installed one: with
        // 12 expected and 11 installed, an APK coded 12 passes while 11 or 13 is rejected.
        if (
            apkCode != expectedCode.toLong() ||
            apkCode <= currentVersionCode
        ) throw IllegalArgumentException("Unexpected APK version")
        val installedSignatures = getSignatureDigests(installedInfo)
        // An empty installed set is refused so two empty sets cannot match; set equality needs the
        // same signers in any order.
        if (installedSignatures.isEmpty() || getSignatureDigests(apkInfo) != installedSignatures)
            throw IllegalArgumentException("APK signing certificate mismatch")
    }

    fun getSignatureDigests(info: PackageInfo): Set<String> {
        val signers: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            @Suppress("DEPRECATION")
            info.signatures ?: emptyArray()
        }
        // Each signer certificate is hashed with SHA-256, and each digest byte is passed through
        // Dispatcher(14) with the pieces joined into one string; equal certificates collapse into
        // one entry in the set.
        return signers.map {
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { Dispatcher(14).invoke(it) as CharSequence }
        }.toSet()
    }
}
