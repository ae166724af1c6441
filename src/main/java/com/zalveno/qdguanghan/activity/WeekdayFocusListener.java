package com.zalveno.qdguanghan.activity;

import android.view.View;
import android.view.ViewGroup;

/**
 * NetTVActivity's weekdays: the focused day becomes the selected one and stays marked when focus
 * moves on.
 */
public class WeekdayFocusListener implements View.OnFocusChangeListener {

	public WeekdayFocusListener(NetTVActivity activity) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus || !(v.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup days = (ViewGroup) v.getParent();
		for (int i = 0; i < days.getChildCount(); i++) {
			View day = days.getChildAt(i);
			day.setSelected(day == v);
		}
	}
}
