// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package core;

/** The player, as some files name it. */
public interface OverlayStore extends j.o0_2 {
}
