package us.talravio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ManagementServiceTest {
    private ServiceController<ManagementService> controller;

    @Before public void start() {
        new Host().registerEncoder();
        controller = Robolectric.buildService(ManagementService.class).create().startCommand(0, 1);
    }

    @After public void stop() {
        controller.destroy();
    }

    /** Sends the request line and headers as given, with a body, and returns status and body. */
    static String[] raw(String head, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            // Connection: close makes the server close the socket after replying, so readAllBytes
            // on the next line returns instead of blocking.
            socket.getOutputStream().write((head + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The status is characters 9 to 12, right after "HTTP/1.1 ": "HTTP/1.1 403 Forbidden"
            // gives "403". The body is everything after the first blank line.
            return new String[]{reply.substring(9, 12), reply.substring(reply.indexOf("\r\n\r\n") + 4)};
        }
    }

    @Test public void servesPageInfoAndStatus() throws Exception {
        // The test requires lastStatus to be empty on a freshly started service, before any
        // request.
        assertEquals("", ManagementService.lastStatus);
        String[] page = Host.request("GET", "/", null, null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("window.TALRAVIO_TOKEN='"));
        String[] info = Host.request("GET", "/api/info", null, null, null);
        assertEquals(info[1], "200", info[0]);
        assertEquals("encoder", new JSONObject(info[1]).getString("device_type"));
        String[] status = Host.request("GET", "/api/status", null, null, null);
        assertEquals("200", status[0]);
        assertTrue(status[1], new JSONObject(status[1]).has("state"));
    }

    @Test public void savesSettingsPostedWithThePageToken() throws Exception {
        String[] saved = Host.request("POST", "/api/update-settings", Host.token(), "application/json", "{\"unit_name\":\"Den\",\"stream\":{\"bitrate\":3000}}");
        assertEquals(saved[1], "200", saved[0]);
        JSONObject settings = new JSONObject(Host.request("GET", "/api/get-settings", null, null, null)[1]);
        assertEquals("Den", settings.getString("unit_name"));
        assertEquals(3000, settings.getJSONObject("stream").getInt("bitrate"));
        // The saved unit_name must also appear as product_name in /api/info, so a rename has to
        // reach both endpoints.
        assertEquals("Den", new JSONObject(Host.request("GET", "/api/info", null, null, null)[1]).getString("product_name"));
    }

    @Test public void refusesBadSettingsAndChangesNothing() throws Exception {
        String before = Host.request("GET", "/api/get-settings", null, null, null)[1];
        String token = Host.token();
        // Each body is wrong in one way: a bitrate of 5, an unknown key, an oversized resolution,
        // a malformed IP, a null name, or a non-object channel mapping.
        for (String bad : new String[]{"{\"stream\":{\"bitrate\":5}}", "{\"colour\":\"red\"}", "{\"stream\":{\"resolution\":\"8000x8000\"}}",
                "{\"settings\":{\"connected_device_ip\":\"1.2.3\"}}", "{\"unit_name\":null}",
                "{\"epg_prefs\":{\"view\":\"default\",\"favorites\":{},\"hidden\":{},\"channel_mappings\":5}}"}) {
            String[] reply = Host.request("POST", "/api/update-settings", token, "application/json", bad);
            assertEquals(bad + " " + reply[1], "400", reply[0]);
            assertEquals(false, new JSONObject(reply[1]).getBoolean("success"));
        }
        // Comparing the whole settings document before and after shows that none of the refused
        // bodies was partly applied.
        assertEquals(before, Host.request("GET", "/api/get-settings", null, null, null)[1]);
    }

    @Test public void enforcesTheRequestRules() throws Exception {
        String token = Host.token();
        String post = "POST /api/update-settings HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nX-TalraVio-Token: " + token + "\r\nContent-Type: application/json";
        String body = "{\"unit_name\":\"Den\"}";
        // A foreign Host header is refused even on a read, while localhost with the server's port
        // is accepted.
        assertEquals("403", raw("GET /api/info HTTP/1.1\r\nHost: example.com", "")[0]);
        assertEquals("200", raw("GET /api/info HTTP/1.1\r\nHost: localhost:8080", "")[0]);
        assertEquals("405", Host.request("PUT", "/api/info", null, null, null)[0]);
        assertEquals("405", Host.request("GET", "/api/update-settings", null, null, null)[0]);
        assertEquals("403", Host.request("POST", "/api/update-settings", null, "application/json", body)[0]);
        assertEquals("403", Host.request("POST", "/api/update-settings", token + "0", "application/json", body)[0]);
        // Content-Length 19 matches the body {"unit_name":"Den"} exactly, so only the foreign
        // Origin can cause the 403.
        assertEquals("403", raw(post + "\r\nOrigin: http://evil.example\r\nContent-Length: 19", body)[0]);
        // A chunked body is refused; 13 is the chunk size in hex, that is 19 bytes.
        assertEquals("400", raw(post + "\r\nTransfer-Encoding: chunked", "13\r\n" + body + "\r\n0\r\n\r\n")[0]);
        // 65537 is one byte past 64 KiB, so a declared length just over that size is refused.
        assertEquals("400", raw(post + "\r\nContent-Length: 65537", body)[0]);
        assertEquals("400", raw(post + "\r\nContent-Length: ten", body)[0]);
        assertEquals("400", raw(post + "\r\nContent-Length: 0", "")[0]);
        assertEquals("400", Host.request("POST", "/api/update-settings", token, "text/plain", body)[0]);
        assertEquals("400", Host.request("POST", "/api/update-settings", token, "application/json", "{unit_name")[0]);
        assertEquals("400", Host.request("POST", "/api/input-video", token, "video/webm", "webm")[0]);
        // The reboot endpoint answers 501 even to a valid, tokened request.
        assertEquals("501", Host.request("POST", "/api/reboot", token, "application/json", "{}")[0]);
        // None of the refused posts above may have changed the default unit name.
        assertEquals("TalraVio Android Encoder", new JSONObject(Host.request("GET", "/api/get-settings", null, null, null)[1]).getString("unit_name"));
        // The same post with the server's own Origin succeeds; it comes last so the default-name
        // check above still holds.
        assertEquals("200", raw(post + "\r\nOrigin: http://127.0.0.1:8080\r\nContent-Length: 19", body)[0]);
    }

    @Test public void upkeepSamplesTheDevice() throws Exception {
        JSONObject telemetry = new JSONObject();
        // Polls /api/info every 50 ms for up to five seconds, because app_memory_mb is only
        // present once the service has taken a sample.
        for (long end = System.currentTimeMillis() + 5000; !telemetry.has("app_memory_mb") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            telemetry = new JSONObject(Host.request("GET", "/api/info", null, null, null)[1]).getJSONObject("android_telemetry");
        }
        // optDouble gives NaN for a missing key, and NaN > 0 is false, so a timeout fails here and
        // prints the telemetry.
        assertTrue(telemetry.toString(), telemetry.optDouble("app_memory_mb") > 0);
    }
}
