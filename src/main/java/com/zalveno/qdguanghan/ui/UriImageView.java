package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The large picture of ImageGalleryView's switcher: setImageURI also takes the http address of a
 * server picture, which is loaded from the network.
 */
public class UriImageView extends ImageView {

    public UriImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            Glide.with(getContext()).load(uri).into(this);
        } else {
            Glide.clear(this);
            super.setImageURI(uri);
        }
    }
}
