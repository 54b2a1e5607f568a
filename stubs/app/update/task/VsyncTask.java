// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.update.task;

import android.view.Choreographer;

/** Samples vsync times: each callback records the frame time and is posted again by UpdateTask. */
public final class VsyncTask implements Choreographer.VsyncCallback {
    public final Choreographer choreographer;
    public volatile long sampledVsyncTimeNs = -9223372036854775807L;

    public VsyncTask(Choreographer choreographer) {
        this.choreographer = choreographer;
    }

    @Override
    public void onVsync(Choreographer.FrameData data) {
        sampledVsyncTimeNs = data.getFrameTimeNanos();
        choreographer.postVsyncCallback(this);
    }
}
