/*
 * Switches to its next image view and loads a URL into it, showing the given loading view until a
 * drawable arrives.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;

import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.volley.RecyclingImageView;

public class ProgressImageSwitcher extends ImageSwitcher {

	public ProgressImageSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadImage(String url, final LinearLayout loadingView) {
		// The loading view stays visible when the URL is empty or the request fails, as only a
		// response with a drawable hides it.
		loadingView.setVisibility(View.VISIBLE);
		// The next view is captured before showNext, so the response fills the view that becomes
		// visible; the cast needs RecyclingImageView children.
		final RecyclingImageView target = (RecyclingImageView) getNextView();
		if(!TextUtils.isEmpty(url)) {
			ImageLoaderUtil.loadImage(getContext(), url, new ImageRequestHelper.ImageListener() {
				@Override
				public void onResponse(ImageRequestHelper.ImageResponse response, boolean cache) {
					if(response.getDrawable() != null) {
						target.setImageDrawable(new BitmapDrawable(response.getDrawable().getBitmap()));
						loadingView.setVisibility(View.GONE);
					}
				}

				@Override
				public void onErrorResponse(com.android.volley.VolleyError error) {
				}
			});
		}
		// Runs at once, before the image arrives, so the switch shows the next view's old content
		// until the response replaces it.
		showNext();
	}

}
