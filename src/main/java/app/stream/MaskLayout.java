/*
 * A FrameLayout that can show its children only where an alpha mask allows. With masking on and at
 * least one paint in layers, it draws the children into an offscreen layer. It then draws them
 * again once per paint into a DST_IN mask layer, whose accumulated alpha cuts the first drawing.
 * With masking off it draws normally; with masking on and layers empty, it draws nothing.
 */
package app.stream;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.FrameLayout;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class MaskLayout extends FrameLayout {

    public boolean masking;
    public int overlayColor;
    public double threshold;
    /**
     * Holds the Paint objects used for the mask passes, such as those built by createMatrixPaint;
     * each one costs an extra full draw of the children.
     */
    public final ArrayList layers;
    public final Paint maskPaint;

    public MaskLayout(Context context) {
        super(context);
        this.overlayColor = -16711936;
        this.threshold = 10.0;
        this.layers = new ArrayList();
        this.maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    // Paint whose alpha is scale * (source channel) + offset, added onto the layer below
    public static Paint createMatrixPaint(int channel, float scale, float offset) {
        // The ColorMatrix is 4×5 row-major, and indices 15..19 form the alpha row, so channel must
        // be 0..3 (R, G, B, A). Every other entry stays zero, so the color output is black. For
        // example, channel 0 with scale 1 and offset 0 makes the alpha equal the red channel.
        float[] array = new float[20];
        array[channel + 15] = scale;
        array[19] = offset;
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(array)));
        // ADD makes each mask pass add its alpha onto the passes before it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        return paint;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        if (!this.masking) {
            super.dispatchDraw(canvas);
        } else {
            ArrayList layers = this.layers;
            if (!layers.isEmpty()) {
                float width = (float) this.getWidth();
                float height = (float) this.getHeight();
                int outerLayer = canvas.saveLayer(0.0F, 0.0F, width, height, null);

                try {
                    super.dispatchDraw(canvas);
                    // Restoring this layer composites the mask with DST_IN, keeping the children's
                    // pixels only in proportion to the mask alpha.
                    int maskLayer = canvas.saveLayer(0.0F, 0.0F, width, height, this.maskPaint);
                    int index = 0;
                    for (int count = layers.size(); index < count; ++index) {
                        Object layerPaint = layers.get(index);
                        int layerSave = canvas.saveLayer(0.0F, 0.0F, width, height, (Paint) layerPaint);
                        super.dispatchDraw(canvas);
                        canvas.restoreToCount(layerSave);
                    }
                    canvas.restoreToCount(maskLayer);
                } finally {
                    canvas.restoreToCount(outerLayer);
                }
            }
        }
        return;
    }

}
