/*
 * Handles one overlay layer's WebView events. It limits which URLs may load, logs load failures
 * for the main frame and the render script, and on each finished page marks the layer ready. The
 * host then restyles a "url" layer or reapplies any other layer type.
 */
package app.stream;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

import app.uvc.DiagnosticLog;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayWebClient extends WebViewClient {

    public final Layer layer;
    public final OverlayController host;
    public final String overlayId;

    public OverlayWebClient(Layer layer, OverlayController host, String overlayId) {
        this.layer = layer;
        this.host = host;
        this.overlayId = overlayId;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");

        String primaryPage = "http://127.0.0.1:8080/overlay-layer.html";
        boolean allow;
        try {
            if (!request.isForMainFrame()) {
                allow = (request.getUrl().getScheme() != null ? ArraysKt.toList(new String[]{"http", "https"}).contains(request.getUrl().getScheme()) : false);
            } else if (Intrinsics.areEqual(layer.json.getString("type"), "url")) {
                allow = (request.getUrl().getScheme() != null ? ArraysKt.toList(new String[]{"http", "https"}).contains(request.getUrl().getScheme()) : false);
            } else {
                allow = Intrinsics.areEqual(request.getUrl().toString(), primaryPage);
            }
        } catch (JSONException error) {
            // A missing "type" makes getString throw JSONException, which propagates unchecked out
            // of the WebView callback.
            throw sneakyThrow(error);
        }

        return !allow;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        boolean isMain = request.isForMainFrame();
        boolean isRender = Intrinsics.areEqual(
                              request.getUrl().toString(), 
                              "http://127.0.0.1:8080/overlay-render.js"
                          );
        // Errors from other subresources are not logged.
        if (isMain || isRender) {
            DiagnosticLog instance = DiagnosticLog.INSTANCE;
            CharSequence description = error.getDescription();
            instance.error(
              "Overlay " + overlayId + " failed: " + description
            );
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(response, "response");
        boolean isMain = request.isForMainFrame();
        boolean isRender = Intrinsics.areEqual(
                              request.getUrl().toString(), 
                              "http://127.0.0.1:8080/overlay-render.js"
                          );
        if (isMain || isRender) {
            DiagnosticLog instance = DiagnosticLog.INSTANCE;
            int statusCode = response.getStatusCode();
            instance.error(
              "Overlay " + overlayId + " returned HTTP " + statusCode
            );
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // ready is set before the host is called, so applyStyle or applyLayer sees the layer as
        // loaded; every finished page applies again.
        layer.ready = true;
        try {
            if (Intrinsics.areEqual(layer.json.getString("type"), "url")) {
                host.applyStyle(layer);
            } else {
                host.applyLayer(layer);
            }
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
