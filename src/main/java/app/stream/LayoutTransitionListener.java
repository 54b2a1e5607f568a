/*
 * Drives a TextureView's size and position from a ValueAnimator, interpolating linearly between
 * two FrameLayout.LayoutParams on each frame.
 */
package app.stream;

import android.animation.ValueAnimator;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Moves and resizes a texture view between two layouts as the animation runs.
 */
public final class LayoutTransitionListener implements ValueAnimator.AnimatorUpdateListener {
    public final TextureView textureView;
    public final FrameLayout.LayoutParams from;
    public final FrameLayout.LayoutParams to;

    public LayoutTransitionListener(TextureView textureView, FrameLayout.LayoutParams from,
            FrameLayout.LayoutParams to) {
        this.textureView = textureView;
        this.from = from;
        this.to = to;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Each value is from + (to - from) * fraction, truncated to int; e.g. a width going from
        // 100 to 300 at fraction 0.5 gives 200.
        float fraction = animation.getAnimatedFraction();
        int width = (int) ((to.width - from.width) * fraction + from.width);
        int height = (int) ((to.height - from.height) * fraction + from.height);
        // A fresh LayoutParams is built every frame holding only width, height, left and top
        // margin; gravity and the right and bottom margins of from and to are not carried over.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = (int) ((to.leftMargin - from.leftMargin) * fraction + from.leftMargin);
        params.topMargin = (int) ((to.topMargin - from.topMargin) * fraction + from.topMargin);
        textureView.setLayoutParams(params);
    }
}
