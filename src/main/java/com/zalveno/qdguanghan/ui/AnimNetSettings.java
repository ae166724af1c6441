/*
 * Toolbar item showing a network-status icon, updated at construction and on every
 * connectivity-change broadcast. When the configuration enables net settings, the item is
 * focusable, and a click opens either the app manager on index 3 or the system settings, with a
 * coming-soon toast when neither opens. Otherwise it is not focusable, and setState, slideIn and
 * onChildViewSelected do nothing. The broadcast receiver is registered in the constructor and
 * stays registered until release is called.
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

import app.config.AppConfig;
import app.dialog.ChildSelectListener;
import common.util.network.NetworkUtil;
import app.ui.popup.EmptyStateToast;

public class AnimNetSettings extends LinearLayout implements AnimFocusLinearLayout.SlideAnimatable,
		ChildSelectListener {

	private ImageView networkIcon;

	/**
	 * Status icon last chosen by updateNetIcon, so setState(false) can restore it after showing
	 * the highlighted icon.
	 */
	private int iconRes;

	private TextView settingsText;

	private BroadcastReceiver netReceiver;

	/**
	 * Left edge saved in setState; slideIn compares it with the new left.
	 */
	private int savedLeft;

	public AnimNetSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.iconRes = R.drawable.newui_wifi_disconnect;
		this.netReceiver = null;
		this.savedLeft = 0;

		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_toolbar_net_settings,
				this);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setOrientation(HORIZONTAL);
		// NetworkUtil is initialised before updateNetIcon, which reads the network type from it.
		NetworkUtil.init(this.getContext());
		this.networkIcon = ((ImageView) findViewById(R.id.netimg));
		this.settingsText = ((TextView) findViewById(R.id.settings));
		this.settingsText.setVisibility(View.GONE);

		updateNetIcon();

		if (AppConfig.getInstance().isNetSettingsEnabled()) {
			setFocusable(true);

			this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// App settings take priority; otherwise system settings are tried, and a false
					// return from openSystemSettings shows the coming-soon toast.
					if (AppConfig.getInstance().useAppSettings()) {
						Intent it = new Intent();
						it.setClass(AnimNetSettings.this.getContext(),
								AppManagerActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("Index", 3);
						AnimNetSettings.this.getContext().startActivity(it);
					} else if (!AppConfig.getInstance().openSystemSettings(
							AnimNetSettings.this.getContext())) {
						EmptyStateToast.showComingSoon(AnimNetSettings.this.getContext());
					}
				}
			});
		} else {
			setFocusable(false);
		}

		registerNetReceiver();
	}

	private void registerNetReceiver() {
		// The null check keeps a single receiver registered; unregisterNetReceiver clears the
		// field so it can be registered again.
		if (this.netReceiver == null) {
			this.netReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateNetIcon();
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			getContext().registerReceiver(this.netReceiver, filter);
		}
	}

	private void updateNetIcon()
	{
		// Type 0 selects the connected Wi-Fi drawable, type 1 the local-connection drawable, and
		// any other value the disconnected drawable; the choice is also stored in iconRes.
		if (NetworkUtil.getNetworkType() == 0) {
			this.networkIcon.setImageResource(R.drawable.newui_wifi_connected);
			this.iconRes = R.drawable.newui_wifi_connected;
		} else if (NetworkUtil.getNetworkType() == 1) {
			this.networkIcon.setImageResource(R.drawable.newui_local_connected);
			this.iconRes = R.drawable.newui_local_connected;
		} else {
			this.networkIcon.setImageResource(R.drawable.newui_wifi_disconnect);
			this.iconRes = R.drawable.newui_wifi_disconnect;
		}
	}

	private void unregisterNetReceiver() {
		if (this.netReceiver != null) {
			getContext().unregisterReceiver(this.netReceiver);
			this.netReceiver = null;
		}
	}

	@Override
	public void slideIn() {
		if (AppConfig.getInstance().isNetSettingsEnabled()) {
			// Kept final for the end listener: a positive offset, meaning the item moved left from
			// its saved position, fades the settings text in from 0.5; otherwise the text is
			// hidden.
			final int offset = this.savedLeft - getLeft();
			setTranslationX(offset);
			animate().translationX(0.0f).setDuration(200)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							if (offset > 0) {
								AnimNetSettings.this.settingsText
										.setAlpha(0.5f);
								AnimNetSettings.this.settingsText
										.setVisibility(View.VISIBLE);
								AnimNetSettings.this.settingsText
										.animate().alpha(1.0f)
										.setDuration(200).start();
							} else {
								AnimNetSettings.this.settingsText
										.setVisibility(View.GONE);
							}
						}
					}).start();
		}
	}

	@Override
	public void onChildViewSelected(View v, boolean hasFocus) {
		if (AppConfig.getInstance().isNetSettingsEnabled()) {
			this.settingsText.setVisibility(hasFocus ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * The receiver registered on construction is removed only here, so owners must call this when
	 * discarding the view.
	 */
	public void release() {
		unregisterNetReceiver();
	}

	@Override
	public void setState(boolean state) {
		// Selected swaps in the highlighted setting icon and reserves the text's space with
		// INVISIBLE; unselected restores the status icon from iconRes and removes the text.
		if (AppConfig.getInstance().isNetSettingsEnabled()) {
			if (state) {
				this.settingsText.setVisibility(View.INVISIBLE);
				this.networkIcon
						.setImageResource(R.drawable.newui_setting_highlight);
			} else {
				this.settingsText.setVisibility(View.GONE);
				this.networkIcon.setImageResource(this.iconRes);
			}
			this.savedLeft = getLeft();
		}
	}
}
