/*
 * Runs a MediaMTX binary as a child process and reads its local HTTP API. Construction reserves
 * two loopback ports. start picks a LAN IPv4 address, writes a YAML config into filesDir, launches
 * the binary and hands its output to an MtxLogReader thread that fills logSnapshot. isReady polls
 * the API and passes the reply to EncoderUtils.isSameLogFile with this instance's log file name,
 * and api refuses to run until isReady holds. start calls stop before each relaunch.
 */
package app.stream

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.update.task.MtxLogReader
import app.uvc.DiagnosticLog
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class MediaMtxServer(private val context: Context) {
    /**
     * The random UUID gives each instance its own log file name, which goes into the config and is
     * checked again in isReady.
     */
    private val logFileName = "talravio-" + UUID.randomUUID() + ".log"
    @Volatile private var process: Process? = null
    @JvmField
    @Volatile var hostAddress = "127.0.0.1"
    /** The most recent lines of the server's output, kept by MtxLogReader. */
    @JvmField
    @Volatile var logSnapshot = ""
    val rtspPort: Int
    val apiPort: Int

    init {
        // Reserve two free loopback ports, one for RTSP and one for the API.
        val ports = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { rtspSocket ->
            ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { apiSocket ->
                rtspSocket.localPort to apiSocket.localPort
            }
        }
        // Both sockets are open at the same time, so the OS hands out two different ports. Both
        // close when use returns, leaving the ports free for MediaMTX to bind.
        rtspPort = ports.first
        apiPort = ports.second
    }

    fun api(endpoint: String): JSONObject {
        check(isReady) { "MediaMTX is not ready" }
        // Only these three endpoints are allowed; any other string throws
        // IllegalArgumentException.
        require(endpoint in listOf("paths/get/talravio_hls", "webrtcsessions/list", "hlsmuxers/list")) { "Failed requirement." }
        val connection = URL("http://127.0.0.1:${apiPort}/v3/$endpoint")
            .openConnection() as HttpURLConnection
        // Timeouts and IOExceptions, including HTTP error statuses raised by inputStream, are not
        // caught here and reach the caller.
        connection.connectTimeout = 1_000
        connection.readTimeout = 1_000
        return try {
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
    fun start() {
        // Only addresses in this list can be chosen below, so a network address the list lacks is
        // skipped.
        val listener = EncoderUtils.getLocalIpv4Addresses()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val selectedAddress = connectivity.allNetworks
            .sortedWith(
                compareByDescending<Network?> { network ->
                    connectivity.getNetworkCapabilities(network)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                }
                    .thenByDescending { network ->
                        connectivity.getNetworkCapabilities(network)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                    },
            )
            .firstNotNullOfOrNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) != true &&
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
                ) return@firstNotNullOfOrNull null
                connectivity.getLinkProperties(network)
                    ?.linkAddresses
                    ?.mapNotNull { (it.address as? Inet4Address)?.hostAddress }
                    ?.firstOrNull { it in listener }
            }
            ?: "127.0.0.1"
        // A live server is kept only if the address is unchanged. A new address forces a restart,
        // because the config binds to that address.
        if (process?.isAlive == true && selectedAddress == hostAddress) return
        stop()
        val binary = File(context.applicationInfo.nativeLibraryDir, "libmediamtx.so")
        check(binary.isFile) { "MediaMTX is missing for this Android device ABI; this APK requires arm64-v8a" }
        val config = File(context.filesDir, "mediamtx.yml")
        // The pattern checks only the dotted-quad shape before the value is placed into the YAML
        // text.
        require(Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}").matcher(selectedAddress).matches()) {
            "Invalid media listener IPv4 address"
        }
        require(rtspPort in 1..65535 && apiPort in 1..65535 && rtspPort != apiPort) { "Failed requirement." }
        require(Pattern.compile("talravio-[a-zA-Z0-9-]+\\.log").matcher(logFileName).matches()) { "Failed requirement." }
        // The config is rewritten on every start. API and RTSP stay on loopback with the reserved
        // ports. HLS (8888) and WebRTC (8889, UDP 8189) listen on the selected address. Loopback
        // clients may publish and use the API, while any IP may read.
        config.outputStream().use {
            it.write(
                """
                logLevel: info
                logDestinations: [stdout]
                logFile: $logFileName
                readTimeout: 10s
                writeTimeout: 10s
                writeQueueSize: 1024
                authMethod: internal
                authInternalUsers:
                  - user: any
                    pass:
                    ips: ["127.0.0.1", "::1"]
                    permissions:
                      - action: publish
                      - action: api
                  - user: any
                    pass:
                    ips: []
                    permissions:
                      - action: read
                api: yes
                apiAddress: 127.0.0.1:$apiPort
                rtsp: yes
                rtspAddress: 127.0.0.1:$rtspPort
                rtspTransports: [tcp]
                rtmp: no
                hls: yes
                hlsAddress: $selectedAddress:8888
                hlsVariant: mpegts
                hlsSegmentCount: 6
                hlsSegmentDuration: 1s
                hlsAlwaysRemux: no
                webrtc: yes
                webrtcAddress: $selectedAddress:8889
                webrtcLocalUDPAddress: $selectedAddress:8189
                webrtcIPsFromInterfaces: no
                webrtcAdditionalHosts: ["$selectedAddress"]
                srt: no
                moq: no
                paths:
                  talravio:
                    source: publisher
                  talravio_hls:
                    source: publisher
                """.trimIndent().toByteArray(),
            )
        }
        // Stderr is merged into stdout so the single reader thread drains all output. The working
        // directory is filesDir, so the relative logFile path resolves there.
        ProcessBuilder(binary.path, config.path)
            .directory(context.filesDir)
            .redirectErrorStream(true)
            .apply {
                environment()["HOME"] = context.filesDir.path
                environment()["TMPDIR"] = context.cacheDir.path
            }.start()
            .also {
                // Fields are set only after the process has started, so a failed launch leaves
                // process null.
                process = it
                hostAddress = selectedAddress
                logSnapshot = ""
                Thread(MtxLogReader(it, this), "mtx-log").apply {
                    isDaemon = true
                    start()
                }
            }
    }
    /**
     * Without a live process this returns false at once. An IOException, such as a refused
     * connection while the server is still starting, also yields false. A JSONException is logged,
     * then false.
     */
    val isReady: Boolean get() = process?.isAlive == true && try {
        val connection = URL("http://127.0.0.1:${apiPort}/v3/config/global/get")
            .openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 500
            connection.readTimeout = 500
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            connection.responseCode == HttpURLConnection.HTTP_OK &&
                EncoderUtils.isSameLogFile(body, logFileName)
        } finally {
            connection.disconnect()
        }
    } catch (ignored: IOException) {
        false
    } catch (error: JSONException) {
        DiagnosticLog.INSTANCE.error("Invalid MediaMTX API response: $error"); false
    }
    /**
     * process is cleared first so isReady and api fail at once. Shutdown tries a normal destroy,
     * then a forced one, waiting up to two seconds each. If the process is still alive, this
     * throws IllegalStateException. With no process, this does nothing.
     */
    fun stop() {
        process?.also {
            process = null
            it.destroy()
            if (!it.waitFor(2, TimeUnit.SECONDS)) {
                it.destroyForcibly()
                check(it.waitFor(2, TimeUnit.SECONDS)) { "MediaMTX did not stop" }
            }
        }
    }
}
