/*
 * Wide variant of the flash-sale tile: its own layout, a wide-first image choice and a fixed
 * d_470dp width.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalveno.bylapps.R;

import app.core.data.net.api.model.content.ContentItem;

public class FlashSaleWideItemView extends FlashSaleItemView2 {


	public FlashSaleWideItemView(Context context) {
		super(context);
	}

	@Override
	protected void inflateTitle() {
		inflate(getContext(), R.layout.viewstub_flashsale_item_w, this);
	}

	@Override
	protected String getImageUrl(ContentItem content) {
		// Reverse of the parent's order: wide image first, then thumbnail, then main image.
		String result = content.getWideImageUrl();
		if( TextUtils.isEmpty(result)){
			result = content.getThumbnailUrl();
			if(TextUtils.isEmpty(result)){
				result = content.getImageUrl();
			}
		}
		return result;
	}

	@Override
	protected void initViews(){
		super.initViews();

		int width = getResources().getDimensionPixelSize(R.dimen.d_470dp);
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Edits the params the parent's initViews just assigned, so only the width changes and the
		// height stays as set there.
		lp.width = width;
	}
}
