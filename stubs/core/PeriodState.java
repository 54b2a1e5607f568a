// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package core;

/** A period, as some files name it. */
public class PeriodState extends j.q0_2 {
}
