/*
 * Routes an overlay page's error-level console messages to the diagnostic log, tagged with the
 * overlay name. It returns true for every message, so the WebView treats each one as handled.
 */
package app.stream;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.uvc.DiagnosticLog;

import java.util.regex.Pattern;

public final class OverlayChromeClient extends WebChromeClient {
    public final String name;

    public OverlayChromeClient(String name) {
        super();
        this.name = name;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // API keys in query strings are masked before logging.
            Pattern querySecret = Pattern.compile("(?i)(apikey=)[^&\\s\"']+");
            // For example apiKey=abc&x=1 becomes apiKey=[redacted]&x=1; the masked value stops at
            // &, whitespace or a quote.
            String redacted = querySecret.matcher(message.message()).replaceAll("$1[redacted]");
            DiagnosticLog.INSTANCE.error("Overlay " + name + ": " + redacted);
        }
        return true;
    }
}
