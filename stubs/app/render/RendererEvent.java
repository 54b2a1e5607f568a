// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.render;

/** A listener event: kind picks what is told, payload is what is told about. */
public final class RendererEvent implements m.k_2 {
    public final int kind;
    public final Object payload;

    public RendererEvent(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void a(Object listener) {
        if (listener instanceof m.k_2) {
            ((m.k_2) listener).a(payload);
        }
    }
}
