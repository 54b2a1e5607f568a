/*
 * End-to-end Robolectric tests that drive the encoder through its real entry points. These are
 * launching MainActivity, clicking through SetupActivity, and posting settings to the service's
 * HTTP API with the session token. Each test starts a Python HDHomeRun stub on loopback and a Host
 * with the media server, a registered encoder and audio. Afterwards it shuts the host down, waits
 * for EncoderService to stop and kills the stub. Assertions poll EncoderService's static fields
 * and its status report.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.talravio.encoder.EncoderServiceTest.assertStreaming;

import android.Manifest;
import android.hardware.usb.UsbDevice;
import android.view.ViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.talravio.encoder.EncoderService;
import us.talravio.encoder.Host;
import us.talravio.encoder.MainActivity;
import us.talravio.encoder.ManagementService;
import us.talravio.encoder.SetupActivity;

/** Each capture input chosen as a user chooses it, from the start, to "Streaming" or its error. */
@RunWith(RobolectricTestRunner.class)
public class InputSourcesTest {
    private Host host;
    private Process tuner;
    /**
     * Set by launch, so request only works after launch has run.
     */
    private String token;

    @Before public void start() throws Exception {
        tuner = new ProcessBuilder("python3", "stubs/hdhomerun/hdhomerun.py", "--bind", "127.0.0.1").start();
        host = new Host().installMediaServer().registerEncoder().audio();
        // A static companion value, cleared so that an earlier test's capture start does not carry
        // over.
        OverlayEntitlement.Companion.setLastCaptureStart(null);
    }

    @After public void stop() throws Exception {
        host.shutdown();
        // Waits up to 5000 ms for the static running flag to drop, so the next test starts with
        // the encoder stopped.
        host.await(() -> !EncoderService.running, 5000);
        tuner.destroy();
    }

    private MainActivity launch() throws Exception {
        MainActivity main = host.launch(MainActivity.class).get();
        // The token is read once the management service reports running.
        host.await(() -> ManagementService.running, 5000);
        token = Host.token();
        return main;
    }

    /** A phone whose setup was finished earlier, with the camera and audio permissions granted. */
    private void setUp() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // commit writes synchronously, so MainActivity's onResume sees setup_complete and does not
        // open SetupActivity.
        host.app.getSharedPreferences("encoder", 0).edit().putBoolean("setup_complete", true).commit();
    }

    private String request(String method, String path, String body) throws Exception {
        // The string at index 1 of Host.request's result is the response body the tests inspect.
        return Host.request(method, path, token, "application/json", body)[1];
    }

    private void choose(String settings) throws Exception {
        assertTrue(request("POST", "/api/update-settings", settings).contains("\"success\":true"));
    }

    private static String state() {
        // Summary used as the assertion message: status, last error, running flag and capture mode
        // joined with " / ", with the mode empty when no encoder instance exists.
        return EncoderService.status + " / " + EncoderService.lastError + " / " + EncoderService.running + " / " + (EncoderService.instance == null ? "" : status().optString("capture_mode"));
    }

    private static JSONObject status() {
        return EncoderService.instance.buildStatusReport(null);
    }

    private static boolean error(String text) {
        return EncoderService.lastError.contains(text);
    }

    @Test public void hdmiCaptureStartsOnceSetupIsFinishedStreamsAndFailsWhenUnplugged() throws Exception {
        // The capture device is attached before launch, so setup and the encoder find it from the
        // start.
        UsbDevice dongle = host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        host.describeCaptureDevices().audio();
        MainActivity main = launch();
        // Setup is not marked complete, so MainActivity's onResume opened SetupActivity, which is
        // taken from the host's list of launched activities.
        SetupActivity setup = (SetupActivity) host.activities.stream().filter(a -> a.get() instanceof SetupActivity).findFirst().get().get();
        // The step views sit two ViewGroups below the content view. Child 1 is clicked first, and
        // the last child finishes setup.
        ViewGroup steps = (ViewGroup) ((ViewGroup) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        steps.getChildAt(1).performClick();
        // The user allows what the permission dialog asks for, then finishes setup.
        shadowOf(host.app).grantPermissions(shadowOf(setup).getLastRequestedPermission().requestedPermissions);
        steps.getChildAt(steps.getChildCount() - 1).performClick();

        // Expects the 1280x720@30 mode with an H264 video track and an MPEG-4 Audio track.
        assertStreaming(host, "1280x720@30", "[\"H264\",\"MPEG-4 Audio\"]");
        assertEquals("MJPEG", status().getString("captureFormat"));
        // Gives the screen up to 10 s to show Streaming, a decoded preview and a video bitrate row
        // in Mb/s, all filled in by MainActivity's refresher.
        assertTrue(host.await(() -> main.state.getText().toString().startsWith("Streaming") && main.preview.getDrawable() != null
                && main.statRows.get("Video bitrate").getText().toString().endsWith(" Mb/s"), 10000));

        host.detach(dongle);
        assertTrue(state(), host.await(() -> error("USB camera disconnected"), 10000));
    }

    private static final String TUNER = "{\"input\":{\"audio_mode\":\"none\"},\"settings\":{\"device_association\":\"HDHomeRun\",\"connected_device_ip\":\"127.0.0.1\",\"hdhomerun_tuner\":\"1\",\"last_tuned_channel\":\"%s\"}}";

    @Test public void hdHomeRunTunedChannelStreamsWithSilence() throws Exception {
        launch();
        // No channel is set yet; the tune request below supplies it.
        choose("{\"input\":{\"audio_mode\":\"none\"},\"settings\":{\"device_association\":\"HDHomeRun\",\"connected_device_ip\":\"127.0.0.1\",\"hdhomerun_tuner\":\"1\"}}");
        // A channel given as an object: its numbers_text gives the channel.
        assertTrue(request("POST", "/api/controller/tune", "{\"channel\":{\"numbers_text\":\"2.1\"}}").contains("\"success\":true"));
        // Tuner input carries an audio track, silent here: the player decodes no sound.
        assertStreaming(host, "1920x1080 HDHomeRun", "[\"H264\",\"MPEG-4 Audio\"]");
        // Audio frames keep counting while the peak stays 0, which is how the silent track shows
        // up.
        assertTrue(status().getLong("audio_frames") > 10);
        assertEquals(0, status().getInt("audio_peak"));
    }

    @Test public void usbAudioReportsItsPeakAndFrames() throws Exception {
        host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        host.describeCaptureDevices().audio();
        setUp();
        launch();
        // Allows up to 40 s for more than 25 audio frames, then expects the peak to match exactly.
        assertTrue(state(), host.await(() -> EncoderService.instance != null && status().optLong("audio_frames") > 25, 40000));
        assertEquals(16384, status().getInt("audio_peak"));
    }

    private void stopEncoder() throws Exception {
        host.app.stopService(new android.content.Intent(host.app, EncoderService.class));
        host.await(() -> !EncoderService.running, 5000);
    }

    /**
     * Stops the encoder and clears the capture-start record before posting new settings, so each
     * source starts from a stopped encoder.
     */
    private void restart(String settings) throws Exception {
        stopEncoder();
        OverlayEntitlement.Companion.setLastCaptureStart(null);
        choose(settings);
    }

    @Test public void eachSourceReportsItsError() throws Exception {
        setUp();
        launch();
        // With nothing attached, the default input reports that exactly one capture device is
        // needed.
        assertTrue(state(), host.await(() -> error("Connect exactly one USB HDMI capture device"), 40000));
        restart("{\"input\":{\"source\":\"video\",\"audio_mode\":\"none\"}}");
        assertTrue(state(), host.await(() -> error("Upload an MP4 in Advanced Settings"), 40000));
        restart("{\"input\":{\"source\":\"video_url\",\"video_url\":\"http://127.0.0.1:9/missing.mp4\"}}");
        assertTrue(state(), host.await(() -> error("Video URL playback failed (1/-1004)"), 40000));
        // Channel 9.9 is not in the stub tuner's lineup.
        restart(String.format(TUNER, "9.9"));
        assertTrue(state(), host.await(() -> error("channel not in the tuner lineup"), 40000));
        // An open read on tuner0 holds the stub tuner, so tuning 2.1 is refused as busy. The
        // connection is closed only after that check.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:5004/tuner0/v2.1").openConnection();
        other.getInputStream().read(new byte[188]);
        restart(String.format(TUNER, "2.1"));
        assertTrue(state(), host.await(() -> error("tuner is busy"), 40000));
        other.disconnect();
    }
}
