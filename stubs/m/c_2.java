// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** Audio session state: f = session id, c = the handler it is posted on. */
public final class c_2 {
    public Object f;
    public Object c;
    public final java.util.concurrent.CopyOnWriteArraySet<Object> listeners = new java.util.concurrent.CopyOnWriteArraySet<>();
}
