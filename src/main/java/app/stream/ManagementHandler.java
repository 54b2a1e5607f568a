/*
 * Serves the management web interface and JSON API on port 8080, answering each request through
 * serve. A request passes a fixed chain of gates: an allowed Host, GET or POST only, and the
 * overlay subscription; a POST must also pass the token, Origin, size and content-type checks. It
 * is then routed to built-in pages or to the injected handlers in a fixed order: controller, API,
 * plugin, static files. Each handler shares one JSONObject body, built from query parameters or a
 * parsed JSON body. Argument and JSON errors become 400 JSON replies, while other failures are
 * logged and return 500.
 */
package app.stream;

import java.io.InputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.encoder.stats.Dispatcher;
import fi.iki.elonen.NanoHTTPD;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import management.CounterHolder;
import app.uvc.DiagnosticLog;

public final class ManagementHandler extends NanoHTTPD {
    /**
     * URIs refused for GET with 405, so their actions run only through POST, which always needs
     * the token. Only exact URI matches count, and the set is not consulted for POST.
     */
    public static final Set csrfProtectedPaths = SetsKt.setOf(new String[]{"/api/update-settings", "/api/do-update", "/api/reboot", "/api/reset-usb-power", "/api/overlay-assets/delete", "/api/overlay-assets/manage", "/api/overlays/validate", "/api/overlays/control", "/api/overlays/widget-feed", "/api/controller/tune", "/api/controller/xmltv/fetch", "/api/epg/fetch", "/api/clear-uploads", "/api/upload", "/api/input-video", "/api/set-wifi", "/api/play-sfx", "/api/update-mediamtx", "/api/android/setup", "/api/ir/permission", "/api/ir/recover", "/api/ir/install", "/api/ir/uninstall", "/api/ir/select", "/api/ir/send", "/api/ir/tune", "/api/ir/import", "/api/ir/alias"});
    public final String indexHtml;
    /**
     * Called with no arguments to get a JSONObject, used for /api/info and as the status fallback.
     */
    public final CounterHolder infoProvider;
    public final CounterHolder settingsProvider;
    /**
     * Called with the URI; returns a Response, or null when no file matches.
     */
    public final RequestHandler staticFileHandler;
    /**
     * Called with URI, method and body; a null result means the request is not handled here.
     */
    public final RequestHandler apiHandler;
    /**
     * Invoked with no arguments on every request and cast to the list of accepted host names.
     */
    public final Dispatcher allowedHosts;
    public final String overlayEditorHtml;
    public final String overlayLayerHtml;
    public final String epgHtml;
    public final CounterHolder uploadHandler;
    public final CounterHolder pluginHandler;
    /**
     * Called with URI, method and body; returns a complete Response, or null to pass the request
     * on.
     */
    public final CounterHolder controllerHandler;
    public final String irHtml;
    public final String remoteHtml;
    /**
     * Returns whether overlay features are enabled; read on every request to an overlay path.
     */
    public final Dispatcher overlaySubscription;
    public final CounterHolder inputVideoHandler;
    public final RequestHandler settingsUpdater;
    /**
     * A new instance makes a new value, so pages loaded from an earlier instance fail the POST
     * check with 403.
     */
    public final String csrfToken;

    public ManagementHandler(String indexHtml, CounterHolder infoProvider, CounterHolder settingsProvider, RequestHandler staticFileHandler, RequestHandler apiHandler, Dispatcher allowedHosts, String overlayEditorHtml, String overlayLayerHtml, String epgHtml, CounterHolder uploadHandler, CounterHolder pluginHandler, CounterHolder controllerHandler, String irHtml, String remoteHtml, Dispatcher overlaySubscription, CounterHolder inputVideoHandler, RequestHandler settingsUpdater) {
        super(8080);
        setAsyncRunner(new DefaultAsyncRunner());
        this.indexHtml = indexHtml;
        this.infoProvider = infoProvider;
        this.settingsProvider = settingsProvider;
        this.staticFileHandler = staticFileHandler;
        this.apiHandler = apiHandler;
        this.allowedHosts = allowedHosts;
        this.overlayEditorHtml = overlayEditorHtml;
        this.overlayLayerHtml = overlayLayerHtml;
        this.epgHtml = epgHtml;
        this.uploadHandler = uploadHandler;
        this.pluginHandler = pluginHandler;
        this.controllerHandler = controllerHandler;
        this.irHtml = irHtml;
        this.remoteHtml = remoteHtml;
        this.overlaySubscription = overlaySubscription;
        this.inputVideoHandler = inputVideoHandler;
        this.settingsUpdater = settingsUpdater;
        // Random token injected into the served pages and required on every POST.
        byte[] tokenBytes = new byte[32];
        new SecureRandom().nextBytes(tokenBytes);
        // Each of the 32 random bytes is mapped by the Dispatcher(21) transform and joined with no
        // separator, prefix or postfix; the limit of -1 means nothing is truncated, so the "..."
        // marker never appears.
        this.csrfToken = ArraysKt.joinToString(tokenBytes, "", "", "", -1, "...", new Dispatcher(21));
    }

    /**
     * Builds {success:false, error:message} with the given status; every rejection inside serve
     * goes through here.
     */
    public static final Response jsonError(Response.Status status, String message) {
        try {
            JSONObject put = new JSONObject().put("success", false).put("error", message);
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            return jsonResponse(status, put);
        } catch (Throwable th) {
            // A failure from put is rethrown unchanged through sneakyThrow rather than wrapped.
            throw sneakyThrow(th);
        }
    }

    public static final Response jsonResponse(Response.Status status, JSONObject json) {
        Response response = newFixedLengthResponse(status, "application/json", json.toString());
        // no-store keeps clients from caching replies, including status and settings data.
        response.addHeader("Cache-Control", "no-store");
        return response;
    }

    @Override
    public final Response serve(IHTTPSession request) {
        Method post = Method.POST;
        Method get = Method.GET;
        Response.Status badRequest = Response.Status.BAD_REQUEST;
        Response.Status forbidden = Response.Status.FORBIDDEN;
        Response.Status ok = Response.Status.OK;
        try {
            // The Host header is parsed as an authority, so any port is dropped; for example,
            // "name:8080" gives "name". That name must be in the allowed list unless the list is
            // empty. A missing header is treated as empty.
            List list = (List) this.allowedHosts.invoke();
            String hostHeader = (String) ((HashMap) request.getHeaders()).get("host");
            String host = new URI("http://".concat(hostHeader == null ? "" : hostHeader)).getHost();
            if (!list.isEmpty() && !list.contains(host)) {
                return jsonError(forbidden, "Use the encoder's local IP address");
            }
            // Any other method, such as PUT or HEAD, gets 405 before the URI is examined.
            if (!CollectionsKt.listOf(new Method[]{get, post}).contains(request.getMethod())) {
                return jsonError(Response.Status.METHOD_NOT_ALLOWED, "Use GET or POST");
            }
            String uri = request.getUri();
            Intrinsics.checkNotNullExpressionValue(uri, "getUri(...)");
            // The overlay API, overlay assets and the overlay layer page are gated together. This
            // gate runs before the token and body checks, so an unsubscribed caller is answered
            // here whatever the method or token.
            boolean overlayPath = StringsKt.startsWith(uri, "/api/overlays", false)
                    || StringsKt.startsWith(request.getUri(), "/api/overlay-assets", false)
                    || StringsKt.startsWith(request.getUri(), "/overlay-assets/", false)
                    || Intrinsics.areEqual(request.getUri(), "/overlay-layer.html");
            // Overlay features are only available with a subscription.
            if (overlayPath && !((Boolean) this.overlaySubscription.invoke())) {
                // GET /api/overlays still answers 200 with version 1, available false and an empty
                // layers array; every other gated request gets 403 with code
                // overlay_subscription_required.
                if (Intrinsics.areEqual(request.getUri(), "/api/overlays") && request.getMethod() == get) {
                    JSONObject emptyOverlays = new JSONObject().put("version", 1).put("available", false).put("fullFrame", true).put("layers", new JSONArray());
                    Intrinsics.checkNotNullExpressionValue(emptyOverlays, "put(...)");
                    return jsonResponse(ok, emptyOverlays);
                }
                JSONObject put2 = new JSONObject().put("success", false).put("available", false).put("code", "overlay_subscription_required").put("error", "The overlay editor is for paid subscribers.");
                Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
                return jsonResponse(forbidden, put2);
            }
            // Query parameters seed the body for every method; a POST with a non-empty JSON body
            // replaces it entirely, so the parameters are then dropped.
            JSONObject body = new JSONObject();
            for (Map.Entry entry : request.getParms().entrySet()) {
                body.put((String) entry.getKey(), (String) entry.getValue());
            }
            if (request.getMethod() == post) {
                // The token header must match exactly; a missing header yields null and fails the
                // comparison.
                if (!Intrinsics.areEqual(((HashMap) request.getHeaders()).get("x-talravio-token"), this.csrfToken)) {
                    return jsonError(forbidden, "Invalid request token");
                }
                // An Origin header is optional, but when sent it must pass isRootHttpUrl against
                // the request's Host value, which is empty when absent.
                String origin = (String) ((HashMap) request.getHeaders()).get("origin");
                if (origin != null) {
                    String requestHost = (String) ((HashMap) request.getHeaders()).get("host");
                    if (!EncoderUtils.isRootHttpUrl(origin, requestHost == null ? "" : requestHost)) {
                        return jsonError(forbidden, "Cross-origin changes are not allowed");
                    }
                }
                // Any Transfer-Encoding header is refused before the declared Content-Length is
                // read and checked against the size limits below.
                if (((HashMap) request.getHeaders()).containsKey("transfer-encoding")) {
                    return jsonError(badRequest, "Chunked requests are not supported");
                }
                // A missing Content-Length counts as 0; a non-numeric one throws
                // IllegalArgumentException, which the catch below turns into a 400 with that
                // message.
                String contentLength = (String) ((HashMap) request.getHeaders()).get("content-length");
                long length;
                if (contentLength != null) {
                    Long parsed = StringsKt.toLongOrNull(contentLength);
                    if (parsed == null) {
                        throw new IllegalArgumentException("Invalid Content-Length");
                    }
                    length = parsed.longValue();
                } else {
                    length = 0L;
                }
                boolean assetUpload = Intrinsics.areEqual(request.getUri(), "/api/overlay-assets");
                // Per-path upper bounds in bytes: overlay asset uploads 67125248 (64 MiB plus 16
                // KiB), input video 67108864 (64 MiB), overlay save or validate 262144 (256 KiB),
                // IR import 540672 (528 KiB), anything else 65536 (64 KiB). For example, a
                // 70000-byte POST to /api/set-wifi fails with "Invalid request size".
                long limit = assetUpload ? 67125248L : Intrinsics.areEqual(request.getUri(), "/api/input-video") ? 67108864L : CollectionsKt.listOf(new String[]{"/api/overlays", "/api/overlays/validate"}).contains(request.getUri()) ? 262144L : Intrinsics.areEqual(request.getUri(), "/api/ir/import") ? 540672L : 65536L;
                // A negative value such as "-5" parses successfully and is rejected here too.
                if (0L > length || length > limit) {
                    return jsonError(badRequest, "Invalid request size");
                }
                if (Intrinsics.areEqual(request.getUri(), "/api/input-video")) {
                    // The Content-Type must equal video/mp4 exactly, so a value with parameters is
                    // refused; the raw input stream and declared length go straight to the video
                    // handler without parseBody.
                    if (!Intrinsics.areEqual(((HashMap) request.getHeaders()).get("content-type"), "video/mp4")) {
                        return jsonError(badRequest, "Send an MP4 video");
                    }
                    InputStream stream = request.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(stream, "getInputStream(...)");
                    return jsonResponse(ok, (JSONObject) this.inputVideoHandler.invoke(stream, length));
                }
                if (assetUpload) {
                    String uploadType = (String) ((HashMap) request.getHeaders()).get("content-type");
                    // Needs a non-empty body and a Content-Type starting with
                    // "multipart/form-data;", the semicolon before the boundary parameter; the
                    // whole session goes to the upload handler, which does its own parsing.
                    if (length == 0L || !StringsKt.startsWith(uploadType == null ? "" : uploadType, "multipart/form-data;", false)) {
                        return jsonError(badRequest, "Upload a multipart file");
                    }
                    return jsonResponse(ok, (JSONObject) this.uploadHandler.invoke(request));
                }
                // Checked before JSON parsing because an empty POST would otherwise keep the
                // query-parameter body and reach settingsUpdater.
                if (Intrinsics.areEqual(request.getUri(), "/api/update-settings") && length == 0L) {
                    return jsonError(badRequest, "JSON settings body required");
                }
                // A zero-length POST skips parsing and keeps the query-parameter body.
                if (length > 0L) {
                    String contentType = (String) ((HashMap) request.getHeaders()).get("content-type");
                    String mediaType;
                    if (contentType != null) {
                        // Parameters after ';' are cut and whitespace trimmed, so
                        // "application/json; charset=utf-8" becomes "application/json"; no
                        // Content-Type gives null and is refused.
                        mediaType = StringsKt.trim(StringsKt.substringBefore(contentType, ';', contentType)).toString();
                    } else {
                        mediaType = null;
                    }
                    if (!Intrinsics.areEqual(mediaType, "application/json")) {
                        return jsonError(badRequest, "Send application/json");
                    }
                    HashMap files = new HashMap();
                    // NanoHTTPD stores a non-form body under the "postData" key; its absence
                    // throws IllegalArgumentException, giving a 400.
                    request.parseBody(files);
                    String postData = (String) files.get("postData");
                    if (postData == null) {
                        throw new IllegalArgumentException("JSON body required");
                    }
                    // Malformed JSON throws JSONException, answered as 400 by the catch below.
                    body = new JSONObject(postData);
                }
            }
            // A GET reaches routing with only query parameters in its body; protected action URIs
            // are refused here.
            if (request.getMethod() == get && csrfProtectedPaths.contains(request.getUri())) {
                return jsonError(Response.Status.METHOD_NOT_ALLOWED, "Use POST");
            }
            if (request.getMethod() == get && CollectionsKt.listOf(new String[]{"/", "/index.html"}).contains(request.getUri())) {
                // HTML pages have every __CSRF_TOKEN__ placeholder replaced with this instance's
                // token and are marked no-store. The index is served even if its HTML is empty,
                // while the IR, remote, editor, layer and EPG pages fall through to later handlers
                // when theirs is empty.
                Response response = newFixedLengthResponse(ok, "text/html; charset=utf-8", StringsKt.replace(this.indexHtml, "__CSRF_TOKEN__", this.csrfToken, false));
                response.addHeader("Cache-Control", "no-store");
                return response;
            }
            if (request.getMethod() == get && Intrinsics.areEqual(request.getUri(), "/ir") && this.irHtml.length() > 0) {
                Response irResponse = newFixedLengthResponse(ok, "text/html; charset=utf-8", StringsKt.replace(this.irHtml, "__CSRF_TOKEN__", this.csrfToken, false));
                irResponse.addHeader("Cache-Control", "no-store");
                return irResponse;
            }
            if (request.getMethod() == get && Intrinsics.areEqual(request.getUri(), "/remote") && this.remoteHtml.length() > 0) {
                Response remoteResponse = newFixedLengthResponse(ok, "text/html; charset=utf-8", StringsKt.replace(this.remoteHtml, "__CSRF_TOKEN__", this.csrfToken, false));
                remoteResponse.addHeader("Cache-Control", "no-store");
                return remoteResponse;
            }
            if (request.getMethod() == get && Intrinsics.areEqual(request.getUri(), "/api/info")) {
                return jsonResponse(ok, (JSONObject) this.infoProvider.invoke());
            }
            RequestHandler requestHandler = this.apiHandler;
            // Status asks the API handler first and falls back to the info object when that
            // returns null.
            if (request.getMethod() == get && CollectionsKt.listOf(new String[]{"/api/status", "/status"}).contains(request.getUri())) {
                String statusUri = request.getUri();
                Intrinsics.checkNotNullExpressionValue(statusUri, "getUri(...)");
                Method method = request.getMethod();
                Intrinsics.checkNotNullExpressionValue(method, "getMethod(...)");
                JSONObject statusJson = (JSONObject) requestHandler.invoke(statusUri, method, body);
                if (statusJson == null) {
                    statusJson = (JSONObject) this.infoProvider.invoke();
                }
                return jsonResponse(ok, statusJson);
            }
            if (request.getMethod() == get && Intrinsics.areEqual(request.getUri(), "/api/get-settings")) {
                return jsonResponse(ok, (JSONObject) this.settingsProvider.invoke());
            }
            if (request.getMethod() == get && CollectionsKt.listOf(new String[]{"/overlays", "/overlay-editor"}).contains(request.getUri()) && this.overlayEditorHtml.length() > 0) {
                Response editorResponse = newFixedLengthResponse(ok, "text/html; charset=utf-8", StringsKt.replace(this.overlayEditorHtml, "__CSRF_TOKEN__", this.csrfToken, false));
                editorResponse.addHeader("Cache-Control", "no-store");
                return editorResponse;
            }
            if (request.getMethod() == get && Intrinsics.areEqual(request.getUri(), "/overlay-layer.html") && this.overlayLayerHtml.length() > 0) {
                Response layerResponse = newFixedLengthResponse(ok, "text/html; charset=utf-8", StringsKt.replace(this.overlayLayerHtml, "__CSRF_TOKEN__", this.csrfToken, false));
                layerResponse.addHeader("Cache-Control", "no-store");
                return layerResponse;
            }
            if (request.getMethod() == get && CollectionsKt.listOf(new String[]{"/epg", "/epg.html"}).contains(request.getUri()) && this.epgHtml.length() > 0) {
                Response epgResponse = newFixedLengthResponse(ok, "text/html; charset=utf-8", StringsKt.replace(this.epgHtml, "__CSRF_TOKEN__", this.csrfToken, false));
                epgResponse.addHeader("Cache-Control", "no-store");
                return epgResponse;
            }
            // settingsUpdater receives the parsed JSON body; any exception it throws is mapped by
            // the catch blocks, otherwise a fixed success message is returned.
            if (request.getMethod() == post && Intrinsics.areEqual(request.getUri(), "/api/update-settings")) {
                this.settingsUpdater.invoke(body);
                JSONObject put = new JSONObject().put("success", true).put("message", "Settings saved. Check capture status for any required Android device approval.");
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                return jsonResponse(ok, put);
            }
            CounterHolder apiRouter = this.controllerHandler;
            String controllerUri = request.getUri();
            Intrinsics.checkNotNullExpressionValue(controllerUri, "getUri(...)");
            Method controllerMethod = request.getMethod();
            Intrinsics.checkNotNullExpressionValue(controllerMethod, "getMethod(...)");
            // The controller handler may return a complete Response; otherwise the API handler may
            // return a JSONObject, sent as 200. Null from either means the URI is not theirs.
            Response controllerResponse = (Response) apiRouter.invoke(controllerUri, controllerMethod, body);
            if (controllerResponse != null) {
                return controllerResponse;
            }
            String apiUri = request.getUri();
            Intrinsics.checkNotNullExpressionValue(apiUri, "getUri(...)");
            Method apiMethod = request.getMethod();
            Intrinsics.checkNotNullExpressionValue(apiMethod, "getMethod(...)");
            JSONObject apiResult = (JSONObject) requestHandler.invoke(apiUri, apiMethod, body);
            if (apiResult != null) {
                return jsonResponse(ok, apiResult);
            }
            Response.Status notImplemented = Response.Status.NOT_IMPLEMENTED;
            // Only GET goes on to plugin pages and then static files; an unmatched GET under /api/
            // gets 501, and any other unmatched GET gets 404.
            if (request.getMethod() == get) {
                Response pluginResponse = (Response) this.pluginHandler.invoke(request);
                if (pluginResponse != null) {
                    return pluginResponse;
                }
                String fileUri = request.getUri();
                Intrinsics.checkNotNullExpressionValue(fileUri, "getUri(...)");
                Response fileResponse = (Response) this.staticFileHandler.invoke(fileUri);
                if (fileResponse != null) {
                    return fileResponse;
                }
                String missingUri = request.getUri();
                Intrinsics.checkNotNullExpressionValue(missingUri, "getUri(...)");
                return jsonError(StringsKt.startsWith(missingUri, "/api/", false) ? notImplemented : Response.Status.NOT_FOUND, "Not supported on Android: " + request.getUri());
            }
            // An unmatched POST always gets 501.
            return jsonError(notImplemented, "Not supported on Android: " + request.getUri());
        } catch (IllegalArgumentException ex) {
            // Covers a bad Content-Length, a missing JSON body and argument checks thrown by
            // handlers.
            String message = ex.getMessage();
            return jsonError(badRequest, message == null ? "Invalid request" : message);
        } catch (JSONException ex) {
            String message = ex.getMessage();
            return jsonError(badRequest, message == null ? "Invalid JSON" : message);
        } catch (Exception ex) {
            // Unexpected failures are logged with the exception before a 500 reply that carries
            // its message.
            DiagnosticLog.INSTANCE.error("Management request failed: " + ex);
            String message = ex.getMessage();
            if (message == null) {
                message = "Management request failed";
            }
            return jsonError(Response.Status.INTERNAL_ERROR, message);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
