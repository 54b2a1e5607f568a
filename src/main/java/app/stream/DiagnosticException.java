/*
 * Checked I/O exception that carries a required, non-null diagnostic string; its standard message
 * is left null.
 */
package app.stream;

import java.io.IOException;

public final class DiagnosticException extends IOException {
    public final String diagnostic;

    public DiagnosticException(String diagnostic) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(diagnostic, "diagnostic");
        this.diagnostic = diagnostic;
    }
}
