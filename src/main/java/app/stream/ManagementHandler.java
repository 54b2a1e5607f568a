package app.stream;

import java.io.BufferedInputStream;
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
import app.uvc.DiagnosticLog;
import http.ConnectionRegistry;

public final class ManagementHandler extends x1.m_2 {
    /**
     * GET requests to these state-changing paths are refused with 405, so they run only through
     * the POST branch, which checks the token.
     */
    public static final Set csrfProtectedPaths = k.g_2.G(new String[]{"/api/update-settings", "/api/do-update", "/api/reboot", "/api/reset-usb-power", "/api/overlay-assets/delete", "/api/overlay-assets/manage", "/api/overlays/validate", "/api/overlays/control", "/api/overlays/widget-feed", "/api/controller/tune", "/api/controller/xmltv/fetch", "/api/epg/fetch", "/api/clear-uploads", "/api/upload", "/api/input-video", "/api/set-wifi", "/api/play-sfx", "/api/update-mediamtx", "/api/android/setup", "/api/ir/permission", "/api/ir/recover", "/api/ir/install", "/api/ir/uninstall", "/api/ir/select", "/api/ir/send", "/api/ir/tune", "/api/ir/import", "/api/ir/alias"});
    public final String indexHtml;
    public final ApiRouter infoProvider;
    public final ApiRouter settingsProvider;
    public final RequestHandler staticFileHandler;
    public final RequestHandler apiHandler;
    public final Dispatcher allowedHosts;
    public final String overlayEditorHtml;
    public final String overlayLayerHtml;
    public final String epgHtml;
    public final ApiRouter uploadHandler;
    public final ApiRouter pluginHandler;
    public final ApiRouter controllerHandler;
    public final String irHtml;
    public final String remoteHtml;
    public final Dispatcher overlaySubscription;
    public final ApiRouter inputVideoHandler;
    public final RequestHandler settingsUpdater;
    public final String csrfToken;

    public ManagementHandler(String indexHtml, ApiRouter infoProvider, ApiRouter settingsProvider, RequestHandler staticFileHandler, RequestHandler apiHandler, Dispatcher allowedHosts, String overlayEditorHtml, String overlayLayerHtml, String epgHtml, ApiRouter uploadHandler, ApiRouter pluginHandler, ApiRouter controllerHandler, String irHtml, String remoteHtml, Dispatcher overlaySubscription, ApiRouter inputVideoHandler, RequestHandler settingsUpdater) {
        c = new ConnectionRegistry();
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
        // The token is made once per handler instance, so pages served before a new handler is
        // created carry a token that no longer matches.
        this.csrfToken = z1.d_2.V(tokenBytes, "", new Dispatcher(21));
    }

    /**
     * Builds {"success":false,"error":message}. The catch rethrows the checked JSONException from
     * put unchanged, without declaring it.
     */
    public static final x1.j_2 jsonError(x1.i_2 status, String message) {
        try {
            JSONObject put = new JSONObject().put("success", false).put("error", message);
            h2.f_2.d(put, "put(...)");
            return jsonResponse(status, put);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Every JSON reply is marked no-store so clients always refetch live state.
     */
    public static final x1.j_2 jsonResponse(x1.i_2 status, JSONObject json) {
        x1.j_2 response = x1.m_2.c(status, "application/json", json.toString());
        response.a("Cache-Control", "no-store");
        return response;
    }

    @Override
    public final x1.j_2 e(x1.e_2 request) {
        x1.f_2 post = x1.f_2.POST;
        x1.f_2 get = x1.f_2.GET;
        x1.i_2 badRequest = x1.i_2.BAD_REQUEST;
        x1.i_2 forbidden = x1.i_2.FORBIDDEN;
        x1.i_2 ok = x1.i_2.OK;
        try {
            // An empty allow-list turns the Host check off. Otherwise the Host header's host, with
            // any port removed by URI.getHost, must be in the list.
            List list = (List) this.allowedHosts.check();
            String hostHeader = (String) ((HashMap) request.g()).get("host");
            String host = new URI("http://".concat(hostHeader == null ? "" : hostHeader)).getHost();
            if (!list.isEmpty() && !list.contains(host)) {
                return jsonError(forbidden, "Use the encoder's local IP address");
            }
            // All other methods are rejected before any body is read.
            if (!z1.f_2.L(new x1.f_2[]{get, post}).contains(request.i())) {
                return jsonError(x1.i_2.METHOD_NOT_ALLOWED, "Use GET or POST");
            }
            String uri = request.k();
            h2.f_2.d(uri, "getUri(...)");
            boolean overlayPath = o2.p_2.W(uri, "/api/overlays")
                    || o2.p_2.W(request.k(), "/api/overlay-assets")
                    || o2.p_2.W(request.k(), "/overlay-assets/")
                    || h2.f_2.a(request.k(), "/overlay-layer.html");
            // Overlay features are only available with a subscription.
            if (overlayPath && !((Boolean) this.overlaySubscription.check())) {
                // A GET on the overlay list answers 200 with an empty layer list rather than 403,
                // so the page that asks for it can still load.
                if (h2.f_2.a(request.k(), "/api/overlays") && request.i() == get) {
                    JSONObject emptyOverlays = new JSONObject().put("version", 1).put("available", false).put("fullFrame", true).put("layers", new JSONArray());
                    h2.f_2.d(emptyOverlays, "put(...)");
                    return jsonResponse(ok, emptyOverlays);
                }
                JSONObject put2 = new JSONObject().put("success", false).put("available", false).put("code", "overlay_subscription_required").put("error", "The overlay editor is for paid subscribers.");
                h2.f_2.d(put2, "put(...)");
                return jsonResponse(forbidden, put2);
            }
            JSONObject body = new JSONObject();
            // Query parameters form the body by default. A POST with a non-empty JSON body
            // replaces them entirely.
            for (Map.Entry entry : (Set<Map.Entry>) request.j().entrySet()) {
                body.put((String) entry.getKey(), (String) entry.getValue());
            }
            if (request.i() == post) {
                // The header must match the per-instance token exactly. A missing header fails.
                if (!h2.f_2.a(((HashMap) request.g()).get("x-talravio-token"), this.csrfToken)) {
                    return jsonError(forbidden, "Invalid request token");
                }
                String origin = (String) ((HashMap) request.g()).get("origin");
                // A request without Origin passes. When Origin is present, isRootHttpUrl must
                // accept it against the Host header.
                if (origin != null) {
                    String requestHost = (String) ((HashMap) request.g()).get("host");
                    if (!EncoderUtils.isRootHttpUrl(origin, requestHost == null ? "" : requestHost)) {
                        return jsonError(forbidden, "Cross-origin changes are not allowed");
                    }
                }
                // Chunked bodies are refused because the size limit below trusts Content-Length.
                if (((HashMap) request.g()).containsKey("transfer-encoding")) {
                    return jsonError(badRequest, "Chunked requests are not supported");
                }
                String contentLength = (String) ((HashMap) request.g()).get("content-length");
                long length;
                // A missing Content-Length counts as 0. A value that does not parse is answered as
                // 400 by the IllegalArgumentException handler.
                if (contentLength != null) {
                    Long parsed = o2.o_2.Q(contentLength);
                    if (parsed == null) {
                        throw new IllegalArgumentException("Invalid Content-Length");
                    }
                    length = parsed.longValue();
                } else {
                    length = 0L;
                }
                boolean assetUpload = h2.f_2.a(request.k(), "/api/overlay-assets");
                // Limits in bytes: asset upload 67125248 (64 MiB plus 16 KiB), input video
                // 67108864 (64 MiB), overlay save or validate 262144 (256 KiB), IR import 540672
                // (528 KiB), anything else 65536 (64 KiB).
                long limit = assetUpload ? 67125248L : h2.f_2.a(request.k(), "/api/input-video") ? 67108864L : z1.f_2.L(new String[]{"/api/overlays", "/api/overlays/validate"}).contains(request.k()) ? 262144L : h2.f_2.a(request.k(), "/api/ir/import") ? 540672L : 65536L;
                // Negative lengths are also refused here.
                if (0L > length || length > limit) {
                    return jsonError(badRequest, "Invalid request size");
                }
                // The video body goes to the handler as a raw stream together with the checked
                // length. It is never parsed as JSON.
                if (h2.f_2.a(request.k(), "/api/input-video")) {
                    if (!h2.f_2.a(((HashMap) request.g()).get("content-type"), "video/mp4")) {
                        return jsonError(badRequest, "Send an MP4 video");
                    }
                    BufferedInputStream stream = request.h();
                    h2.f_2.d(stream, "getInputStream(...)");
                    return jsonResponse(ok, (JSONObject) this.inputVideoHandler.upload(stream, length));
                }
                if (assetUpload) {
                    String uploadType = (String) ((HashMap) request.g()).get("content-type");
                    // An asset upload needs a non-empty multipart body.
                    if (length == 0L || !o2.p_2.W(uploadType == null ? "" : uploadType, "multipart/form-data;")) {
                        return jsonError(badRequest, "Upload a multipart file");
                    }
                    return jsonResponse(ok, (JSONObject) this.uploadHandler.handle(request));
                }
                // Settings updates need a body, so a POST carrying only query parameters is
                // refused.
                if (h2.f_2.a(request.k(), "/api/update-settings") && length == 0L) {
                    return jsonError(badRequest, "JSON settings body required");
                }
                if (length > 0L) {
                    String contentType = (String) ((HashMap) request.g()).get("content-type");
                    String mediaType;
                    if (contentType != null) {
                        mediaType = o2.h_2.q0(o2.h_2.o0(contentType, ';')).toString();
                    } else {
                        mediaType = null;
                    }
                    // Any other media type, or a missing Content-Type, is refused whenever the
                    // body is non-empty.
                    if (!h2.f_2.a(mediaType, "application/json")) {
                        return jsonError(badRequest, "Send application/json");
                    }
                    HashMap files = new HashMap();
                    request.l(files);
                    String postData = (String) files.get("postData");
                    // No postData entry means no JSON body was read. This becomes a 400 through
                    // the IllegalArgumentException handler.
                    if (postData == null) {
                        throw new IllegalArgumentException("JSON body required");
                    }
                    body = new JSONObject(postData);
                }
            }
            // This check comes after body parsing but before any page or API routing.
            if (request.i() == get && csrfProtectedPaths.contains(request.k())) {
                return jsonError(x1.i_2.METHOD_NOT_ALLOWED, "Use POST");
            }
            if (request.i() == get && z1.f_2.L(new String[]{"/", "/index.html"}).contains(request.k())) {
                // Pages get the token substituted for __CSRF_TOKEN__ and are not cached. That
                // keeps the token they embed in step with the running handler.
                x1.j_2 response = x1.m_2.c(ok, "text/html; charset=utf-8", o2.p_2.U(this.indexHtml, "__CSRF_TOKEN__", this.csrfToken));
                response.a("Cache-Control", "no-store");
                return response;
            }
            // An empty page string disables that page, and the request falls through to later
            // routes.
            if (request.i() == get && h2.f_2.a(request.k(), "/ir") && this.irHtml.length() > 0) {
                x1.j_2 irResponse = x1.m_2.c(ok, "text/html; charset=utf-8", o2.p_2.U(this.irHtml, "__CSRF_TOKEN__", this.csrfToken));
                irResponse.a("Cache-Control", "no-store");
                return irResponse;
            }
            if (request.i() == get && h2.f_2.a(request.k(), "/remote") && this.remoteHtml.length() > 0) {
                x1.j_2 remoteResponse = x1.m_2.c(ok, "text/html; charset=utf-8", o2.p_2.U(this.remoteHtml, "__CSRF_TOKEN__", this.csrfToken));
                remoteResponse.a("Cache-Control", "no-store");
                return remoteResponse;
            }
            if (request.i() == get && h2.f_2.a(request.k(), "/api/info")) {
                return jsonResponse(ok, (JSONObject) this.infoProvider.get());
            }
            RequestHandler requestHandler = this.apiHandler;
            if (request.i() == get && z1.f_2.L(new String[]{"/api/status", "/status"}).contains(request.k())) {
                String statusUri = request.k();
                h2.f_2.d(statusUri, "getUri(...)");
                x1.f_2 method = request.i();
                h2.f_2.d(method, "getMethod(...)");
                // If the API router has nothing for status, the info object is returned instead.
                JSONObject statusJson = (JSONObject) requestHandler.routeApi(statusUri, method, body);
                if (statusJson == null) {
                    statusJson = (JSONObject) this.infoProvider.get();
                }
                return jsonResponse(ok, statusJson);
            }
            if (request.i() == get && h2.f_2.a(request.k(), "/api/get-settings")) {
                return jsonResponse(ok, (JSONObject) this.settingsProvider.get());
            }
            if (request.i() == get && z1.f_2.L(new String[]{"/overlays", "/overlay-editor"}).contains(request.k()) && this.overlayEditorHtml.length() > 0) {
                x1.j_2 editorResponse = x1.m_2.c(ok, "text/html; charset=utf-8", o2.p_2.U(this.overlayEditorHtml, "__CSRF_TOKEN__", this.csrfToken));
                editorResponse.a("Cache-Control", "no-store");
                return editorResponse;
            }
            if (request.i() == get && h2.f_2.a(request.k(), "/overlay-layer.html") && this.overlayLayerHtml.length() > 0) {
                x1.j_2 layerResponse = x1.m_2.c(ok, "text/html; charset=utf-8", o2.p_2.U(this.overlayLayerHtml, "__CSRF_TOKEN__", this.csrfToken));
                layerResponse.a("Cache-Control", "no-store");
                return layerResponse;
            }
            if (request.i() == get && z1.f_2.L(new String[]{"/epg", "/epg.html"}).contains(request.k()) && this.epgHtml.length() > 0) {
                x1.j_2 epgResponse = x1.m_2.c(ok, "text/html; charset=utf-8", o2.p_2.U(this.epgHtml, "__CSRF_TOKEN__", this.csrfToken));
                epgResponse.a("Cache-Control", "no-store");
                return epgResponse;
            }
            if (request.i() == post && h2.f_2.a(request.k(), "/api/update-settings")) {
                this.settingsUpdater.dispatch(body);
                JSONObject put = new JSONObject().put("success", true).put("message", "Settings saved. Check capture status for any required Android device approval.");
                h2.f_2.d(put, "put(...)");
                return jsonResponse(ok, put);
            }
            ApiRouter apiRouter = this.controllerHandler;
            String controllerUri = request.k();
            h2.f_2.d(controllerUri, "getUri(...)");
            x1.f_2 controllerMethod = request.i();
            h2.f_2.d(controllerMethod, "getMethod(...)");
            // The controller router is tried before the general API router. A null result means it
            // did not handle the request.
            x1.j_2 controllerResponse = (x1.j_2) apiRouter.handleControllerRequest(controllerUri, controllerMethod, body);
            if (controllerResponse != null) {
                return controllerResponse;
            }
            String apiUri = request.k();
            h2.f_2.d(apiUri, "getUri(...)");
            x1.f_2 apiMethod = request.i();
            h2.f_2.d(apiMethod, "getMethod(...)");
            JSONObject apiResult = (JSONObject) requestHandler.routeApi(apiUri, apiMethod, body);
            if (apiResult != null) {
                return jsonResponse(ok, apiResult);
            }
            x1.i_2 notImplemented = x1.i_2.NOT_IMPLEMENTED;
            if (request.i() == get) {
                // Plugins are tried before static files, so a plugin path hides a file with the
                // same path.
                x1.j_2 pluginResponse = (x1.j_2) this.pluginHandler.handle(request);
                if (pluginResponse != null) {
                    return pluginResponse;
                }
                String fileUri = request.k();
                h2.f_2.d(fileUri, "getUri(...)");
                x1.j_2 fileResponse = (x1.j_2) this.staticFileHandler.dispatch(fileUri);
                if (fileResponse != null) {
                    return fileResponse;
                }
                String missingUri = request.k();
                h2.f_2.d(missingUri, "getUri(...)");
                // Unmatched GETs on API paths report 501, other paths 404. Unmatched POSTs always
                // get 501.
                return jsonError(o2.p_2.W(missingUri, "/api/") ? notImplemented : x1.i_2.NOT_FOUND, "Not supported on Android: " + request.k());
            }
            return jsonError(notImplemented, "Not supported on Android: " + request.k());
        } catch (IllegalArgumentException ex) {
            String message = ex.getMessage();
            return jsonError(badRequest, message == null ? "Invalid request" : message);
        } catch (JSONException ex) {
            String message = ex.getMessage();
            return jsonError(badRequest, message == null ? "Invalid JSON" : message);
        } catch (Exception ex) {
            DiagnosticLog.INSTANCE.error("Management request failed: " + ex);
            String message = ex.getMessage();
            if (message == null) {
                message = "Management request failed";
            }
            return jsonError(x1.i_2.INTERNAL_ERROR, message);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
