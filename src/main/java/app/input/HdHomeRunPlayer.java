package app.input;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.stream.AudioMixer;
import app.stream.FrameListener;
import kotlin.jvm.functions.Function1;
import app.stream.TunerErrorListener;

import tunerstream.TunerStreamPlayer;

/**
 * Plays the network tuner's stream onto the preview texture. Status lines and the video size go
 * through TunerErrorListener; the owner releases player, surface and mixer when the texture goes.
 */
public final class HdHomeRunPlayer {
    public final Context context;
    public final AudioMixer audioMixer;
    public TunerStreamPlayer player;
    public Surface surface;

    public HdHomeRunPlayer(Context context, AudioMixer audioMixer) {
        this.context = context;
        this.audioMixer = audioMixer;
    }

    public void start(SurfaceTexture texture, String url, FrameListener frameListener, Function1 statusLog) {
        surface = new Surface(texture);
        TunerStreamPlayer streamPlayer = new TunerStreamPlayer(url);
        streamPlayer.setVideoSurface(surface);
        streamPlayer.addListener(new TunerErrorListener(frameListener, statusLog));
        player = streamPlayer;
        streamPlayer.play();
    }
}
