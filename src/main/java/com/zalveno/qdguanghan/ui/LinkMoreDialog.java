/*
 * Shows a borderless, title-less dialog with back, refresh and close buttons inside a
 * focus-tracking layout that highlights whichever button is selected. Click handlers are attached
 * only when a listener is passed to setListener, so until then the buttons do nothing. Each click
 * calls the matching listener method and then dismisses the dialog.
 */
package com.zalveno.qdguanghan.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusLinearLayout;

import app.dialog.ChildSelectListener;

public class LinkMoreDialog extends Dialog {

	private Button backButton;
	private Button refreshButton;
	private Button closeButton;

	public LinkMoreDialog(Context context, int theme) {
		super(context, theme);
		// initView runs inside the constructor, so the buttons exist before show() or setListener
		// is called.
		initView();
	}

	private LinkMoreListener listener;

	private void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// A fully transparent background (color 0), so only the inflated layout draws around the
		// buttons.
		window.setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.dialog_link_more);
		FocusLinearLayout linLay = (FocusLinearLayout) findViewById(R.id.link_more_root_linLay);
		linLay.setFocusShadowDrawable(R.drawable.button_focus_highlight);
		linLay.setFocusMovingDuration(50L);
		// A selected button gets a blue glow of radius 20 and white text; a deselected one loses
		// the glow (radius 0) and turns dark gray. Children that are not buttons are ignored.
		linLay.setOnChildViewSelectedListener(new ChildSelectListener() {
			@Override
			public void onChildViewSelected(View child, boolean selected) {
				if(child instanceof Button){
					Button button=(Button)child;
					if(selected){
						button.setShadowLayer(20, 0, 0, Color.BLUE);
						button.setTextColor(Color.WHITE);
					}else{
						button.setShadowLayer(0, 0, 0, Color.WHITE);
						button.setTextColor(Color.DKGRAY);
					}
				}
			}
		});
		backButton = (Button) findViewById(R.id.link_more_back_btn);
		refreshButton = (Button) findViewById(R.id.link_more_refresh_btn);
		closeButton = (Button) findViewById(R.id.link_more_close_btn);

	}

	private void bindClickListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each branch forwards to the listener, and dismiss runs after the switch for any
				// clicked view, including ids not listed here.
				switch (v.getId()) {
				case R.id.link_more_back_btn:
					LinkMoreDialog.this.listener.onBackClicked();
					break;
				case R.id.link_more_close_btn:
					LinkMoreDialog.this.listener.onCloseClicked();
					break;
				case R.id.link_more_refresh_btn:
					LinkMoreDialog.this.listener.onRefreshClicked();
					break;
				}
				dismiss();
			}
		};
		backButton.setOnClickListener(listener);
		refreshButton.setOnClickListener(listener);
		closeButton.setOnClickListener(listener);
	}

	public void setListener(LinkMoreListener listener) {
		// A null listener is ignored, which leaves any earlier listener and its click handlers in
		// place.
		if(listener==null){
			return;
		}
		this.listener = listener;
		bindClickListeners();
	}

	public interface LinkMoreListener {
		public void onBackClicked();

		public void onCloseClicked();

		public void onRefreshClicked();
	}

}
