package us.talravio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
        controller = Robolectric.buildService(ManagementService.class).create().startCommand(0, 1);
    }

    @After public void stop() {
        controller.destroy();
    }

    static String[] request(String method, String path, String token, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("X-TalraVio-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        return new String[]{String.valueOf(code), bytes.toString(StandardCharsets.UTF_8)};
    }

    @Test public void servesPageInfoAndStatus() throws Exception {
        assertEquals("", ManagementService.lastStatus);
        String[] page = request("GET", "/", null, null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("window.TALRAVIO_TOKEN='"));
        String[] info = request("GET", "/api/info", null, null, null);
        assertEquals(info[1], "200", info[0]);
        assertEquals("encoder", new JSONObject(info[1]).getString("device_type"));
        String[] status = request("GET", "/api/status", null, null, null);
        assertEquals("200", status[0]);
    }
}
