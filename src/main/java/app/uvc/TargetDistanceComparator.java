/*
 * Orders capture modes by how far their size is from a target width and height, closest first. The
 * distance is the sum of the absolute width and height differences, and modes at equal distances
 * compare as equal.
 */
package app.uvc;

import java.util.Comparator;

public final class TargetDistanceComparator implements Comparator<CaptureMode> {

    public final int targetWidth;
    public final int targetHeight;

    public TargetDistanceComparator( int targetWidth, int targetHeight ) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override public int compare( CaptureMode a, CaptureMode b ) {
        final int targetWidth = this.targetWidth;
        // With a 1280x720 target, 1920x1080 is 640+360 = 1000 away and 640x480 is 640+240 = 880
        // away, so 640x480 sorts first.
        int aDistance = Math.abs( a.width - targetWidth ) + Math.abs( a.height - this.targetHeight );
        int bDistance = Math.abs( b.width - targetWidth ) + Math.abs( b.height - this.targetHeight );
        return kotlin.comparisons.ComparisonsKt.compareValues( aDistance, bDistance );
    }
}
