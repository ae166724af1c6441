/*
 * Product image gallery: a vertical, scrollable column of thumbnails beside a large image switcher
 * and a flipping title. When a thumbnail is selected, by focus or by the timed slideshow, the main
 * image shows the URL held in that thumbnail's tag. The column then scrolls so the selection stays
 * clear of the edges. Any key press on the column, or focus reaching it, stops the slideshow. When
 * the hosting context is a LifecycleRegistrar, activity destruction stops the timer and drops the
 * thumbnail drawables.
 */
package com.zalveno.qdguanghan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.ui.widget.TextFlipView;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

import core.base.app.lifecycle.ActivityLifecycleListener;
import core.base.app.lifecycle.LifecycleRegistrar;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageGalleryView extends RelativeLayout implements ActivityLifecycleListener{
	private ScrollView scrollView;
	private FocusLinearLayout thumbnailList;
	private ImageSwitcher mainImage;
	private TextFlipView titleFlip;
	
	private int thumbWidth = 0;
	private int spacing = 0;
	private int sideMargin = 0;
	/**
	 * Scroll position this view last aimed the column at. It is kept apart from getScrollY and
	 * resynced from it in only one branch below.
	 */
	private int scrollTarget = 0;
	
	private Timer slideTimer;
	private List<GalleryInfo.GalleryImage> images = null;
	/**
	 * Incremented before each use, so the first slideshow tick selects index 1; a restarted
	 * slideshow does not reset it.
	 */
	private int slideIndex = 0;

	public ImageGalleryView(Context context) {
		super(context);
		initView();
	}
	
	private void initView() {
		Resources res = getContext().getResources();
		thumbWidth = res.getDimensionPixelOffset(R.dimen.d_180dp);
		spacing = res.getDimensionPixelOffset(R.dimen.d_20dp);
		sideMargin = res.getDimensionPixelOffset(R.dimen.d_15dp);
		res.getDimensionPixelOffset(R.dimen.d_20dp);
		inflate(getContext(), R.layout.view_image_gallery, this);
		
		scrollView = (ScrollView)findViewById(R.id.image_index_scroll);
		thumbnailList = (FocusLinearLayout)findViewById(R.id.image_index_content);
		// Children never take focus themselves; the layout keeps focus and reports the selected
		// child through the listener below.
		thumbnailList.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		thumbnailList.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
		thumbnailList.setFocusScale(1.02f, 1.02f);
		thumbnailList.setFocusMovingDuration(150);
		thumbnailList.setOnChildViewSelectedListener(new ChildSelectListener(){
			@Override
			public void onChildViewSelected(View view, boolean hasFocus) {
				if( null == view ){
					return;
				}
				
				View maskView = view.findViewById(R.id.mask);
				//焦点放大1.02倍，mask需隐藏否则会露边
				if( null != maskView ){
					maskView.setVisibility( hasFocus ? View.INVISIBLE : View.VISIBLE);
				}
				
				//失去焦点时不需要继续处理
				if( !hasFocus ){
					return;
				}
				
				int sh = scrollView.getHeight();
				int ch = thumbnailList.getHeight();
				
				mainImage.setImageURI(Uri.parse((String)view.getTag()));
				// Example with spacing 20, scroll height 600 and scrollTarget 100: a view top of
				// 50 gives 100 - (100 - 50 + 40) = 10, leaving the view 40 px below the top edge.
				if( view.getTop() < scrollTarget ){
					scrollTarget -= scrollTarget - view.getTop() + spacing * 2;
			    }else if( view.getTop() > (scrollTarget + spacing)){
			    	// With the same numbers, a view bottom of 750 exceeds 700, so the target grows
			    	// by 750 - 700 + 40 = 90 to 190, leaving the bottom 40 px above the lower
			    	// edge.
			    	if( view.getBottom() > scrollTarget + sh){
			    		scrollTarget += view.getBottom() - (sh + scrollTarget) + spacing * 2;
			    	}else if ( (view.getBottom() + spacing) >= (scrollTarget + sh) ){
			    		scrollTarget += spacing;
			    	}else{
			    		// For a selection that is fully visible, the target is resynced with the
			    		// real scroll position. It keeps a one-spacing gap at either end of the
			    		// list and otherwise skips scrolling.
			    		scrollTarget = scrollView.getScrollY();
			    		if( scrollTarget == 0 ){
			    			scrollTarget = spacing;
			    		}else if(scrollTarget + sh == ch){
			    			scrollTarget -= spacing;
			    		}else{
			    			return;
			    		}
			    	}
			    }else{
			    	scrollTarget -= spacing;
			    }
				
				//限制在可滚动范围内
				if( scrollTarget + scrollView.getHeight() > thumbnailList.getHeight() ){
					scrollTarget = thumbnailList.getHeight() - scrollView.getHeight();
				}else if ( scrollTarget < 0){
					scrollTarget = 0;
				}
				
				scrollView.smoothScrollTo(0, scrollTarget);
			}
		});
		
		thumbnailList.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus ){
					stopSlideshow();
					thumbnailList.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
				}else{
					int scrollY = scrollView.getScrollY();
					if( scrollY == 0){
						scrollView.smoothScrollTo(0, spacing);
					}else if(scrollView.getHeight() + scrollY == thumbnailList.getHeight()){
						scrollView.smoothScrollTo(0, scrollY - spacing);
					}
				}
			}
		});
		
		thumbnailList.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				stopSlideshow();
				// Returns false so the key still gets normal handling; the only effect here is
				// stopping the slideshow.
				return false;
			}			
		});
		
		mainImage = (ImageSwitcher)findViewById(R.id.image_display_view);
		
		//init switch animations
		Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);		
		mainImage.setInAnimation(in);
		mainImage.setOutAnimation(out);
		mainImage.setImageResource(R.drawable.newui_default_square_stereoscopic);
		
		titleFlip = (TextFlipView)findViewById(R.id.textFlipView);
		List<TextView> tvList = titleFlip.getTextViews();
		tvList.get(0).setGravity(Gravity.CENTER);
		tvList.get(1).setGravity(Gravity.CENTER);
		
		//lifecycle listener
		if(getContext() instanceof LifecycleRegistrar){
			LifecycleRegistrar registrar = (LifecycleRegistrar)getContext();
			registrar.addLifecycleListener(this);
		}
	}
	
	/**
	 * 获得焦点
	 */
	public void focusThumbnails(){
		thumbnailList.requestFocus();
		thumbnailList.refreshFocus();
	}
	
	/**
	 * 开始自动轮播缩略图
	 */
	public void startSlideshow(){
		// Any running timer is cancelled first, so repeated calls never leave two timers ticking.
		if( slideTimer != null ){
			slideTimer.cancel();
			slideTimer = null;
		}
		
		if( thumbnailList.getChildCount() <= 0 ){
			return;
		}
		
		slideTimer = new Timer();
		// The first tick runs at once, then one every 3000 ms. The timer thread only posts; the
		// selection change runs on the UI thread.
		slideTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				post(new Runnable(){
					@Override
					public void run() {
						int count = thumbnailList.getChildCount();
						thumbnailList.setSelectedViewIndex(++slideIndex % count);
					}
				});
			}
    	}, 0, 3000);
	}
	
	/**
	 * 停止轮播
	 */
	public void stopSlideshow(){
		if( slideTimer != null ){
			slideTimer.cancel();
			slideTimer = null;
		}
	}
	
	public void bindImages(GalleryInfo galleryInfo){		
		// getPictures() must not return null. Thumbnails are appended and none are removed here,
		// so a second call adds to the existing column.
		images = galleryInfo.getPictures();
		
		final int size = images.size();
		for(int i = 0; i < size; i++){
			
			String imageUrl = images.get(i).getUrl();
			if( TextUtils.isEmpty(imageUrl)){
				continue;
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbWidth, thumbWidth);
			// The first thumbnail gets no top margin; each later one gets spacing above it.
			if(i == 0){
				params.setMargins(sideMargin, 0, sideMargin, 0);
			}else{
				params.setMargins(sideMargin, spacing, sideMargin, 0);
			}
			
			DetailItemView itemView = new DetailItemView(getContext());
			itemView.setLayoutParams(params);
			itemView.getTitleView().setVisibility(View.GONE);
			itemView.setForegroundViewSizeInPixel(-1, -1);
			itemView.setTag(imageUrl);
			RecyclingNetworkImageView image = itemView.getForegroundView();
			image.setImageUrl(imageUrl, new RecyclingNetworkImageView.OnImageLoadListener() {
				@Override
				public void onImageLoaded(View view, boolean success, Drawable drawable) {
					if (success) {
						AlphaAnimation anima = new AlphaAnimation(0.0f, 1.0f);
						anima.setInterpolator(new DecelerateInterpolator());
						anima.setDuration(500);
						view.setAnimation(anima);
					}
				}
			});
			itemView.setPlayContIcon(false);
			thumbnailList.addView(itemView);
		}
		
		// After 300 ms: if the list is taller than the scroll view, it starts 20 px down; then the
		// first thumbnail is selected.
		postDelayed(new Runnable(){
			@Override
			public void run() {
				if( thumbnailList.getHeight() > scrollView.getHeight() ){
					scrollView.setScrollY(20);
				}
				thumbnailList.setSelectedViewIndex(0);
			}
		}, 300);
		
		// The gallery name is set on the flip view after 200 ms, ahead of the first selection at
		// 300 ms.
		postDelayed(new Runnable(){
			@Override
			public void run() {
				titleFlip.setText(galleryInfo.getName());
				titleFlip.startFlipping(-1, null);
			}
		}, 200);
	}

	@Override
	public void onActivityCreated(Activity arg0) {		
	}

	@Override
	public void onActivityStarted(Activity arg0) {
	}

	@Override
	public void onActivityPaused(Activity arg0) {
	}

	@Override
	public void onActivityResumed(Activity arg0) {		
	}

	@Override
	public void onActivityStopped(Activity arg0) {		
	}

	@Override
	public void onActivityDestroyed(Activity arg0) {
		// Stopping the timer first means no further ticks post selections after destruction.
		stopSlideshow();
		
		// Releases the foreground and background drawables of each DetailItemView child; other
		// child types are left alone.
		for(int i = 0 ; i < thumbnailList.getChildCount() ; i++){
			View iv = thumbnailList.getChildAt(i);
			if (iv instanceof DetailItemView) {
				PageTitles item = (DetailItemView) iv;
				item.getForegroundView().setImageDrawable(null);
				item.getBackgroundView().setImageDrawable(null);
			}
		}
		
		System.gc();
	}
}
