/*
 * A toolbar item that flips the start-on-boot setting kept in SettingsStore. A click toggles the
 * PowerView, saves its new state and refreshes the text and icon from the stored value. When the
 * setting is turned on, it also shows a warning dialog that is built once and then reused. Like
 * the other toolbar items, setState records the left edge and picks deep or normal visuals, and
 * slideIn then animates from that edge. In deep mode the switch replaces the gray power icon.
 */
package com.zalveno.qdguanghan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import app.config.SettingsStore;
import app.dialog.ChildSelectListener;
import app.dialog.CustomDialog;

public class AnimBoot extends LinearLayout implements AnimFocusLinearLayout.SlideAnimatable,ChildSelectListener {
	private TextView bootText ;
	private PowerView powerSwitch;
	private SettingsStore settings;
	private ImageView powerIcon;
	private CustomDialog dialog;
	/**
	 * This is the left edge recorded in setState, which slideIn uses as the starting point of the
	 * translation.
	 */
	private int savedLeft=0;
	public AnimBoot(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_toolbar_boot, this);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		setOrientation(HORIZONTAL);
		settings = new SettingsStore(context) ;
		setFocusable(true);
		
		bootText = (TextView) findViewById(R.id.boot_txt);
		// Both the text and the switch start from the saved setting, so the view matches the
		// stored state.
		bootText.setText(settings.isStartOnBoot()?"开机自启动":"开机不启动");
		bootText.setVisibility(View.GONE);
		
		powerIcon = (ImageView)findViewById(R.id.boot_gray);
		powerIcon.setVisibility(View.VISIBLE);
		
		powerSwitch = (PowerView) findViewById(R.id.boot_switcher);
		powerSwitch.setVisibility(View.GONE);
		powerSwitch.setChecked(settings.isStartOnBoot());
		
		
		this.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The state that toggle() returns is the value that gets saved.
				boolean newValue = powerSwitch.toggle();
				settings.setStartOnBoot(newValue);
				// The text is read back from the settings after the write, not taken from
				// newValue.
				bootText.setText(settings.isStartOnBoot()?"开机自启动":"开机不启动");
				updatePowerIcon();
				// The warning appears only when the setting is switched on, not when it is
				// switched off.
				if (settings.isStartOnBoot()) {	
					// The dialog is created on first use and reused for every later enable.
					if (dialog == null) {
						CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
						builder.setTitle("开机自动启动设置提示");
						builder.setMessage("受本设备的操作系统限制，不一定能够设置成功，请注意！");
						builder.setNegativeButton(getContext().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// This refers to the field through AnimBoot.this because
										// the callback's dialog parameter hides it.
										AnimBoot.this.dialog.dismiss();
									}
								});
						dialog = builder.create();
					}
					dialog.show();
				}
			}	
		});
		
		// This sets the icon for the stored setting once all the views are bound.
		updatePowerIcon();	
	}
	
	private void updatePowerIcon() {
		
		if (settings.isStartOnBoot()) {		
			powerIcon.setImageResource(R.drawable.power_open);
		} else {
			powerIcon.setImageResource(R.drawable.power_close);
		}		
	}

	@Override
	public void slideIn() {
		// For example, a saved left of 300 and a new left of 220 give an offset of 80, so the view
		// is drawn 80 pixels to the right and slides back to 0. Only a positive offset brings in
		// the text.
		final int offset = savedLeft - getLeft();
		setTranslationX(offset);
		animate().translationX(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (offset > 0) {
					bootText.setAlpha(0.5f);
					bootText.setVisibility(View.VISIBLE);
					bootText.animate().alpha(1).setDuration(200).start();
				} else {
					bootText.setVisibility(View.GONE);
				}
			}
		}).start();
	}

	@Override
	public void setState(boolean isDeepMode) {
		if (isDeepMode) {
			// In deep mode the text stays INVISIBLE, keeping its space, and the switch takes the
			// place of the icon.
			bootText.setVisibility(View.INVISIBLE);
			powerSwitch.setVisibility(View.VISIBLE);
			powerIcon.setVisibility(View.GONE);
		} else {
			bootText.setVisibility(View.GONE);
			powerSwitch.setVisibility(View.GONE);
			// The icon is refreshed from the stored setting before it is shown again.
			updatePowerIcon();
			powerIcon.setVisibility(View.VISIBLE);
		}
		// getLeft() still reports the position from before the relayout that toggleAll requests.
		savedLeft = getLeft();
	}

	@Override
	public void onChildViewSelected(View item, boolean hasFocus) {
		// The on/off text is visible only while this item has focus.
		bootText.setVisibility(hasFocus? View.VISIBLE : View.GONE);
	}
	

}
