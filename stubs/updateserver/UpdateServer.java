package updateserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's update server (the fixed https update host). It publishes one APK for a
 * role and serves GET /android-ROLE/latest.json, the manifest with the APK's SHA-256 worked out
 * from its bytes, and GET /android-ROLE/viewdeck-ROLE-SHA256.apk, the file as it is on disk when
 * asked for. Anything else is 404. It listens on plain HTTP on this machine; the manifest names
 * the APK under the public address given, which is pointed at this server from outside the app.
 */
public final class UpdateServer extends NanoHTTPD {
    public final String publicUrl;
    public final String role;
    private volatile File apk;
    private volatile JSONObject manifest;

    public UpdateServer(int port, String publicUrl, String role) {
        super("127.0.0.1", port);
        this.publicUrl = publicUrl;
        this.role = role;
    }

    /** Publishes the APK as the latest release of the role. */
    public synchronized void publish(File file, String applicationId, int versionCode, String versionName) throws IOException, JSONException {
        String sha256 = sha256(Files.readAllBytes(file.toPath()));
        apk = file;
        manifest = new JSONObject().put("applicationId", applicationId).put("versionCode", versionCode)
                .put("versionName", versionName).put("sha256", sha256)
                .put("apk", publicUrl + apkPath(sha256));
    }

    private String apkPath(String sha256) {
        return "/android-" + role + "/viewdeck-" + role + "-" + sha256 + ".apk";
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public Response serve(IHTTPSession session) {
        JSONObject latest = manifest;
        File file = apk;
        if (session.getMethod() == Method.GET && latest != null) {
            if (session.getUri().equals("/android-" + role + "/latest.json")) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", latest.toString());
            }
            if (session.getUri().equals(apkPath(latest.optString("sha256")))) {
                try {
                    InputStream input = new FileInputStream(file);
                    return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", input, file.length());
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
