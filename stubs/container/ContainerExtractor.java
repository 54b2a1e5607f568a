// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package container;

/** A container format extractor. */
public interface ContainerExtractor extends e0.n_2 {
}
