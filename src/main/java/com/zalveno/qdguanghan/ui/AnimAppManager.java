/*
 * A toolbar item that opens AppManagerActivity when clicked and shows a notification badge driven
 * by a broadcast. AnimFocusLinearLayout first calls setState on a toggle, which swaps the icon,
 * sets the label's visibility and records the current left edge. On the next pre-draw it calls
 * slideIn, which animates the view from that recorded edge to its new position. Focus changes
 * passed to onChildViewSelected show or hide the label. The receiver registered during
 * construction stays registered until releaseReceiver is called.
 */
package com.zalveno.qdguanghan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AppManagerActivity;

import app.dialog.ChildSelectListener;

public class AnimAppManager extends LinearLayout implements AnimFocusLinearLayout.SlideAnimatable,ChildSelectListener {
	private ImageView icon;
	private ImageView notifyIcon;
	private TextView label = null;
	private BroadcastReceiver receiver =null;
	/**
	 * This is the left edge recorded in setState before relayout, which slideIn uses as the
	 * slide's starting point.
	 */
	private int savedLeft =0 ;
	public AnimAppManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_toolbar_appmanager, this);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		setOrientation(HORIZONTAL);
		setFocusable(true);
		notifyIcon = (ImageView) findViewById(R.id.app_manage_notifyIcon);
		icon = (ImageView) findViewById(R.id.app_manage_img);
		
		label = (TextView) findViewById(R.id.app_manage_txt);
		// The label starts hidden and appears only on focus or after a slide toward the left.
		label.setVisibility(View.GONE);
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(),AppManagerActivity.class);
				getContext().startActivity(intent);
			}
		});
		
		if (receiver==null) {
			receiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, final Intent intent) {
					 // A missing "flag" extra defaults to 0 and hides the badge, while any
					 // positive value shows it.
					 final int flag  = intent.getIntExtra("flag", 0);	
					 // Posting runs the visibility change on the view's UI message queue rather
					 // than inside onReceive.
					 AnimAppManager.this.post(new Runnable(){
						 @Override
						 public void run() {
							 setIconVisible(flag>0);
						 }	 
					 });
				  }	
			};
			IntentFilter filter = new IntentFilter("app.manage.nofity.action");
			// The receiver is registered on the constructor's context, which is the same context
			// that getContext() returns in releaseReceiver.
			context.registerReceiver(receiver,filter);	
		}		
	}
	
	private void setIconVisible(final boolean is) {
		
		notifyIcon.setVisibility(is?View.VISIBLE:View.GONE);	
	}

	@Override
	public void slideIn() {
		// For example, a saved left of 300 and a new left of 200 give an offset of 100, so the
		// view starts drawn at 300 and slides to 200. A positive offset fades the label in, and
		// any other offset hides it.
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
			icon.setImageResource(R.drawable.localapp_manage_small_highlight);
			// INVISIBLE keeps the label's space in the layout in deep mode, while GONE collapses
			// it.
			label.setVisibility(View.INVISIBLE);
		} else {
			icon.setImageResource(R.drawable.localapp_manage_small);
			label.setVisibility(View.GONE);
		}
		// At this point getLeft() still gives the old position, because the relayout requested by
		// toggleAll has not happened yet.
		savedLeft = getLeft();
	}

	@Override
	public void onChildViewSelected(View item, boolean hasFocus) {
		label.setVisibility(hasFocus? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 清除接收器
	 */
	public void releaseReceiver() {
		
		// Clearing the field makes repeated calls harmless, whereas unregistering the same
		// receiver twice throws IllegalArgumentException.
		if (receiver!=null) {
			getContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	
}
