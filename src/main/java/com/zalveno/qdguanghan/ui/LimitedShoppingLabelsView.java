/*
 * A horizontal strip of label item views, each bound by position to a menu entry. The strip tracks
 * which label is selected and forwards the labels' callbacks to page-level listeners. Labels
 * report state changes through onStateChanged, which keeps a watch list of items in state 2 and
 * the one with the earliest start time. A Timer then calls scheduleStartCheck on every watched
 * item once a second. The timer starts from onAttachedToWindow or updateView and stops on detach
 * or when the watch list empties. Access from the timer thread and the UI thread is serialized on
 * lock.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalveno.bylapps.R;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LimitedShoppingLabelsView extends RelativeLayout implements
		LimitedShoppingLabelItemView.LabelItemListener {
	/**
	 * Labels that last reported state 2; the timer visits each of them every tick.
	 */
	private List<LimitedShoppingLabelItemView> items = new ArrayList<LimitedShoppingLabelItemView>();
	private Timer timer;
	/**
	 * The watched item with the smallest getStartTime; the timer is only started while this is
	 * non-null.
	 */
	private LimitedShoppingLabelItemView earliestItem;
	private LimitedShoppingLabelItemView selectedItem;
	private PageEventListener eventListener;
	private CountdownListener countdownListener;
	private View neckShadowView;
	private List<ContentProvider> menus;
	private ItemStateListener itemStateListener;
	private int itemCount;
	/**
	 * Guards items, earliestItem and timer, which the timer thread and the UI thread both touch.
	 */
	private Object lock = new Object();

	public LimitedShoppingLabelsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Searches actual child views rather than menus, so children that are not label items are
	 * skipped; returns null when no child matches.
	 */
	private LimitedShoppingLabelItemView findItemView(ContentProvider menu) {

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v instanceof LimitedShoppingLabelItemView) {
				LimitedShoppingLabelItemView item = (LimitedShoppingLabelItemView) v;
				if (item.isSameMenu(menu)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Linear equals search over the bound menus; a menu that is not found yields 0, so callers
	 * then act on the first label.
	 */
	private int indexOf(ContentProvider menu) {
		for (int i = 0; i < itemCount; i++) {
			ContentProvider tempMenu = menus.get(i);
			if (menu.equals(tempMenu)) {
				return i;
			}
		}
		return 0;
	}

	private void initViews() {
		inflate(getContext(), R.layout.layout_limited_shopping_label, this);
		neckShadowView = findViewById(R.id.limited_shopping_neck_shadow);
	}

	private void log(String msg) {
	}

	/**
	 * Does nothing if a timer already exists; the task first runs immediately, then every 1000 ms.
	 */
	private void startCheckTimer() {
		if (timer == null && earliestItem != null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (lock) {
						if (earliestItem != null) {
							for (LimitedShoppingLabelItemView item : items) {
								item.scheduleStartCheck();
							}
						} else {
							return;
						}
					}
				}
			}, 0, 1000);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (lock) {
			startCheckTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelled before super so no tick outlives the window; nulling it lets the next attach
		// create a new Timer, since a cancelled Timer cannot be rescheduled.
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		super.onDetachedFromWindow();
	}

	/**
	 * The shadow is raised first and the label after it, so the selected label draws above the
	 * shadow and the shadow above the other labels.
	 */
	private void setItemSelect(LimitedShoppingLabelItemView itemView) {
		neckShadowView.bringToFront();
		if (selectedItem != null && !selectedItem.equals(itemView)) {
			selectedItem.setSelected(false);
		}
		selectedItem = itemView;
		itemView.bringToFront();
		selectedItem.setSelected(true);
	}

	@Override
	public void onStateChanged(LimitedShoppingLabelItemView itemView,
			ContentProvider menu, int state) {
		synchronized (lock) {
			// State 2 adds the item without duplicates, state 0 removes it, and state 1 only
			// claims the selection when nothing is selected yet.
			switch (state) {
			case 2:
				if (!items.contains(itemView)) {
					items.add(itemView);
				}
				break;
			case 1:
				if (selectedItem == null) {
					selectedItem = itemView;
				}
				break;
			case 0:
				if (items.contains(itemView)) {
					items.remove(itemView);
				}
				break;
			default:
				break;
			}
			// The strict < keeps the first of equal start times, e.g. start times 5000, 3000, 3000
			// pick the second item.
			if (items.isEmpty()) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			} else {
				earliestItem = null;
				long startTime = Long.MAX_VALUE;
				for (LimitedShoppingLabelItemView item : items) {
					if (item.getStartTime() < startTime) {
						startTime = item.getStartTime();
						earliestItem = item;
					}
				}
			}
		}

		// Called outside the lock, with the position looked up through indexOf.
		if (itemStateListener != null) {
			int index = indexOf(menu);
			itemStateListener.onItemStateChanged(index, state);
		}

	}

	@Override
	public void onFocusChanged(LimitedShoppingLabelItemView itemView,
			ContentProvider menu, boolean hasFocus) {
		if (hasFocus) {
			setItemSelect(itemView);
			if (eventListener != null) {
				eventListener.onItemSelected(indexOf(menu), itemView.getState());
			}
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void onTimerEvent(LimitedShoppingLabelItemView itemView, int state,
			long count) {
		log(" onCountdown label :" + itemView + "  state :" + state + "  count:"
				+ count);

		if (countdownListener != null) {
			// Milliseconds become whole seconds by integer division, e.g. 2999 gives 2.
			countdownListener.onCountdown(state, (int) (count / 1000),
					itemView.getMenu());
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Children get the key first; handleDownKey runs only if none of them consumed it.
		return super.dispatchKeyEvent(event) || handleDownKey(event);
	}

	/**
	 * Consumes a non-Alt DPAD_DOWN press and reports the selected label's index with FOCUS_DOWN.
	 */
	public boolean handleDownKey(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && !event.isAltPressed()
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
				&& selectedItem != null && eventListener != null) {
			ContentProvider menu = selectedItem.getMenu();
			eventListener.onItemDown(indexOf(menu), View.FOCUS_DOWN);
			return true;
		}
		return false;
	}

	/**
	 * Child i gets menu i; a null or empty list leaves everything unchanged.
	 */
	public void updateView(List<ContentProvider> menuList) {
		if (menuList != null && menuList.size() > 0) {
			menus = menuList;
			itemCount = menuList.size();
			for (int i = 0; i < itemCount; i++) {
				ContentProvider menu = menus.get(i);
				View view = getChildAt(i);
				if (view instanceof LimitedShoppingLabelItemView) {
					LimitedShoppingLabelItemView itemView = (LimitedShoppingLabelItemView) view;
					itemView.setOnEventListener(this);
					itemView.bind(menu);

					// The last label points its right focus at itself, so focus stops at the end
					// of the strip.
					if (i + 1 == itemCount) {
						itemView.setNextFocusRightId(itemView.getId());
					}

				}
			}

			// Falls back to the first child when no label has been selected yet.
			if (selectedItem == null) {
				selectedItem = (LimitedShoppingLabelItemView) getChildAt(0);
			}
			selectedItem.getFocus();
			log("updateView() requestFocus ");

			startCheckTimer();
		}
	}

	public void setFocusItem(int index) {
		// An index at or beyond the menu count is ignored, as is a call before updateView.
		if (menus != null && index < menus.size()) {
			ContentProvider menu = menus.get(index);
			RelativeLayout view = findItemView(menu);
			if (view != null) {
				view.requestFocus();
				log("setFocusItem() requestFocus ");
			}
		}

	}

	public void setFocusItem(ContentProvider menu) {
		int index = indexOf(menu);
		setFocusItem(index);
	}

	/**
	 * Moves the selection and z-order only; it neither requests focus nor notifies eventListener.
	 */
	public void setItemSelect(int index) {
		ContentProvider menu = menus.get(index);
		LimitedShoppingLabelItemView tempItem = findItemView(menu);
		if (tempItem != null) {
			setItemSelect(tempItem);
		}
	}

	public void setOnCountdownListener(CountdownListener listener) {
		countdownListener = listener;
	}

	public void setOnEventListener(PageEventListener listener) {
		eventListener = listener;
	}

	public void setOnItemStateListener(ItemStateListener listener) {
		itemStateListener = listener;
	}

	public interface PageEventListener {
		public void onItemSelected(int index, int state);

		public void onItemDown(int index, int direction);

	}

	public interface CountdownListener {
		/**
		 * count is in whole seconds, as converted by onTimerEvent.
		 */
		public void onCountdown(int state, int count,
				ContentProvider labelProvider);
	}

	public interface ItemStateListener {
		public void onItemStateChanged(int index, int state);
	}
}
