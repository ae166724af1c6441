package com.zalveno.tvui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.volley.RecyclingImageView;

/**
 * An image view that shows the image at a URL, loaded through the shared Volley ImageLoader. A
 * new URL cancels the load of the previous one; while loading, and when loading fails, the
 * default image shows if one is set.
 */
public class RecyclingNetworkImageView extends RecyclingImageView {
    /**
     * Told when a load ends: isFromNet is true when the image has just arrived (not straight from
     * the memory cache), false when it came from the cache or failed (then drawable is null).
     */
    public interface OnImageLoadListener {
        void onImageLoaded(View view, boolean isFromNet, Drawable drawable);
    }

    private ImageLoader.ImageContainer container;
    private int defaultImageResId = 0;

    public RecyclingNetworkImageView(Context context) {
        super(context);
    }

    public RecyclingNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageResId(int resId) {
        defaultImageResId = resId;
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, final OnImageLoadListener listener) {
        if (container != null) {
            container.cancelRequest();
            container = null;
        }
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        }
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onImageLoaded(this, false, null);
            }
            return;
        }
        container = ImageRequestHelper.load(getContext(), url, new ImageRequestHelper.ImageListener() {
            @Override
            public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                Drawable drawable = response.getDrawable();
                setImageDrawable(drawable);
                if (listener != null) {
                    listener.onImageLoaded(RecyclingNetworkImageView.this, !isImmediate, drawable);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onImageLoaded(RecyclingNetworkImageView.this, false, null);
                }
            }
        });
    }
}
