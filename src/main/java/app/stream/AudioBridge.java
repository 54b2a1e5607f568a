package app.stream;

import android.webkit.JavascriptInterface;

import app.ranges.StringUtil;
import app.uvc.DiagnosticLog;
import checks.Checks;

/**
 * JavaScript interface for one overlay's WebView. Its methods are called on a WebView background
 * thread, not the UI thread.
 */
public final class AudioBridge {

    public final OverlayController host;
    public final String overlayId;

    public AudioBridge(OverlayController host, String overlayId) {
        this.host = host;
        this.overlayId = overlayId;
    }

    @JavascriptInterface
    public void pcm(String encoded) {
        String id = overlayId;
        Checks.checkNotNullParameter(encoded, "encoded");
        // A rejected chunk is logged and dropped instead of throwing back into the page's
        // JavaScript.
        try {
            Checks.checkNotNull(id);
            host.audioMixer.pushOverlay(
                    id,
                    encoded);
        } catch (IllegalArgumentException error) {
            DiagnosticLog instance = DiagnosticLog.instance;
            String message = error.getMessage();
            instance.error("Overlay " + id + " audio rejected: " + message);
        }
    }

    @JavascriptInterface
    public void error(String message) {
        Checks.checkNotNullParameter(message, "message");
        DiagnosticLog instance = DiagnosticLog.instance;
        // Page-supplied text is truncated to 250 before it reaches the log.
        String truncated = StringUtil.truncate(250, message);
        instance.error("Overlay " + overlayId + " audio: " + truncated);
        return;
    }

}
