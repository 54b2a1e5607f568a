/*
 * play starts one background thread per player, never after release. That thread posts BUFFERING
 * and opens the URL with 8-second timeouts. A status other than 200 posts an error carrying the
 * status and headers; otherwise it posts READY, scans the body and posts ENDED. Listener calls run
 * through the main-looper handler, and release clears the listeners, so calls still queued at that
 * point reach none. The three bytes after a sequence header hold a 12-bit width and height: 2D 01
 * E0 gives 720 by 480.
 */
package tunerstream;

// Stand-in for the media player library that plays the network tuner's stream: it fetches the
// tuner URL over HTTP, reports the MPEG-2 video size found in the stream, HTTP errors (with their
// headers, such as X-HDHomeRun-Error) and the end of the stream, and delivers a plain frame to the
// video surface for each picture the stream carries. It decodes nothing.

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.marker.Marker;
import app.player.PlaybackError;
import app.player.PlayerListener;
import app.player.VideoDimensions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TunerStreamPlayer {
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean released;
    private volatile HttpURLConnection connection;
    private Thread thread;
    public Surface surface;

    public TunerStreamPlayer(String url) {
        this.url = url;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public synchronized void play() {
        if (thread != null || released) {
            return;
        }
        thread = new Thread(this::run, "tuner-stream");
        thread.start();
    }

    public synchronized void release() {
        released = true;
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
        if (thread != null) {
            thread.interrupt();
        }
        listeners.clear();
    }

    private void run() {
        post(l -> l.onPlaybackStateChanged(STATE_BUFFERING));
        try {
            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            connection = open;
            open.setConnectTimeout(8000);
            open.setReadTimeout(8000);
            int status = open.getResponseCode();
            if (status != 200) {
                Marker marker = new Marker(status, open.getHeaderFields());
                open.disconnect();
                PlaybackError error = new PlaybackError("HTTP " + status, marker, PlaybackError.ERROR_CODE_IO_BAD_HTTP_STATUS);
                post(l -> l.onPlayerError(error));
                return;
            }
            post(l -> l.onPlaybackStateChanged(STATE_READY));
            try (InputStream in = open.getInputStream()) {
                readStream(in);
            }
            if (!released) {
                post(l -> l.onPlaybackStateChanged(STATE_ENDED));
            }
        } catch (IOException e) {
            if (!released) {
                PlaybackError error = new PlaybackError("Tuner stream failed", e, PlaybackError.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                post(l -> l.onPlayerError(error));
            }
        }
    }

    // Looks for MPEG-2 sequence headers (00 00 01 B3) and reports each new size they carry, and for
    // picture headers (00 00 01 00), each of which becomes a frame on the surface.
    private void readStream(InputStream in) throws IOException {
        byte[] buffer = new byte[188 * 64];
        int window = -1;
        int pending = -1;
        int header = 0;
        int width = 0;
        int height = 0;
        int read;
        while (!released && (read = in.read(buffer)) != -1) {
            for (int i = 0; i < read; i++) {
                int b = buffer[i] & 0xff;
                if (pending >= 0) {
                    header = (header << 8) | b;
                    if (++pending == 3) {
                        pending = -1;
                        int w = header >> 12;
                        int h = header & 0xfff;
                        if (w > 0 && h > 0 && (w != width || h != height)) {
                            width = w;
                            height = h;
                            VideoDimensions size = new VideoDimensions(w, h);
                            post(l -> l.onVideoSizeChanged(size));
                        }
                    }
                    continue;
                }
                window = (window << 8) | b;
                if (window == 0x000001B3) {
                    pending = 0;
                    header = 0;
                } else if (window == 0x00000100) {
                    drawFrame();
                }
            }
        }
    }

    private void drawFrame() {
        Surface target = surface;
        if (target == null) {
            return;
        }
        try {
            Canvas canvas = target.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            target.unlockCanvasAndPost(canvas);
        } catch (RuntimeException released) {
            // The owner released the surface; the frame is dropped.
        }
    }

    private interface Call {
        void on(PlayerListener listener);
    }

    private void post(Call call) {
        handler.post(() -> {
            for (PlayerListener listener : listeners) {
                call.on(listener);
            }
        });
    }
}
