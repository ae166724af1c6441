/*
 * Shows the title of whichever mask gains focus: a focused MaskView supplies its play-video info,
 * and the title is cleared to an empty string when that info is missing.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.MaskLayout;

public class MaskTitleView extends FrameLayout implements MaskLayout.OnMaskFocusListener {
	
	private TextView titleText;
	
	public MaskTitleView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		Log.i("TitleMaskView", "init");
		setId(54321);
		LayoutInflater.from(getContext()).inflate(R.layout.view_cached_mask_title, this);
		titleText = (TextView) findViewById(R.id.textView);
	}
	

	@Override
	public void onMaskBlurred(MaskLayout mask) {
	}

	@Override
	public void onMaskFocused(MaskLayout mask) {
		// Masks of other types leave the text unchanged, and blurring does nothing, so the last
		// title stays on screen.
		if (mask instanceof MaskView) {
			MaskView maskView = (MaskView) mask;
			Titled playVideoInfo = maskView.getPlayVideoInfo();
			titleText.setText(playVideoInfo != null ? playVideoInfo.getTitle(): "");
		}
	}

}
