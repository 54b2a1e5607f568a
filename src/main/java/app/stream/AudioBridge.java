/*
 * Gives an overlay's WebView two script-callable entry points: pcm passes encoded audio, tagged
 * with this overlay's id, to the host's audio mixer, and error copies script-side audio errors
 * into the diagnostic log.
 */
package app.stream;

import android.webkit.JavascriptInterface;

import app.uvc.DiagnosticLog;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
        Intrinsics.checkNotNullParameter(encoded, "encoded");
        // Only IllegalArgumentException from the mixer is caught and logged, so a rejected chunk
        // never throws back into the page script; other runtime exceptions, including the null-id
        // check above, still propagate.
        try {
            Intrinsics.checkNotNull(id);
            host.audioMixer.pushOverlay(
                    id,
                    encoded);
        } catch (IllegalArgumentException error) {
            DiagnosticLog instance = DiagnosticLog.INSTANCE;
            String message = error.getMessage();
            instance.error("Overlay " + id + " audio rejected: " + message);
        }
    }

    @JavascriptInterface
    public void error(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        DiagnosticLog instance = DiagnosticLog.INSTANCE;
        // The script message is capped at 250 characters before logging, so a long script string
        // can't flood the log.
        String truncated = StringsKt.take(message, 250);
        instance.error("Overlay " + overlayId + " audio: " + truncated);
        return;
    }

}
