package app.update.task

import app.stream.DeadlineRunnable
import app.uvc.DiagnosticLog
import us.talravio.encoder.EncoderService

/**
 * Posted on the main thread by EncoderService.fail (code 1, 15 s) and by the restart action (code
 * 1, no delay). It shows the message as the state and error, releases the program output's views
 * on this thread, and hands the rest to the service's single-thread scheduler: DeadlineRunnable
 * stops the pipeline and holds the restart off for delayMillis, and the pending flag then lets the
 * periodic tick rebuild the media server and the pipeline.
 */
class DelayedStatusTask(
    private val service: EncoderService,
    private val message: String,
    private val delayMillis: Long,
    private val kind: Int,
) : Runnable {

    override fun run() {
        // After onDestroy the scheduler rejects new jobs and the cleanup thread owns the teardown.
        if (service.stopped.get()) return
        EncoderService.status = message
        EncoderService.lastError = message
        try {
            service.pipeline?.release()
        } catch (exc: RuntimeException) {
            DiagnosticLog.INSTANCE.info("Display cleanup failed: $exc")
        }
        service.pipeline = null
        // Run on the scheduler, so no tick sees the pending flag before the new deadline is set.
        service.scheduler.execute {
            DeadlineRunnable(service, delayMillis).run()
            service.pending.set(true)
        }
    }
}
