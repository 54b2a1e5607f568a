package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import us.talravio.encoder.EncoderService;
import us.talravio.encoder.Host;
import us.talravio.encoder.MainActivity;
import us.talravio.encoder.ManagementService;

/** Each input source chosen in settings, from the start, to its status text or its error. */
@RunWith(RobolectricTestRunner.class)
public class InputSourcesTest {
    private Host host;
    private Process tuner;
    private String token;

    @Before public void start() throws Exception {
        tuner = new ProcessBuilder("python3", "stubs/hdhomerun/hdhomerun.py", "--bind", "127.0.0.1").start();
        host = new Host().installMediaServer().registerEncoder().audio();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.app.getSharedPreferences("encoder", 0).edit().putBoolean("setup_complete", true).commit();
        OverlayEntitlement.Companion.setLastCaptureStart(null);
    }

    @After public void stop() throws Exception {
        host.shutdown();
        host.await(() -> !EncoderService.running, 5000);
        tuner.destroy();
    }

    private void launch() throws Exception {
        host.launch(MainActivity.class);
        host.await(() -> ManagementService.running, 5000);
        token = Host.token();
    }

    private String request(String method, String path, String body) throws Exception {
        return Host.request(method, path, token, "application/json", body)[1];
    }

    private void choose(String settings) throws Exception {
        assertTrue(request("POST", "/api/update-settings", settings).contains("\"success\":true"));
    }

    /** Steps the app, half a second of its clock a step, and hands the program output its texture as the display would. */
    private boolean await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            host.step();
            ProgramOutput output = EncoderService.instance == null ? null : EncoderService.instance.pipeline;
            if (output != null && output.videoView != null && output.surfaceTexture == null && !output.stopped) {
                output.videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
            }
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        return false;
    }

    private void stopEncoder() throws Exception {
        host.app.stopService(new android.content.Intent(host.app, EncoderService.class));
        host.await(() -> !EncoderService.running, 5000);
    }

    private static String state() {
        return EncoderService.status + " / " + EncoderService.lastError + " / " + EncoderService.running + " / " + (EncoderService.instance == null ? "" : status().optString("capture_mode"));
    }

    private static JSONObject status() {
        return EncoderService.instance.buildStatusReport(null);
    }

    private static boolean error(String text) {
        return EncoderService.lastError.contains(text);
    }

    @Test public void hdmiCaptureTakesClosestModeUntilTheWatchdogGivesUp() throws Exception {
        host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        host.describeCaptureDevices();
        launch();
        choose("{\"input\":{\"audio_mode\":\"none\"}}");
        assertTrue(state(), await(() -> EncoderService.instance != null && status().optString("capture_mode").equals("1280x720@30")));
        assertEquals("MJPEG", status().getString("captureFormat"));
        // The stand-in streams no picture: the 2 s watchdog tries the 60 fps mode, then gives up.
        assertTrue(state(), await(() -> status().optString("capture_mode").equals("1280x720@60")));
        assertTrue(state(), await(() -> error("USB camera stopped delivering video")));
    }

    private static MediaPlayer player() {
        ProgramOutput output = EncoderService.instance.pipeline;
        return output == null ? null : output.mediaPlayer;
    }

    private boolean playsAt(int width, int height) throws Exception {
        if (!await(() -> player() != null && shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED)) return false;
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(player(), "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(player(), width, height);
        return true;
    }

    @Test public void videoFileAndUrlPlayThroughMediaPlayer() throws Exception {
        File clip = new File(host.app.getFilesDir(), "input-video.mp4");
        clip.getParentFile().mkdirs();
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        launch();
        choose("{\"input\":{\"source\":\"video\",\"audio_mode\":\"none\"}}");
        assertTrue(playsAt(1920, 1080));
        assertEquals("1920x1080 file", status().getString("capture_mode"));
        stopEncoder();
        OverlayEntitlement.Companion.setLastCaptureStart(null);
        String url = "http://127.0.0.1:8000/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        choose("{\"input\":{\"source\":\"video_url\",\"video_url\":\"" + url + "\"}}");
        assertTrue(playsAt(1280, 720));
        assertEquals("1280x720 URL", status().getString("capture_mode"));
    }

    private static final String TUNER = "{\"input\":{\"audio_mode\":\"none\"},\"settings\":{\"device_association\":\"HDHomeRun\",\"connected_device_ip\":\"127.0.0.1\",\"hdhomerun_tuner\":\"1\",\"last_tuned_channel\":\"%s\"}}";

    @Test public void hdHomeRunPlaysTheTunedChannelWithSilenceAndPreviews() throws Exception {
        launch();
        choose(String.format(TUNER, "2.1"));
        assertTrue(state(), await(() -> EncoderService.instance != null && status().optString("capture_mode").equals("1920x1080 HDHomeRun")));
        assertTrue(state(), await(() -> status().optLong("audio_frames") > 10));
        assertEquals(0, status().getInt("audio_peak"));
        // The stand-in draws no picture: frames reach the view as the display would report them,
        // and the program window is copied into a preview JPEG.
        ProgramOutput output = EncoderService.instance.pipeline;
        assertTrue(state(), await(() -> {
            output.videoView.getSurfaceTextureListener().onSurfaceTextureUpdated(output.surfaceTexture);
            return output.pendingFrame != null;
        }));
    }

    @Test public void usbAudioReportsItsPeakAndFrames() throws Exception {
        host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        host.describeCaptureDevices().audio();
        launch();
        assertTrue(state(), await(() -> EncoderService.instance != null && status().optLong("audio_frames") > 25));
        assertEquals(16384, status().getInt("audio_peak"));
    }

    private void restart(String settings) throws Exception {
        stopEncoder();
        OverlayEntitlement.Companion.setLastCaptureStart(null);
        choose(settings);
    }

    @Test public void eachSourceReportsItsError() throws Exception {
        launch();
        assertTrue(state(), await(() -> error("Connect exactly one USB HDMI capture device")));
        restart("{\"input\":{\"source\":\"video\",\"audio_mode\":\"none\"}}");
        assertTrue(state(), await(() -> error("Upload an MP4 in Advanced Settings")));
        String url = "http://127.0.0.1:9/missing.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10_000, -1));
        restart("{\"input\":{\"source\":\"video_url\",\"video_url\":\"" + url + "\"}}");
        // A phone's player reports an unreachable URL while preparing.
        assertTrue(state(), await(() -> player() != null && shadowOf(player()).getState() == ShadowMediaPlayer.State.PREPARING));
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(state(), await(() -> error("Video URL playback failed (1/-1004)")));
        restart(String.format(TUNER, "9.9"));
        assertTrue(state(), await(() -> error("channel not in the tuner lineup")));
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:5004/tuner0/v2.1").openConnection();
        other.getInputStream().read(new byte[188]);
        restart(String.format(TUNER, "2.1"));
        assertTrue(state(), await(() -> error("tuner is busy")));
        other.disconnect();
    }
}
