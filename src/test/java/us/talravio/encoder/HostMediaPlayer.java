package us.talravio.encoder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's media player as Robolectric's ShadowMediaPlayer gives it, opening its source for
 * real (native on a device): prepareAsync reads the file or fetches the URL off the main thread;
 * a source that can't be read or fetched gets MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO; otherwise
 * the player reports the video size in the MP4's video track header, is prepared, and once
 * started delivers a frame into its surface at the track's frame rate (30 fps when the MP4 does
 * not say). Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");
    @RealObject MediaPlayer player;
    private String location;
    private Surface output;
    private int width, height, timescale, delta;
    private final Runnable frame = this::frame;

    @Implementation
    protected void __constructor__() {
        // Any source may be set; whether it plays is found out when it is prepared.
        setMediaInfoProvider(source -> new MediaInfo(Integer.MAX_VALUE, -1));
        super.__constructor__();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        location = path;
    }

    @Implementation
    protected void _setVideoSurface(Surface surface) {
        SurfaceTexture texture = surface == null ? null : ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        output = texture == null ? null : new Surface(texture);
    }

    @Implementation
    protected void prepareAsync() {
        super.prepareAsync();
        String source = location;
        new Thread(() -> {
            byte[] clip = read(source);
            getHandler().post(() -> prepared(clip));
        }, "media-player").start();
    }

    private void prepared(byte[] clip) {
        if (getState() != State.PREPARING) return;
        if (clip == null) {
            invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        ByteBuffer file = ByteBuffer.wrap(clip);
        boxes(file, file.limit());
        MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        if (width > 0 && listener != null) listener.onVideoSizeChanged(player, width, height);
        invokePreparedListener();
    }

    private static byte[] read(String source) {
        try {
            InputStream in;
            if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (connection.getResponseCode() != 200) return null;
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(source);
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                stream.transferTo(bytes);
                return bytes.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the first video track's size (tkhd), time scale (mdhd) and first sample duration (stts). */
    private void boxes(ByteBuffer file, int end) {
        while (file.position() + 8 <= end) {
            int start = file.position(), size = file.getInt();
            String type = new String(new byte[]{file.get(), file.get(), file.get(), file.get()});
            if (size < 8 || start + size > end || (width > 0 && type.equals("trak"))) return;
            if (CONTAINERS.contains(type)) {
                boxes(file, start + size);
            } else if (type.equals("tkhd") && size >= 92) {
                width = file.getInt(start + size - 8) >>> 16;
                height = file.getInt(start + size - 4) >>> 16;
            } else if (type.equals("mdhd") && size >= 32 && width > 0) {
                timescale = file.getInt(start + (file.get(start + 8) == 1 ? 28 : 20));
            } else if (type.equals("stts") && size >= 24 && width > 0) {
                delta = file.getInt(start + 20);
            }
            file.position(start + size);
        }
    }

    @Implementation
    protected void start() {
        super.start();
        getHandler().removeCallbacks(frame);
        getHandler().post(frame);
    }

    private void frame() {
        if (getState() != State.STARTED || output == null) return;
        try {
            Canvas canvas = output.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            output.unlockCanvasAndPost(canvas);
        } catch (RuntimeException released) {
            return;
        }
        getHandler().postDelayed(frame, timescale > 0 && delta > 0 ? 1000L * delta / timescale : 33);
    }

    @Implementation
    protected void _release() {
        super._release();
        if (output != null) output.release();
        output = null;
    }
}
