package us.talravio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.stream.OverlayEntitlement;
import app.uvc.VideoEncoder;

@RunWith(RobolectricTestRunner.class)
public class EncoderServiceTest {
    private final Host host = new Host();
    private HttpServer clips;
    /**
     * Deliberately lacks the outer closing brace, so a test can close it with "}" or splice it
     * after other keys by dropping its first character.
     */
    private String urlSource;
    private String token;
    /**
     * Set only by the controller test; teardown kills the process when it is present.
     */
    private Process controller;

    @Before public void launch() throws Exception {
        // Static state, so it is cleared before each test rather than carried in from an earlier
        // one.
        OverlayEntitlement.Companion.setLastCaptureStart(null);
        // Port 0 lets the system pick a free port, which the next line reads back into the clip
        // URL.
        clips = serve(mp4("avc1", 640, 360));
        urlSource = "{\"input\":{\"source\":\"video_url\",\"video_url\":\"http://127.0.0.1:" + clips.getAddress().getPort() + "/clip.mp4\"}";
        host.registerEncoder().launch(MainActivity.class);
        // token() reads the management page, so the management server must be running first.
        assertTrue(host.await(() -> ManagementService.running, 5000));
        token = Host.token();
    }

    @After public void shutdown() throws Exception {
        if (controller != null) controller.destroy();
        host.shutdown();
        // The result is ignored; the wait only gives the encoder service up to 30 s to finish
        // stopping before the clip server goes down.
        host.await(() -> !EncoderService.running, 30000);
        clips.stop(0);
    }

    /** Serves the clip at /clip.mp4 on this machine, as a web server would. */
    public static HttpServer serve(byte[] clip) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // The length is known up front, so the response is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String[] post(String path, String body) throws Exception {
        // Returns the status code as a string at index 0 and the body at index 1.
        return Host.request("POST", path, token, "application/json", body);
    }

    private static JSONObject get(String path) {
        try {
            // Checked exceptions are wrapped so this can be called inside BooleanSupplier lambdas
            // passed to await.
            return new JSONObject(Host.request("GET", path, null, null, null)[1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private VideoEncoder awaitEncoder(VideoEncoder previous, long millis) throws Exception {
        // The wait needs an encoder other than previous, so passing the current one waits for a
        // restart; on failure the assertion message shows the service status.
        assertTrue(EncoderService.status, host.await(() -> EncoderService.instance != null && EncoderService.instance.encoder != null
                && EncoderService.instance.encoder != previous, millis));
        return EncoderService.instance.encoder;
    }

    /**
     * /api/info reaches "Streaming" in the given capture mode, with encoded frames rising and both
     * publishers up, and /api/status has the given tracks ready.
     */
    public static void assertStreaming(Host host, String mode, String tracks) throws Exception {
        assertTrue(EncoderService.status + " / " + EncoderService.lastError,
                host.await(() -> get("/api/info").optString("state").equals("Streaming"), 60000));
        JSONObject info = get("/api/info");
        assertEquals(mode, info.getString("capture_mode"));
        assertTrue(info.toString(), info.getBoolean("hls_publishing") && info.getBoolean("whep_publishing"));
        // The first reading of encoded_frames is kept and compared with later ones, so this passes
        // only if frames keep flowing after Streaming is reached.
        assertTrue(host.await(() -> get("/api/info").optLong("encoded_frames") > info.optLong("encoded_frames"), 15000));
        JSONObject status = get("/api/status");
        assertTrue(status.toString(), status.getBoolean("ready"));
        // Compared as the exact JSON text, e.g. ["H264"], so order and spelling of the track names
        // matter.
        assertEquals(tracks, status.getJSONArray("tracks").toString());
    }

    @Test public void savedUrlSourceStreamsIntoMediaServerAndStops() throws Exception {
        host.installMediaServer();
        // Appending "}" closes the outer object of urlSource.
        assertEquals("200", post("/api/update-settings", urlSource + "}")[0]);
        assertStreaming(host, "640x360 URL", "[\"H264\"]");
        assertEquals("c2.host.avc.encoder", get("/api/info").getString("encoder"));

        EncoderService service = EncoderService.instance;
        host.app.startService(new Intent(host.app, EncoderService.class).setAction("us.talravio.encoder.STOP"));
        assertTrue(host.await(() -> !EncoderService.running, 30000));
        assertEquals("Stopped", EncoderService.status);
        // After the STOP action the service has dropped its reference to the media server.
        assertNull(service.mediaServer);
    }

    @Test public void failureShowsItsMessageRestartsAfterHoldOffAndRestartAppliesSettings() throws Exception {
        // No media server in the native-library folder: the start fails with its message.
        assertEquals("200", post("/api/update-settings", urlSource + "}")[0]);
        // No media server has been installed yet, so the start fails and lastError carries the
        // message.
        assertTrue(host.await(() -> EncoderService.lastError.startsWith("MediaMTX is missing"), 10000));
        assertEquals(EncoderService.lastError, get("/api/info").getString("state"));
        long failedAt = System.currentTimeMillis();
        host.installMediaServer();
        VideoEncoder first = awaitEncoder(null, 40000);
        // The restart after a failure comes only after a hold-off of at least 14 s.
        assertTrue(System.currentTimeMillis() - failedAt >= 14000);
        assertEquals("", EncoderService.lastError);

        // Changed settings restart the running encoder without the hold-off.
        assertEquals("200", post("/api/update-settings", "{\"stream\":{\"bitrate\":3000}}")[0]);
        VideoEncoder second = awaitEncoder(first, 15000);
        assertEquals(3000, second.bitrateKbps);
        assertNotSame(first, second);
    }

    @Test public void registersHeartbeatsAndProxiesControllerCalls() throws Exception {
        controller = host.installMediaServer().startController(18090);
        // substring(1) drops urlSource's opening brace, so the controller_url key and the input
        // object share one object, closed by the final "}".
        assertEquals("200", post("/api/update-settings", "{\"controller_url\":\"http://127.0.0.1:18090/\"," + urlSource.substring(1) + "}")[0]);
        assertTrue(host.await(() -> EncoderService.instance != null && EncoderService.instance.controllerDeviceId != null, 20000));
        EncoderService service = EncoderService.instance;
        JSONObject device = get("/api/info");
        JSONArray devices = controllerDevices();
        assertEquals(device.getString("encoder_id"), devices.getJSONObject(0).getString("id"));
        // The registration tells the controller the management port, 8080.
        assertEquals(8080, devices.getJSONObject(0).getJSONObject("registration").getJSONObject("meta").getInt("api_port"));
        // One direct registration after the first one shows up on the controller as a single
        // heartbeat.
        service.registerWithController();
        assertEquals(1, controllerDevices().getJSONObject(0).getInt("heartbeats"));

        String[] tuned = post("/api/controller/tune", "{\"channel\":\"7\"}");
        assertEquals("200", tuned[0]);
        assertEquals("7", new JSONObject(tuned[1]).getString("channel"));
        assertEquals("7", new JSONObject(post("/api/controller/now-playing", "{}")[1]).getJSONObject("now_playing").getString("channel"));
        assertEquals("200", post("/api/epg/fetch", "{}")[0]);
        assertEquals(1, get("/api/controller/xmltv/fetch-status").getInt("fetches"));
        assertEquals("Channel 7", get("/api/controller/xmltv?channel=7").getJSONArray("channels").getJSONObject(0).getString("name"));
    }

    @Test public void uploadedH264Mp4BecomesVideoFileInputAndStreams() throws Exception {
        host.installMediaServer();
        assertEquals("200", post("/api/update-settings", "{\"input\":{\"source\":\"video\"}}")[0]);
        // With the video source chosen but nothing uploaded, the start fails asking for an upload.
        assertTrue(host.await(() -> EncoderService.lastError.startsWith("Upload an MP4"), 10000));
        assertEquals("200", upload("video/mp4", mp4("avc1", 640, 360))[0]);
        assertTrue(new java.io.File(host.app.getFilesDir(), "input-video.mp4").isFile());
        assertStreaming(host, "640x360 file", "[\"H264\"]");
    }

    @Test public void inputVideoRefusesWhatIsNoH264Mp4() throws Exception {
        // An mp4a sample entry with zero size gives a readable MP4 that has no H.264 video track.
        String[] audioOnly = upload("video/mp4", mp4("mp4a", 0, 0));
        assertEquals("400", audioOnly[0]);
        assertTrue(audioOnly[1], audioOnly[1].contains("Choose a readable MP4 with H.264 video"));
        assertEquals("400", upload("video/mp4", "not a video".getBytes())[0]);
        assertTrue(upload("text/plain", mp4("avc1", 640, 360))[1].contains("Send an MP4 video"));
        assertFalse(new java.io.File(host.app.getFilesDir(), "input-video.mp4").exists());
        // A refused upload leaves no file whose name starts with input-video, partial or final.
        assertEquals(0, host.app.getFilesDir().list((dir, name) -> name.startsWith("input-video")).length);
    }

    /**
     * An MP4 holding one track whose sample description has the given type, whose header gives
     * the picture size, and whose samples last a thirtieth of a second.
     */
    public static byte[] mp4(String sampleEntry, int width, int height) {
        // tkhd payload of 84 bytes with width and height at offsets 76 and 80 as 16.16 fixed
        // point, so 640 is stored as 640 << 16 = 41943040.
        byte[] tkhd = box("tkhd", ByteBuffer.allocate(84).putInt(76, width << 16).putInt(80, height << 16).array());
        // mdhd timescale of 30000 units per second at offset 12, after version, flags and the two
        // timestamps.
        byte[] mdhd = box("mdhd", ByteBuffer.allocate(24).putInt(12, 30000).array());
        // One stts entry: 300 samples, each 1000 units long, i.e. 1000 / 30000 = 1/30 s each and
        // 10 s in total.
        byte[] stts = box("stts", ByteBuffer.allocate(16).putInt(4, 1).putInt(8, 300).putInt(12, 1000).array());
        // The sample entry holds only its type and eight zero bytes, which is all that decides
        // what kind of track it is.
        byte[] entry = box(sampleEntry, new byte[8]);
        // Version and flags zero, then an entry count of 1, then the single entry.
        byte[] stsd = box("stsd", ByteBuffer.allocate(8 + entry.length).putInt(0).putInt(1).put(entry).array());
        // Nests tkhd and mdia in trak, with stsd and stts inside stbl, minf and mdia, the usual
        // MP4 box layout; there is no mdat, so there are no samples.
        byte[] moov = box("moov", box("trak", tkhd, box("mdia", mdhd, box("minf", box("stbl", stsd, stts)))));
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isomavc1".getBytes());
        return ByteBuffer.allocate(ftyp.length + moov.length).put(ftyp).put(moov).array();
    }

    /** A box of the given type around the given contents, in order. */
    private static byte[] box(String type, byte[]... contents) {
        ByteBuffer box = ByteBuffer.allocate(8 + java.util.Arrays.stream(contents).mapToInt(c -> c.length).sum());
        // Each box starts with its total size as a 4-byte big-endian integer, then its type, which
        // must be four ASCII bytes for the size to match.
        box.putInt(box.capacity()).put(type.getBytes());
        for (byte[] content : contents) box.put(content);
        return box.array();
    }

    private String[] upload(String type, byte[] body) throws Exception {
        // A direct connection is used because the body is raw bytes, while Host.request sends a
        // string.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8080/api/input-video").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-TalraVio-Token", token);
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(true);
        try (java.io.OutputStream out = connection.getOutputStream()) { out.write(body); }
        int code = connection.getResponseCode();
        // Responses of 400 and above come from the error stream, so refusal messages can be read
        // and checked.
        try (java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)};
        }
    }

    private static JSONArray controllerDevices() throws Exception {
        // The controller's own device list on port 18090, read without a token.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18090/api/devices").openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("devices");
        }
    }
}
