package com.zalveno.tvui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the screen except for one horizontal band, the highlight. Above and below the band the
 * mask shades from the mask colour at the band's edge to the edge colour at the view's edge.
 * moveHighlight slides the band to a new place.
 */
public class HighlightMaskView extends View {
    private final Paint paint = new Paint();
    private int maskColor = 0;
    private int edgeColor = 0;
    private float top = 0;
    private float bottom = 0;
    private ValueAnimator animator;

    public HighlightMaskView(Context context) {
        super(context);
    }

    public HighlightMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaskColors(int maskColor, int edgeColor) {
        this.maskColor = maskColor;
        this.edgeColor = edgeColor;
        invalidate();
    }

    /**
     * Moves the band to run from top to bottom (pixels from the view's top) in duration ms.
     */
    public void moveHighlight(int top, int bottom, long duration) {
        if (animator != null) {
            animator.cancel();
        }
        final float fromTop = this.top;
        final float fromBottom = this.bottom;
        final float toTop = top;
        final float toBottom = bottom;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(Math.max(0, duration));
        animator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            this.top = fromTop + (toTop - fromTop) * f;
            this.bottom = fromBottom + (toBottom - fromBottom) * f;
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float bandTop = Math.max(0, Math.min(top, height));
        float bandBottom = Math.max(bandTop, Math.min(bottom, height));
        if (bandTop > 0) {
            paint.setShader(new LinearGradient(0, bandTop, 0, 0, maskColor, edgeColor,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, bandTop, paint);
        }
        if (bandBottom < height) {
            paint.setShader(new LinearGradient(0, bandBottom, 0, height, maskColor, edgeColor,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, bandBottom, width, height, paint);
        }
    }
}
