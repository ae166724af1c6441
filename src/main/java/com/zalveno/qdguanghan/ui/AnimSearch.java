/*
 * Toolbar search item: a click opens SearchActivity, and setState switches it between a
 * highlighted icon with a reserved label and a gray icon without one. setState also stores the
 * current left edge, and slideIn animates from that spot to the new one, so setState has to run
 * before layout moves the item.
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
import com.zalveno.qdguanghan.activity.SearchActivity;

import app.dialog.ChildSelectListener;

public class AnimSearch extends LinearLayout implements AnimFocusLinearLayout.SlideAnimatable,
		ChildSelectListener {

	private ImageView searchIcon;
	private TextView searchText;
	/**
	 * Left edge saved by setState; slideIn starts the item offset by savedLeft minus its new left.
	 */
	private int savedLeft;

	public AnimSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.savedLeft = 0;
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_toolbar_search,
				this);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setOrientation(HORIZONTAL);
		this.searchIcon = ((ImageView) findViewById(R.id.activity_main_search_img));
		this.searchText = ((TextView) findViewById(R.id.activity_main_search_txt));
		this.searchText.setVisibility(View.GONE);

		setFocusable(true);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(AnimSearch.this.getContext(),
						SearchActivity.class);
				AnimSearch.this.getContext().startActivity(it);
			}
		});
	}

	@Override
	public void slideIn() {
		// A positive offset means the item moved left since setState; only then does the label
		// fade in from 0.5 to 1 over 200 ms, otherwise it stays hidden.
		final int offset = this.savedLeft - getLeft();
		setTranslationX(offset);
		animate().translationX(0.0F).setDuration(200L)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (offset > 0) {
							AnimSearch.this.searchText
									.setAlpha(0.5F);
							AnimSearch.this.searchText
									.setVisibility(View.VISIBLE);
							AnimSearch.this.searchText
									.animate().alpha(1.0F)
									.setDuration(200)
									.start();
						} else {
							AnimSearch.this.searchText
									.setVisibility(View.GONE);
						}
					}
				}).start();

	}

	@Override
	public void onChildViewSelected(View v, boolean hasFocus) {
		// Focus shows the label; losing focus removes it from the layout.
		this.searchText.setVisibility(hasFocus ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void setState(boolean state) {
		// Selected uses INVISIBLE to keep the label's space so slideIn can fade it in; unselected
		// uses GONE and the gray icon.
		if (state) {
			this.searchText.setVisibility(View.INVISIBLE);
			this.searchIcon.setImageResource(R.drawable.search_icon_highlight);
		} else {
			this.searchText.setVisibility(View.GONE);
			this.searchIcon.setImageResource(R.drawable.search_icon_gray);
		}
		this.savedLeft = this.getLeft();
	}
}
