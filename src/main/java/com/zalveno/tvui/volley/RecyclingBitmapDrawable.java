package com.zalveno.tvui.volley;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts where it is shown and whether the image cache holds it, and
 * recycles its bitmap once it has been shown and is neither shown nor cached any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private boolean displayed = false;
    private boolean cached = false;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Call with true when the drawable starts being shown and false when it stops.
     */
    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayCount++;
                displayed = true;
            } else {
                displayCount--;
            }
        }
        checkState();
    }

    void setIsCached(boolean isCached) {
        synchronized (this) {
            cached = isCached;
        }
        checkState();
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        if (displayCount <= 0 && displayed && !cached && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
