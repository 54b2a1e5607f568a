// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.io;

import app.buffer.InputBuffer;
import app.model.Metadata;

/** A metadata decoder. */
public interface Closeables {
    Metadata decode(InputBuffer buffer);
}
