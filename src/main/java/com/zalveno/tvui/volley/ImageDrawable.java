package com.zalveno.tvui.volley;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A loaded image as a drawable, smoothed when it is drawn scaled.
 */
public class ImageDrawable extends BitmapDrawable {
    public ImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        setFilterBitmap(true);
        setAntiAlias(true);
    }
}
