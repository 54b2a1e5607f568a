/*
 * Receives the string result of a WebView script evaluation for one overlay layer. Any value other
 * than "true" is logged as an error with the overlay's json id and the installed WebView version.
 */
package app.stream;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import app.uvc.DiagnosticLog;

import java.util.Objects;

/**
 * Logs overlays whose renderer did not report a successful initialization.
 */
public final class OverlayCallback implements ValueCallback {
    public final Layer overlay;

    public OverlayCallback(Layer overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onReceiveValue(Object value) {
        if (!Objects.equals((String) value, "true")) {
            PackageInfo webViewInfo = WebView.getCurrentWebViewPackage();
            // Falls back to "unknown" when there is no WebView package or it has no version name.
            String version = webViewInfo != null && (webViewInfo.versionName != null)
                    ? webViewInfo.versionName : "unknown";
            DiagnosticLog.INSTANCE.error("Overlay " + overlay.json.optString("id") + String.format(" failed to initialize its renderer (WebView %s)", version));
        }
    }
}
