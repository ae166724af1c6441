/*
 * Builds a horizontally scrolling row of recommended-product cards for a shop detail screen and
 * handles its TV-style focus behaviour. bindViews must run first, since it caches the root layout,
 * scroll view and card container that the public methods and bindRecommendData use. When the root
 * gains or loses focus, the whole row is enlarged and shifted, or restored, and the event is then
 * passed on to an optional external listener. Back and up keys pressed on the root send focus
 * upward. bindRecommendData turns each related item of a sale-detail result into a fixed-size
 * card.
 */
package app.shop.detail;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.ui.DetailItemView;
import com.zalveno.qdguanghan.ui.LayoutHorizontalScrollView;
import com.zalveno.tvui.widget.FocusRelativeLayout;

import d.b.a.request.BaseModel;
import app.data.request.shop.model.SaleDetailResult;
import app.core.data.net.api.model.content.ContentItem;
import app.dialog.ChildSelectListener;
import net.wellenia.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ShopRecommendFragment extends DefaultLayoutFragment {

	private final String logTag = ShopRecommendFragment.class.getSimpleName();
	
	private FocusRelativeLayout rootLayout = null;
	private LayoutHorizontalScrollView horizontalScrollView = null;
	private LinearLayout recommendContainer = null;
	/**
	 * Optional listener set by the host. It receives every root focus change after the built-in
	 * animation starts.
	 */
	private View.OnFocusChangeListener focusChangeListener = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.layout_shop_detail_recommend;
	}
	
	@Override
	protected void bindViews(View contentView) {
		horizontalScrollView = (LayoutHorizontalScrollView) contentView.findViewById(R.id.shop_detail_recommend_horizontal);
		// Cards are added to this inner container of the scroll view, not to the scroll view
		// itself.
		recommendContainer = horizontalScrollView.getChildBox();
		rootLayout = (FocusRelativeLayout) contentView;
		rootLayout.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
		rootLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					animateFocusIn(horizontalScrollView, 1.2f, 1.2f);
				} else {
					animateFocusOut(horizontalScrollView, 1.0f, 1.0f);
				}
				if (focusChangeListener != null) {
					focusChangeListener.onFocusChange(v, hasFocus);
				}
			}
		});
		rootLayout.setOnChildViewSelectedListener(new ChildSelectListener() {
			@Override
			public void onChildViewSelected(View root, boolean childSelected) {
				// The selection event is passed back to the root only when the root view itself
				// implements the listener interface.
				if (root instanceof ChildSelectListener) {
					((ChildSelectListener) root).onChildViewSelected(root, childSelected);
				}
			}
		});
		rootLayout.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Only key-down is handled. The matching key-up returns false and is not consumed
            	// here.
            	if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode) {
						View next = rootLayout.focusSearch(View.FOCUS_UP);
						if(next != null && next.isFocusable()) {
							next.requestFocus();
						}
						// Both keys are consumed while the root has focus, even when no focusable
						// view lies above. Back therefore does not reach other handlers from here.
						return true;
		            }
            	}
            	
            	return false;
            }
		});
	}
	
	public int getRootId() {
		return rootLayout.getId();
	}
	
	public void setFocusChangeListener(View.OnFocusChangeListener listener) {
		this.focusChangeListener = listener;
	}
	
	/**
	 * The id set here steers the upward focus search used by the key listener and by normal
	 * directional navigation.
	 */
	public void setUpFocusTarget(int resId) {
		rootLayout.setNextFocusUpId(resId);
	}
	
	public void bindRecommendData(BaseModel result) {
		
		// A null or non-sale-detail result is logged and ignored, so the row keeps its current
		// contents and visibility.
		if (result == null || !(result instanceof SaleDetailResult)) {
			Logger.log(logTag, "updateUI() error happend...");
			return;
		}
		
		SaleDetailResult shopDetailResult = (SaleDetailResult) result;
		List<ContentItem> prodList = shopDetailResult.getRelatedItems();
		if (prodList == null || prodList.size() <= 0) {
			Logger.log(logTag, "updateUI() error happend...");
			return;
		}
		
		// Every card gets the same pixel size and right margin, taken from dimension resources.
		// The text sizes below come from integer resources and are applied as sp values.
		int requestWidth = getResources().getDimensionPixelOffset(R.dimen.d_150dp);
		int requestHeight = getResources().getDimensionPixelOffset(R.dimen.d_196dp);
		int marginRight = getResources().getDimensionPixelOffset(R.dimen.d_19dp);
		float moneyTextSize = getResources().getInteger(R.integer.i_12);
		float lowerLeftTextSize = getResources().getInteger(R.integer.i_17);
		float upperTextSize = getResources().getInteger(R.integer.i_14);
		
		// Cards are appended without clearing earlier ones, so binding a second result adds to the
		// existing row.
		for (ContentItem item : prodList) {

			View childView = PageFactory.getInstance().createPage(item, getActivity()).getView(1, null);
			if (childView == null) {
				continue;
			}
			
			// Only DetailItemView cards get the resized foreground and the three text sizes. Other
			// card views are added with the layout size only.
			if (childView != null && childView instanceof DetailItemView) {
				DetailItemView itemView = (DetailItemView) childView;
				itemView.setForegroundViewSizeInPixel(requestWidth, requestHeight);
				TextView tvMoney, tvRight, tvUpper;
				tvMoney = (TextView) itemView.findViewById(R.id.moneyTextView);
				tvRight = (TextView) itemView.findViewById(R.id.lowerLeftTextView);
				tvUpper = (TextView) itemView.findViewById(R.id.upperTextView);
				tvMoney.setTextSize(TypedValue.COMPLEX_UNIT_SP, moneyTextSize);
				tvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, lowerLeftTextSize);
				tvUpper.setTextSize(TypedValue.COMPLEX_UNIT_SP, upperTextSize);
			}
			LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(requestWidth, requestHeight);
			childLp.rightMargin = marginRight;
			childView.setLayoutParams(childLp);
			recommendContainer.addView(childView);
		}
		
		horizontalScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * 在选中后把焦点view变大且移动到随便某个位置去处理的动画
	 */
	private void animateFocusIn(final View view, float scaleX, float scaleY) {
		AnimatorSet set = new AnimatorSet();
		List<Animator> animList3 = new ArrayList<Animator>();
		int top = view.getTop();
		int left = view.getLeft();
		int moveX = getResources().getDimensionPixelOffset(R.dimen.d_85dp);
		int moveY = getResources().getDimensionPixelOffset(R.dimen.d_60dp);
		// View.X equals left plus translationX, so animating X to left + moveX leaves a
		// translation of moveX. The row slides right by the d_85dp offset and up by d_60dp while
		// it scales.
		animList3.add(ObjectAnimator.ofFloat(view, View.X, left + moveX));
		animList3.add(ObjectAnimator.ofFloat(view, View.Y, top - moveY));
		animList3.add(ObjectAnimator.ofFloat(view, View.SCALE_X, scaleX));
		animList3.add(ObjectAnimator.ofFloat(view, View.SCALE_Y, scaleY));
		set.setInterpolator(new DecelerateInterpolator());
		set.playTogether(animList3);
		set.setDuration(200);
		set.start();
	}

	/**
	 * 选中变小后的动画
	 */
	private void animateFocusOut(final View view, float scaleX, float scaleY) {
		AnimatorSet set = new AnimatorSet();
		List<Animator> animList3 = new ArrayList<Animator>();
		int top = view.getTop();
		int left = view.getLeft();
		// Animating X and Y back to the layout position resets both translations to zero, which
		// undoes the focus-in shift.
		animList3.add(ObjectAnimator.ofFloat(view, View.X, left));
		animList3.add(ObjectAnimator.ofFloat(view, View.Y, top));
		animList3.add(ObjectAnimator.ofFloat(view, View.SCALE_X, scaleX));
		animList3.add(ObjectAnimator.ofFloat(view, View.SCALE_Y, scaleY));
		set.setInterpolator(new DecelerateInterpolator());
		set.playTogether(animList3);
		set.setDuration(200);
		set.start();
	}

}
