/*
 * Starts a frame source once a TextureView surface exists and tears it down when the surface goes,
 * keeping shared state on the ProgramOutput host. Settings choose the source in this order:
 * HDHomeRun playback, then a looping, muted MediaPlayer for a URL or an uploaded file, then a UVC
 * camera session for the given USB device. Start failures on the first two paths go to the
 * callback. Each texture update counts frames to keep a per-second rate on the host.
 */
package app.stream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;

import app.encoder.stats.AppExecutors;
import app.input.HdHomeRunPlayer;
import kotlin.jvm.functions.Function1;
import app.uvc.UsbAccessTask;
import app.uvc.UvcCameraSession;

public final class PlaybackSurfaceListener implements TextureView.SurfaceTextureListener {
  public final ProgramOutput host;
  public final Function1 callback;
  public final UsbDevice device;

  public PlaybackSurfaceListener(ProgramOutput host, Function1 callback, UsbDevice device) {
    this.host = host;
    this.callback = callback;
    this.device = device;
  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
    // A host that has already stopped ignores a late surface, so nothing is started after
    // shutdown.
    if (host.stopped) {
      return;
    }
    host.surfaceTexture = st;
    if (host.settings.isHdHomeRun()) {
      try {
        host.videoSource = new HdHomeRunPlayer(host.ctx, host.audioMixer);
        HdHomeRunPlayer hdHomeRun = host.videoSource;
        if (hdHomeRun != null) {
          hdHomeRun.start(st, host.settings.videoUrl, new FrameListener(host), callback);
        }
      } catch (RuntimeException error) {
        // Only RuntimeException is caught here; the error text goes to the callback and no other
        // source is tried.
        callback.invoke("Could not start HDHomeRun playback: " + error.getMessage());
      }
      return;
    }
    if (host.settings.usesVideoInput()) {
      try {
        String source;
        if (host.settings.isVideoUrl()) {
          source = host.settings.videoUrl;
        } else {
          // Uploaded clip kept in the app's private files directory.
          File file = new File(host.ctx.getFilesDir(), "input-video.mp4");
          // Without an uploaded file this throws, and the catch below turns the message into the
          // callback text.
          if (!file.isFile()) {
            throw new IllegalStateException("Upload an MP4 in Advanced Settings to start Video File input");
          }
          source = file.getAbsolutePath();
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        host.mediaPlayer = mediaPlayer;
        ProgramOutput playbackHost = host;
        Function1 errorCallback = callback;
        Surface s = new Surface(st);
        // The local Surface is released in the finally whether setSurface succeeds or throws.
        try {
          mediaPlayer.setSurface(s);
        } finally {
          s.release();
        }
        mediaPlayer.setDataSource(source);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.setOnPreparedListener(new PreparedPlaybackListener(playbackHost, errorCallback));
        mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(playbackHost));
        mediaPlayer.setOnErrorListener(new PlaybackErrorListener(playbackHost, mediaPlayer, errorCallback));
        mediaPlayer.prepareAsync();
      } catch (Exception error) {
        // URL failures get a fixed hint; file failures pass on the exception message, or a generic
        // text when that message is null.
        callback.invoke(host.settings.isVideoUrl()
            ? "Could not open video URL; check the URL, network and Android media format support"
            : error.getMessage() == null ? "Could not open video file" : error.getMessage());
      }
      return;
    }
    Context c = host.ctx;
    UsbDevice usbDevice = device;
    if (usbDevice == null) {
      // Unlike the other paths, camera mode needs the USB device; a null device throws
      // IllegalStateException to the TextureView caller.
      throw new IllegalStateException("Required value was null.");
    }
    UvcCameraSession session = new UvcCameraSession(c, usbDevice, new FrameListener(host), callback);
    host.player = session;

    int previewWidth = host.settings.width;
    int previewHeight = host.settings.height;
    int previewFps = host.settings.fps;
    session.previewTexture = st;
    session.previewWidth = previewWidth;
    session.previewHeight = previewHeight;
    session.previewFps = previewFps;
    // Preview size and rate are copied into the session before task 2 is posted to the main
    // handler.
    AppExecutors.mainHandler().post(new UsbAccessTask(session, 2));
  }

  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
    HdHomeRunPlayer hdHomeRun = host.videoSource;
    if (hdHomeRun != null) {
      AudioMixer mixer = hdHomeRun.audioMixer;
      // The finally still releases the surface and the mixer when release() throws.
      try {
        hdHomeRun.player.release();
      } finally {
        Surface surface = hdHomeRun.surface;
        if (surface != null) {
          surface.release();
        }
        hdHomeRun.surface = null;
        mixer.resetTuner();
      }
    }
    host.videoSource = null;
    if (host.mediaPlayer != null) {
      host.mediaPlayer.release();
    }
    host.mediaPlayer = null;
    UvcCameraSession session = host.player;
    if (session != null) {
      // The session takes over the texture and is marked stopped before task 0 is posted, so its
      // teardown runs later on the main handler.
      session.ownedTexture = st;
      session.stopped = true;
      session.previewing = false;
      AppExecutors.mainHandler().post(new UsbAccessTask(session, 0));
    }
    host.surfaceTexture = null;
    // Returning false while a camera session exists tells TextureView not to release the texture,
    // which is handed to the session through ownedTexture.
    return host.player == null;
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
    // Every update moves the camera session's previewStartedAt forward to now.
    if (host.player != null) {
      host.player.modeRestarted = true;
      host.player.previewStartedAt = SystemClock.elapsedRealtime();
    }
    host.lastRefresh++;
    long now = SystemClock.elapsedRealtime();
    host.frameTimestamp = now;
    if (host.pendingDelay == 0L) {
      // A pendingDelay of 0 means no measuring window is open, so the first frame opens one at
      // now.
      host.pendingDelay = now;
    }
    host.frameCount++;
    // Recompute the frame rate once per second.
    if (now - host.pendingDelay >= 1000L) {
      // volumeLevel receives frames per second over the elapsed window; for example, 61 frames in
      // 2000 ms give 61 * 1000.0 / 2000 = 30.5.
      host.volumeLevel = host.frameCount * 1000.0 / (now - host.pendingDelay);
      host.pendingDelay = now;
      host.frameCount = 0;
    }
  }
}
