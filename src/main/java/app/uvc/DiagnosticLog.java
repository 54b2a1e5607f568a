/*
 * Provides one shared logger, INSTANCE, whose info, warn and error methods pass a priority to log.
 * Because log is synchronized, masking, trimming the in-memory list and file rotation each run to
 * the end before the next call starts.
 */
package app.uvc;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Pattern;

/**
 * Writes redacted, truncated log lines to logcat, to an in-memory list of recent lines and, once
 * set, to a rotating log file.
 */
public final class DiagnosticLog {

    public static final DiagnosticLog INSTANCE = new DiagnosticLog( );

    /**
     * Caps on RECENT_LINES and on the file size; MAX_FILE_BYTES is 1 MiB.
     */
    private static final int MAX_LINES = 500;
    private static final long MAX_FILE_BYTES = 1_048_576L;

    public static final ConcurrentLinkedDeque<String> RECENT_LINES = new ConcurrentLinkedDeque<>( );

    // No file is written while this is null.
    @Nullable public static File logFile;

    public synchronized void log( final int priority, @NonNull final String message ) {
        // Group 1 keeps the name and its separator, so only the value up to the next &,
        // whitespace, quote, comma or closing brace is masked: "token=abc&x=1" becomes
        // "token=[redacted]&x=1". Case is ignored and there is no word boundary, so any name
        // ending in key, such as "monkey=1", is also masked.
        final Pattern pattern = Pattern.compile( "(?i)((?:access_key|api_key|xmltv_api_key|password|token|key|sub_id|subscriptionId)[=:\"\\s]+)[^&\\s\",}]+" );
        final String redacted = pattern.matcher( message ).replaceAll( "$1[redacted]" );
        // Cuts the text to its first 4,000 characters. Shorter text is left unchanged.
        final String truncated = StringsKt.take( redacted, 4_000 );
        Log.println( priority, "TalraVio", truncated );
        // The instant and the numeric priority are added only to the stored line. The logcat line
        // above has neither.
        final String dated = Instant.now( ) + " " + priority + " " + truncated;
        RECENT_LINES.addLast( dated );
        // Drops the oldest lines until at most MAX_LINES remain.
        while (RECENT_LINES.size( ) > MAX_LINES) {
            DiagnosticLog.RECENT_LINES.pollFirst( );
        }
        // Reads the static field once, so a change made by another thread during this call cannot
        // switch files partway through.
        final File file = logFile;
        if (file == null) {
            return;
        }
        try {
            // Once the file is over 1 MiB, it is renamed to diagnostics.previous.log in the same
            // directory, replacing any older copy, and this line starts a new file. If the delete
            // or the rename fails, the IllegalStateException skips the write.
            if (file.length( ) > MAX_FILE_BYTES) {
                final File rotated = new File( file.getParentFile( ), "diagnostics.previous.log" );
                if (rotated.exists( )) {
                    if (!rotated.delete( )) {
                        throw new IllegalStateException( "Check failed." );
                    }
                }
                if (!file.renameTo( rotated )) {
                    throw new IllegalStateException( "Check failed." );
                }
            }
            // CREATE together with APPEND creates a missing file and otherwise adds to its end.
            Files.write( file.toPath( ), (dated + "\n").getBytes( StandardCharsets.UTF_8 ), StandardOpenOption.CREATE, StandardOpenOption.APPEND );
        } catch (final IOException e) {
            Log.e( "TalraVio", "Diagnostic log write failed", e );
        } catch (final IllegalStateException e) {
            Log.e( "TalraVio", "Diagnostic log rotation failed", e );
        }
    }

    public void info( @NonNull final String message ) {
        log( Log.INFO, message );
    }

    public void warn( @NonNull final String message ) {
        log( Log.WARN, message );
    }

    public void error( @NonNull final String message ) {
        log( Log.ERROR, message );
    }
}
