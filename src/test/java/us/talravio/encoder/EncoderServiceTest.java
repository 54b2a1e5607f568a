package us.talravio.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.stream.EncoderUtils;
import app.stream.OverlayEntitlement;
import app.uvc.VideoEncoder;

@RunWith(RobolectricTestRunner.class)
public class EncoderServiceTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe8};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final String URL_SOURCE = "{\"input\":{\"source\":\"video_url\",\"video_url\":\"http://127.0.0.1:9/live.ts\"}";
    private final Host host = new Host();
    private String token;
    private Thread camera;
    private Process controller;

    @Before public void launch() throws Exception {
        OverlayEntitlement.Companion.setLastCaptureStart(null);
        host.registerEncoder().launch(MainActivity.class);
        assertTrue(host.await(() -> ManagementService.running, 5000));
        String page = Host.request("GET", "/", null, null, null)[1];
        int start = page.indexOf("window.TALRAVIO_TOKEN='") + 23;
        token = page.substring(start, page.indexOf('\'', start));
    }

    @After public void shutdown() throws Exception {
        if (camera != null) camera.interrupt();
        if (controller != null) controller.destroy();
        host.shutdown();
        host.await(() -> !EncoderService.running, 30000);
    }

    private String[] post(String path, String body) throws Exception {
        return Host.request("POST", path, token, "application/json", body);
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(Host.request("GET", path, null, null, null)[1]);
    }

    private VideoEncoder awaitEncoder(VideoEncoder previous, long millis) throws Exception {
        assertTrue(EncoderService.status, host.await(() -> EncoderService.instance != null && EncoderService.instance.encoder != null
                && EncoderService.instance.encoder != previous, millis));
        return EncoderService.instance.encoder;
    }

    /** Stands in for the picture reaching the encoder's input: one access unit per frame, a key frame each second. */
    private static Thread feed(MediaCodec codec) {
        Thread thread = new Thread(() -> {
            try {
                for (int frame = 0; !Thread.currentThread().isInterrupted(); frame++) {
                    int index = codec.dequeueInputBuffer(10000);
                    if (index < 0) continue;
                    ByteBuffer input = codec.getInputBuffer(index);
                    boolean key = frame % 30 == 0;
                    if (key) input.put(SPS).put(PPS);
                    input.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) frame, 1, 2, 3});
                    codec.queueInputBuffer(index, 0, input.position(), frame * 33_333L, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    Thread.sleep(33);
                }
            } catch (InterruptedException | IllegalStateException stopped) {
                // The codec was stopped or the test is over.
            }
        });
        thread.start();
        return thread;
    }

    @Test public void savedSourceStartsEncoderThatPublishesIntoMediaServerReportsAndStops() throws Exception {
        host.installMediaServer();
        assertEquals("200", post("/api/update-settings", URL_SOURCE + "}")[0]);
        VideoEncoder encoder = awaitEncoder(null, 20000);
        EncoderService service = EncoderService.instance;
        assertTrue(service.mediaServer.isReady());
        assertEquals("Waiting for first video frame", EncoderService.status);
        camera = feed(encoder.codec);
        assertTrue(host.await(() -> service.hlsPublisher.publishing && service.whepPublisher.publishing, 15000));
        JSONObject status = get("/api/status");
        assertTrue(status.toString(), status.getBoolean("ready"));
        assertEquals("H264", status.getJSONArray("tracks").getString(0));
        assertTrue(host.await(() -> {
            try {
                JSONObject info = get("/api/info");
                return info.optLong("encoded_frames") > 0 && info.optBoolean("hls_publishing") && info.optBoolean("whep_publishing");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 12000));
        assertEquals("c2.host.avc.encoder", get("/api/info").getString("encoder"));

        host.app.startService(new Intent(host.app, EncoderService.class).setAction("us.talravio.encoder.STOP"));
        assertTrue(host.await(() -> !EncoderService.running, 30000));
        assertEquals("Stopped", EncoderService.status);
        assertNull(service.mediaServer);
    }

    @Test public void failureShowsItsMessageRestartsAfterHoldOffAndRestartAppliesSettings() throws Exception {
        // No media server in the native-library folder: the start fails with its message.
        assertEquals("200", post("/api/update-settings", URL_SOURCE + "}")[0]);
        assertTrue(host.await(() -> EncoderService.lastError.startsWith("MediaMTX is missing"), 10000));
        assertEquals(EncoderService.lastError, get("/api/info").getString("state"));
        long failedAt = System.currentTimeMillis();
        host.installMediaServer();
        VideoEncoder first = awaitEncoder(null, 40000);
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
        assertEquals("200", post("/api/update-settings", "{\"controller_url\":\"http://127.0.0.1:18090/\"," + URL_SOURCE.substring(1) + "}")[0]);
        assertTrue(host.await(() -> EncoderService.instance != null && EncoderService.instance.controllerDeviceId != null, 20000));
        EncoderService service = EncoderService.instance;
        JSONObject device = get("/api/info");
        JSONArray devices = controllerDevices();
        assertEquals(device.getString("encoder_id"), devices.getJSONObject(0).getString("id"));
        assertEquals(8080, devices.getJSONObject(0).getJSONObject("registration").getJSONObject("meta").getInt("api_port"));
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

    @Test public void uploadedH264Mp4BecomesVideoFileInputAndRestartsCapture() throws Exception {
        host.installMediaServer();
        assertEquals("200", post("/api/update-settings", "{\"input\":{\"source\":\"video\"}}")[0]);
        assertTrue(host.await(() -> EncoderService.lastError.startsWith("Upload an MP4"), 10000));
        assertEquals("200", upload("video/mp4", mp4("avc1"))[0]);
        assertTrue(new java.io.File(host.app.getFilesDir(), "input-video.mp4").isFile());
        awaitEncoder(null, 15000);
        assertEquals("Waiting for first video frame", EncoderService.status);
    }

    @Test public void inputVideoRefusesWhatIsNoH264Mp4() throws Exception {
        String[] audioOnly = upload("video/mp4", mp4("mp4a"));
        assertEquals("400", audioOnly[0]);
        assertTrue(audioOnly[1], audioOnly[1].contains("Choose a readable MP4 with H.264 video"));
        assertEquals("400", upload("video/mp4", "not a video".getBytes())[0]);
        assertTrue(upload("text/plain", mp4("avc1"))[1].contains("Send an MP4 video"));
        assertFalse(new java.io.File(host.app.getFilesDir(), "input-video.mp4").exists());
        assertEquals(0, host.app.getFilesDir().list((dir, name) -> name.startsWith("input-video")).length);
    }

    /** An MP4 holding one track whose sample description has the given type. */
    private static byte[] mp4(String sampleEntry) {
        byte[] entry = box(sampleEntry, new byte[8]);
        byte[] stsd = box("stsd", ByteBuffer.allocate(8 + entry.length).putInt(0).putInt(1).put(entry).array());
        byte[] moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", stsd)))));
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isomavc1".getBytes());
        return ByteBuffer.allocate(ftyp.length + moov.length).put(ftyp).put(moov).array();
    }

    private static byte[] box(String type, byte[] content) {
        return ByteBuffer.allocate(8 + content.length).putInt(8 + content.length).put(type.getBytes()).put(content).array();
    }

    private String[] upload(String type, byte[] body) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8080/api/input-video").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-TalraVio-Token", token);
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(true);
        try (java.io.OutputStream out = connection.getOutputStream()) { out.write(body); }
        int code = connection.getResponseCode();
        try (java.io.InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)};
        }
    }

    private static JSONArray controllerDevices() throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18090/api/devices").openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("devices");
        }
    }
}
