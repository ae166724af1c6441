package com.zalveno.qdguanghan.activity;

import android.view.View;

/**
 * NetTVActivity's title is drawn selected while it has focus.
 */
public class TitleFocusListener implements View.OnFocusChangeListener {

	public TitleFocusListener(NetTVActivity activity) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		v.setSelected(hasFocus);
	}
}
