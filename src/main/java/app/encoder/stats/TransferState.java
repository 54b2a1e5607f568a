/*
 * Holds a transfer's task runner, the listener attached to it and an I/O error, plus two shared
 * ChunkHeader constants that differ only in their second argument, 2 versus 3.
 */
package app.encoder.stats;

import java.io.IOException;

import worker.TaskRunner;

public final class TransferState {
    public static final ChunkHeader DEFAULT_TIMEOUT;
    public static final ChunkHeader LONG_TIMEOUT;
    public TransferTask listener;
    public IOException error;
    public final TaskRunner source;

    static {
        DEFAULT_TIMEOUT = new ChunkHeader(-9223372036854775807L, 2);
        LONG_TIMEOUT = new ChunkHeader(-9223372036854775807L, 3);
    }

    public TransferState(final TaskRunner source) {
        this.source = source;
    }
}
