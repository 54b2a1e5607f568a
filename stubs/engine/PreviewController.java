// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package engine;

import media.CodecFormat;
import media.LoadInfo;

/** Forwards a format change to its owner's listener. */
public final class PreviewController {
    /** Told about a downstream format change. */
    public interface FormatListener {
        void onFormatChanged(int windowIndex, CodecFormat mediaPeriodId, LoadInfo loadInfo);
    }

    /** The owner and its listener. */
    public static final class Owner {
        public FormatListener listener;
    }

    public final Owner owner;

    public PreviewController(Owner owner) {
        this.owner = owner;
    }
}
