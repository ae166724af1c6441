/*
 * Wraps setImageDrawable so that each RecyclingBitmapDrawable, alone or inside a LayerDrawable,
 * gets setIsDisplayed(true) when it is set and setIsDisplayed(false) when it is replaced. This
 * keeps its display count balanced.
 */
package com.zalveno.tvui.volley;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells the RecyclingBitmapDrawables it shows when they are shown and when no
 * longer, so their bitmaps can be freed.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        // Setting the same drawable again leaves its count untouched.
        if (previous != drawable) {
            notifyDrawable(drawable, true);
            notifyDrawable(previous, false);
        }
    }

    private static void notifyDrawable(Drawable drawable, boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // Recurses, so layers nested in layers are reached too; other drawable types are
                // ignored.
                notifyDrawable(layers.getDrawable(i), isDisplayed);
            }
        }
    }
}
