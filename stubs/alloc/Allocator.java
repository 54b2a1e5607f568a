// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package alloc;

/** Hands out blocks of memory for sample data. */
public interface Allocator {
    byte[] allocate();

    void release(byte[] block);
}
