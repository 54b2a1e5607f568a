/*
 * Orders capture modes by size distance from a target using the wrapped TargetDistanceComparator.
 * Only when two sizes are equally far does it compare how far each frame rate is from targetFps.
 * Smaller distances sort first.
 */
package app.uvc;

import java.util.Comparator;

public final class FpsTieBreakComparator implements Comparator<CaptureMode> {

    public final TargetDistanceComparator distanceComparator;
    public final int targetFps;

    public FpsTieBreakComparator( TargetDistanceComparator distanceComparator, int targetFps ) {
        this.distanceComparator = distanceComparator;
        this.targetFps = targetFps;
    }

    @Override public int compare( CaptureMode a, CaptureMode b ) {
        int distance = distanceComparator.compare( a, b );
        if (distance != 0) {
            return distance;
        }
        // With targetFps 30, two modes of the same size at 25 and 60 fps are 5 and 30 away, so the
        // 25 fps mode sorts first.
        int fpsDistance = Math.abs( a.fps - this.targetFps );
        int bFpsDistance = Math.abs( b.fps - this.targetFps );
        return kotlin.comparisons.ComparisonsKt.compareValues( fpsDistance, bFpsDistance );
    }
}
