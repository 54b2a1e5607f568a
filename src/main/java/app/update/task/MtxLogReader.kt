package app.update.task

import app.stream.MediaMtxServer
import app.uvc.DiagnosticLog
import java.io.IOException

/**
 * Follows the media server's combined output and error pipe until the process ends. Each line goes
 * to the diagnostic log, and the last few lines are kept in the server's logSnapshot, which the
 * status report and the start-up errors show.
 */
class MtxLogReader(private val process: Process, private val server: MediaMtxServer) : Runnable {

    override fun run() {
        val recent = ArrayDeque<String>()
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    DiagnosticLog.INSTANCE.info("mediamtx: $line")
                    recent.addLast(line)
                    if (recent.size > 5) recent.removeFirst()
                    server.logSnapshot = recent.joinToString("\n")
                }
            }
        } catch (ignored: IOException) {
            // The pipe closes with an error when stop() destroys the process.
        }
    }
}
