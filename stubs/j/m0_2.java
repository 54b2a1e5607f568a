// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package j;

/** Player listener: f() on a render, d(error) on a player error. */
public interface m0_2 {
    void f();

    void d(q.j_2 error);
}
