/*
 * Shows up to three pages of a shop item in a pager: a video page, a picture gallery and a web
 * detail page, in that order, each created by setData only when its data is present. A page
 * transformer turns the pager's horizontal swipes into a vertical slide, and up/down arrow
 * indicators show whether a previous or next page exists. When scrolling settles, the video plays
 * only while its page is current, and the detail URL is loaded on the first visit. setData must
 * run before any page change, because the arrows and the data the listeners read are set there.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.overlay.ArrowsIndicatorView;
import com.zalveno.utils.TongJi;
import app.data.request.shop.model.SaleDetailResult;

public class PreView extends RelativeLayout {
	/**
	 * Read by the page listeners for event ids, names and the detail URL.
	 */
	private SaleDetailResult.GalleryInfo shopData;
	private ExViewPager viewPager;
	
	private VideoDetailView seriesPage;
	private ImageGalleryView picsPage;
	private WebDetailView detailPage;
	
	/**
	 * Number of pages present, from 0 to 3, counted up in setData.
	 */
	private int pageCount;
	private int currentPage;
	
	private ArrowsIndicatorView prevButton;
	private ArrowsIndicatorView nextButton;
	
	private boolean detailLoaded = false;

	/**
	 * destroyItem does nothing, so a page once added stays a child of the pager.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout page = null;	
			// Position 0 takes the first present page among video, pictures and detail; position 1
			// is pictures only when video and pictures both exist, else detail; so with only
			// pictures and detail, 0 is pictures and 1 is detail.
			if(0 == position) {
				page = seriesPage!=null?seriesPage:(picsPage!=null?picsPage:detailPage);
			} else if(1 == position){
				page = (seriesPage==null||picsPage==null)?detailPage:picsPage;
			} else {
				page = detailPage;
			}
			if(null != page) {
				// Pages are never removed, so this check stops a page being added twice when the
				// pager asks for it again.
				if(-1 == container.indexOfChild(page)) {
					container.addView(page);
				}
			}
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	public PreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		RelativeLayout.inflate(getContext(), R.layout.view_preview, this);
		viewPager = (ExViewPager) findViewById(R.id.preview_viewpager);
		viewPager.setDuration(300);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setScrollInterpolator(new AccelerateDecelerateInterpolator());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Compares the selected position with each page's child index; an absent page
				// gives -1, which matches no position.
				if(viewPager.indexOfChild(picsPage) == position) {
					TongJi.onEvent(getContext(), "viewShopPics", shopData.getId(), shopData.getName());
				} else if(viewPager.indexOfChild(detailPage) == position) {
					// The detail URL is loaded only on the first selection of that page.
					if(!detailLoaded) {
						detailLoaded = true;
						detailPage.loadUrl2(shopData.getDetailUrl());
					}
					TongJi.onEvent(getContext(), "viewShopDetail", shopData.getId(), shopData.getName());
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is the idle state, reached when a scroll settles.
				if(0 == state) {
					if(null!=seriesPage) {
						int pos = viewPager.indexOfChild(seriesPage); 
						currentPage = viewPager.getCurrentItem();
						if(pos ==currentPage) {
							seriesPage.playIfReady();
						} else {
							seriesPage.pausePlayback();
						}
						// Back on the first page, translations left by the transformer are reset
						// to zero.
						if(0 == currentPage) {
							if(null!=seriesPage) {
								seriesPage.setTranslationX(0);
								seriesPage.setTranslationY(0);
							}
							if(null!=detailPage) {
								detailPage.setTranslationX(0);
								detailPage.setTranslationY(0);
							}
						}
					}
					refreshPage();
				}
			}
		});

		// Example: at position 0.5 translationX is half a width back, cancelling the pager's
		// horizontal shift, and translationY is half a height down, so pages move vertically.
		// Pages one or more positions away are fully transparent.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				page.setVisibility(View.VISIBLE);
				int width = page.getWidth();
				int height = page.getHeight();

				if (position <= -1F || position >= 1F) {
					page.setAlpha(0F);
				} else if (position < 0F) {
					page.setTranslationX(width * -position);
					page.setTranslationY(height * position);
					page.setAlpha(1.0F);
				} else if (position == 0F) {
					page.setTranslationX(width * -position);
					page.setTranslationY(height * position);
					page.setAlpha(1.0F);
				} else {
					page.setTranslationX(width * -position);
					page.setTranslationY(height * position);
					page.setAlpha(1.0F);
				}
			}
		});
	}
	
	private void updateArrows() {
		int cur = viewPager.getCurrentItem();
		// Stays true when there is no detail page, so only the page count decides the next arrow.
		boolean detailBottom = true;
		if(null!=detailPage) {
			detailBottom = detailPage.isAtBottom();
			// Keep polling while the detail page is shown, its scroll position may change.
			if(viewPager.indexOfChild(detailPage) == cur) {
				// Re-runs every 200 ms while the detail page is current; each run checks the page
				// again before posting the next one.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						updateArrows();
					}
				}, 200);
			}
		}
		prevButton.setVisibility((cur>0)?View.VISIBLE:View.GONE);
		// The next arrow hides only on the last page with the detail page scrolled to the bottom;
		// with 3 pages, current item 2 and detail not at the bottom, it stays visible.
		nextButton.setVisibility((pageCount<=cur+1&&detailBottom)?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Uses the arrow views that setData creates, so it must not run before setData.
	 */
	private void refreshPage() {
		updateArrows();
		nextButton.updateIndicator();
		prevButton.updateIndicator();
	}

	public void setData(SaleDetailResult.GalleryInfo shopData) {
		this.shopData = shopData;
		
		if(shopData.getMediaInfo().getRateInfos().size() > 0) {
			pageCount++;
			seriesPage = new VideoDetailView(getContext());
			seriesPage.bindDetail(this.shopData);
			// A count of 1 here means this is the first page, which gets the initial focus.
			if(1 == pageCount) {
				seriesPage.requestInitialFocus();
			}
		}
		if(shopData.getPictures().size() > 0) {
			pageCount++;
			picsPage = new ImageGalleryView(getContext());
			picsPage.bindImages(this.shopData);
			if(1 == pageCount) {
				picsPage.focusThumbnails();
				picsPage.startSlideshow();
			}
		}
		if(!TextUtils.isEmpty(shopData.getDetailUrl())) {
			pageCount++;
			detailPage = new WebDetailView(getContext());
			// The detail page is created without loading. Its URL is loaded on the first visit, or
			// here when it is the first page, as no page change selects that one.
			detailPage.setViewPager(viewPager);
			// The flag set here stops the page listener loading the same URL again.
			if(1 == pageCount) {
				detailLoaded = true;
				detailPage.loadUrl2(shopData.getDetailUrl());
				detailPage.focusShopTip();
			}
		}
		viewPager.addFocusRule(0, View.FOCUS_RIGHT, View.FOCUS_DOWN);
		viewPager.addFocusRule(1, View.FOCUS_RIGHT, View.FOCUS_DOWN);
		viewPager.addFocusRule(1, View.FOCUS_LEFT, View.FOCUS_UP);
		viewPager.addFocusRule(2, View.FOCUS_LEFT, View.FOCUS_UP);
		
		pagerAdapter.notifyDataSetChanged();
		// currentPage is 0 unless a settled scroll has updated it.
		viewPager.setCurrentItem(currentPage, false);
		
		// The arrows are added after the inflated pager, so they are drawn above it.
		prevButton = new ArrowsIndicatorView(getContext());
		prevButton.showUpArrow();
		LayoutParams prevButtonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		prevButtonLp.addRule(ALIGN_PARENT_LEFT);
		prevButtonLp.setMargins(getResources().getDimensionPixelSize(R.dimen.d_100dp), 0, 0, 0);
		prevButton.setVisibility(View.GONE);
		addView(prevButton, prevButtonLp);
		
		nextButton = new ArrowsIndicatorView(getContext());
		nextButton.showDownArrow();
		LayoutParams nextButtonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextButtonLp.addRule(ALIGN_PARENT_LEFT);
		nextButtonLp.addRule(ALIGN_PARENT_BOTTOM);
		nextButtonLp.setMargins(getResources().getDimensionPixelSize(R.dimen.d_100dp), 0, 0, 0);
		nextButton.setVisibility(View.GONE);
		addView(nextButton, nextButtonLp);
		
		refreshPage();
	}
}
