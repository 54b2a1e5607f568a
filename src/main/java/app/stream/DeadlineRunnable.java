/*
 * Stops the encoder service's pipeline, then moves its lastFrameTime forward by timeoutMillis, so
 * the pending-restart branch of EncoderActionRunnable returns early until that moment has passed.
 */
package app.stream;

import us.talravio.encoder.EncoderService;

public final class DeadlineRunnable implements Runnable {
    public final EncoderService service;

    public final long timeoutMillis;

    public DeadlineRunnable(EncoderService service, long timeoutMillis) {
        this.service = service;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        EncoderService service = this.service;
        long timeoutMillis = this.timeoutMillis;
        service.stopPipeline();
        // Hold off the next restart attempt until the delay has passed
        service.lastFrameTime = System.currentTimeMillis() + timeoutMillis;
    }
}
