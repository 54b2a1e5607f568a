/*
 * Fixed table of six capture presets from 1280x720 at 30 fps up to 3840x2160 at 60 fps, ordered by
 * resolution and then frame rate.
 */
package app.uvc;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class Presets {
    public static final int DEFAULT_INDEX;
    public static final List<Preset> ALL;

    static {
        // Index into ALL of the default choice; 0 selects the "720p30" entry.
        DEFAULT_INDEX = 0;
        ALL = CollectionsKt.listOf(new Preset[]{
                new Preset("720p30", "720p / 30 fps", 1280, 720, 30),
                new Preset("720p60", "720p / 60 fps", 1280, 720, 60),
                new Preset("1080p30", "1080p / 30 fps", 1920, 1080, 30),
                new Preset("1080p60", "1080p / 60 fps", 1920, 1080, 60),
                new Preset("2160p30", "4K UHD / 30 fps", 3840, 2160, 30),
                new Preset("2160p60", "4K UHD / 60 fps", 3840, 2160, 60),
        });
    }
}
