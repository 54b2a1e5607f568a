// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package s;

import app.update.task.l0_2;

/** Audio renderer: K = switch listener, I0 = event dispatcher, S0 = set when playback has run long enough. */
public class o0_2 extends q.a_2 {
    public q.f0_2 K;
    public l0_2 I0;
    public boolean S0;
}
