// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package e0;

/** Extractor input: o(target, offset, length) peeks length bytes. */
public interface o_2 {
    void o(byte[] target, int offset, int length);
}
