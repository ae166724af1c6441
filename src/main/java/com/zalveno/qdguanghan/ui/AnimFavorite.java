/*
 * A toolbar item that opens HistoryAndFavoriteActivity when clicked. When AnimFocusLinearLayout
 * toggles, setState swaps between two drawables, sets the label's visibility and records the
 * current left edge. On the next pre-draw, slideIn animates the view from that recorded edge to
 * its new position. Focus changes passed to onChildViewSelected show or hide the label.
 */
package com.zalveno.qdguanghan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.HistoryAndFavoriteActivity;

import app.dialog.ChildSelectListener;

public class AnimFavorite extends LinearLayout implements AnimFocusLinearLayout.SlideAnimatable,ChildSelectListener {
	private ImageView icon;
	private TextView label = null;
	/**
	 * This is the left edge recorded in setState before relayout, which slideIn uses as the
	 * starting point.
	 */
	private int savedLeft = 0;
	public AnimFavorite(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_toolbar_favorite, this);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		setOrientation(HORIZONTAL);
		label = (TextView) findViewById(R.id.favorite_txt);	
		// The label starts hidden until it gets focus or the view slides left.
		label.setVisibility(View.GONE);
		setFocusable(true);
		icon = (ImageView) findViewById(R.id.favorite);
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(),HistoryAndFavoriteActivity.class);
				getContext().startActivity(intent);
			}	
		});			
	}

	@Override
	public void slideIn() {
		// For example, a saved left of 400 and a new left of 250 give an offset of 150, so the
		// label fades in after the slide. A zero or negative offset hides it.
		final int offset = savedLeft - getLeft();
		setTranslationX(offset);
		animate().translationX(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (offset > 0) {
					label.setAlpha(0.5f);
					label.setVisibility(View.VISIBLE);
					label.animate().alpha(1).setDuration(200).start();
				} else {
					label.setVisibility(View.GONE);
				}
			}
		}).start();
	}

	@Override
	public void setState(boolean isDeepMode) {
		if (isDeepMode) {
			icon.setImageResource(R.drawable.newui_collection_icon);
			// INVISIBLE keeps the label's space in deep mode, while GONE collapses it in normal
			// mode.
			label.setVisibility(View.INVISIBLE);
		} else {	
			icon.setImageResource(R.drawable.newui_already_collect);
			label.setVisibility(View.GONE);
		}
		// This value must be read before the relayout that toggleAll requests, so it still holds
		// the old left edge.
		savedLeft = getLeft();
	}

	@Override
	public void onChildViewSelected(View item, boolean hasFocus) {
		label.setVisibility(hasFocus? View.VISIBLE : View.GONE);
	}
}
