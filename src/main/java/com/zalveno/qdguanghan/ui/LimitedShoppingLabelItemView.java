/*
 * Renders one timed-sale tab: title, a status, and either the start–end range or a per-second
 * countdown. It reports state, focus and timer events to a LabelItemListener, so
 * setOnEventListener must come before bind. bind makes the hidden view visible and focusable and
 * computes the state: 2 before the start, 1 while running, 0 after the end. The view is itself the
 * Runnable posted each second by showCountdown. run continues the start countdown while
 * startNotified is set and the end countdown while inProgress is set.
 */
package com.zalveno.qdguanghan.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;

/**
 * 限时购物标签的View
 * 
 */
public class LimitedShoppingLabelItemView extends RelativeLayout implements
		Runnable {

	private LabelItemListener listener;
	private ContentProvider menu;
	private TextView titleView;
	private TextView statusView;
	private TextView timeView;
	/**
	 * Holds 2 before the start, 1 while running and 0 after the end. The codes 3, 4 and 5 sent
	 * through onTimerEvent are separate event codes.
	 */
	private int state = 0;
	private LinearLayout container;
	private boolean inProgress;

	public int getCoreHeight() {
		return container.getHeight();
	}

	/**
	 * Set when scheduleStartCheck arms the start countdown, and cleared once the start time has
	 * passed.
	 */
	private boolean startNotified = false;

	public LimitedShoppingLabelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void updateCountdown() {
		long now = System.currentTimeMillis();
		long countdown = menu.getEndTime() - now;
		// Once the end has passed, refreshContent2 sets state 0 and shows the time range, which
		// posts nothing more, so the ticking stops.
		if (countdown >= 0) {
			showCountdown(countdown, "距结束：");
		} else {
			inProgress = false;
			refreshContent2();
		}
	}

	private long getStartDifference() {
		long now = System.currentTimeMillis();
		return menu.getStartTime() - now;
	}

	private void initViews() {
		setFocusable(false);
		setFocusableInTouchMode(false);
		setVisibility(View.INVISIBLE);
		inflate(getContext(), R.layout.view_limited_shopping_label_item, this);
		container = (LinearLayout) findViewById(R.id.limited_shopping_label_item);
		titleView = (TextView) findViewById(R.id.limited_shopping_label_title);
		statusView = (TextView) findViewById(R.id.limited_shopping_status);
		timeView = (TextView) findViewById(R.id.limited_shopping_lable_time);
	}

	// Debug logging is disabled.
	private void logDebug(String msg) {
	}

	private void refreshContent2() {

		long now = System.currentTimeMillis();
		long startTime = menu.getStartTime();
		long endTime = menu.getEndTime();
		String status = "";
		int color = Color.WHITE;
		// A time equal to the start or the end counts as running.
		if (now < startTime) {
			status = "(未开场)";
			state = 2;
			showTimeRange(startTime, endTime);
		} else if (now > endTime) {
			status = "(已完结)";
			state = 0;
			showTimeRange(startTime, endTime);
		} else {
			status = "(疯抢中)";
			state = 1;
			color = Color.YELLOW;
			inProgress = true;
			updateCountdown();
		}
		titleView.setText(menu.getTitle());
		statusView.setTextColor(color);
		statusView.setText(status);
		logDebug(" refreshContent() title :" + menu.getTitle() + "  " + status
				+ "  state : " + state);
		listener.onStateChanged(this, menu, state);
	}

	private void notifyFocusChange(boolean hasFocus) {
		if (hasFocus) {
			setSelected(true);
		}
		listener.onFocusChanged(this, menu, hasFocus);
	}

	private void showCountdown(long countdown, String prefix) {
		// Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as 1时2分5秒.
		long hour = countdown / (60 * 60 * 1000);
		long min = (countdown % (60 * 60 * 1000)) / (60 * 1000);
		long sec = (countdown % (60 * 1000)) / 1000;
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		if (hour > 0) {
			sb.append(hour);
			sb.append("时");
		}

		if (hour > 0 || min > 0) {
			sb.append(min);
			sb.append("分");
		}

		// Both callers pass a non-negative countdown, so sec is at least 0 and seconds are always
		// appended.
		if (hour > 0 || min > 0 || sec >= 0) {
			sb.append(sec);
			sb.append("秒");
		}
		timeView.setText(sb);

		// Each call posts one more tick of this view's run, which then decides which countdown to
		// continue.
		timeView.postDelayed(this, 1 * 1000);
	}

	private void showTimeRange(long startTime, long endTime) {
		String tmpStart = formatTime(startTime, "dd日 HH:mm");
		String tmpEnd = formatTime(endTime, "dd日 HH:mm");
		timeView.setText(tmpStart + " - " + tmpEnd);
	}

	private void onStartCountdown(long countdown) {
		// Long.MAX_VALUE marks a call from run, meaning the start difference is recomputed now.
		if (countdown == Long.MAX_VALUE) {
			countdown = getStartDifference();
		}
		// Before the start, every tick sends event 4. After it, refreshContent2 moves to state 1
		// and begins the end countdown, event 5 is sent, and startNotified is cleared to stop the
		// start ticks.
		if (countdown >= 0) {
			listener.onTimerEvent(this, 4,
					countdown);
			showCountdown(countdown, "距开场：");
		} else {
			refreshContent2();
			listener.onTimerEvent(this, 5,
					countdown);
			startNotified = false;
		}
	}

	private String formatTime(long timeStamp, String format) {
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(timeStamp);
		Date startTime = startCalendar.getTime();
		// A new formatter is made on each call, using the default locale and time zone.
		SimpleDateFormat format2 = new SimpleDateFormat(format);
		return format2.format(startTime);
	}

	public ContentProvider getMenu() {
		return menu;
	}

	public long getStartTime() {
		return menu.getStartTime();
	}

	public int getState() {
		return state;
	}

	/**
	 * requestFocus on a view that already has focus raises no focus change, so the listener is
	 * notified directly.
	 */
	public void getFocus() {
		if (isFocused()) {
			notifyFocusChange(true);
		} else {
			requestFocus();
		}
	}

	public boolean isSameMenu(ContentProvider menu) {
		return menu.equals(this.menu);
	}

	public void scheduleStartCheck() {
		// Returns unless the label is before its start, not yet armed, and the start is at most 10
		// seconds away. Example: 8,000 ms away arms it, 12,000 ms away does not.
		if (2 != state || startNotified
				|| 10 * 1000 < getStartDifference()) {
			return;
		}
		startNotified = true;
		// Event 3 reports the arming and then onStartCountdown starts the per-second ticks.
		post(new Runnable() {

			@Override
			public void run() {
				long startDiff = getStartDifference();
				listener.onTimerEvent(LimitedShoppingLabelItemView.this,
						3, startDiff);
				onStartCountdown(startDiff);
			}
		});
	}

	public void bind(ContentProvider menu) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setVisibility(View.VISIBLE);
		// Children cannot take focus, so the label as a whole is the focus target.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				logDebug(" name : " + menu.getTitle() + " hasFocus :" + hasFocus);
				notifyFocusChange(hasFocus);
			}
		});
		this.menu = menu;
		// menu must be stored before this call, since refreshContent2 reads it and notifies the
		// listener.
		refreshContent2();
	}

	@Override
	public void run() {
		if (startNotified) {
			onStartCountdown(Long.MAX_VALUE);
		}
		if (inProgress) {
			updateCountdown();
		}
	}

	public void setOnEventListener(LabelItemListener listener) {
		this.listener = listener;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			// Selection moves the background from the inner container to the whole view and makes
			// the container transparent.
			container.setBackgroundDrawable(new ColorDrawable(0));
			setBackgroundResource(R.drawable.limited_shopping_label_item_select_bg);
		} else {
			container.setBackgroundResource(R.drawable.limited_shopping_label_item_bg);
			setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	@Override
	public String toString() {
		return " tab item " + menu.getTitle();
	}

	public interface LabelItemListener {
		void onStateChanged(LimitedShoppingLabelItemView child,
				ContentProvider menuItem, int state);

		void onFocusChanged(LimitedShoppingLabelItemView child,
				ContentProvider menuItem, boolean resumeFromState);

		void onTimerEvent(LimitedShoppingLabelItemView child, int state,
				long countdown);
	}

}
