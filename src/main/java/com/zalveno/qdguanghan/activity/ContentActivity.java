/*
 * Shows the detail page for one content item. onCreate finds the views and binds the clarity and
 * collection buttons. It then sends a SeriesRequest for the intent's content id through the shared
 * ApiRequest loader and checks the network. The loader answers through onDataLoaded, onHttpFailed
 * or onProtocolFailed. A SeriesRequest result becomes detailData, which showContentData renders as
 * title, episode hint, poster, per-clarity prices, up to six recommendations and an ad image. A
 * clarity click stores selectedIndex; a movie then plays episode 0, while other types open a
 * SeriesDialog whose chosen position picks the episode.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.PlayInfoFactory;
import com.zalveno.qdguanghan.ui.SeriesDialog;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.widget.FocusFrameLayout;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.utils.TongJi;

import com.android.volley.VolleyError;
import app.config.AppConfig;
import app.data.MemoryStore;
import app.intent.IntentLauncher;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import base.app.api.protocol.common.model.AdProvider;
import base.app.api.protocol.common.model.AdProvider.AdItem;
import app.core.data.net.api.model.content.ContentItem;
import app.core.data.net.api.model.PlayInfoResponse;
import lib.core.net.request.content.data.SeriesData;
import lib.core.net.request.content.data.SeriesData.SeriesItem;
import lib.core.net.request.content.data.SeriesData.SeriesItem.PriceItem;
import lib.core.net.request.content.api.SeriesRequest;
import app.api.request.PlayRequest;
import common.util.network.NetworkUtil;

import common.app.util.AnimationFactory;
import platform.tv.helper.KeyEventHelper;
import app.ui.popup.MessageDialog;
import app.ui.popup.MessageToast;

import java.util.ArrayList;
import java.util.List;

import net.wellenia.ui.app.PagedViewCellLayout;

/**
 * 媒资详情
 */
public class ContentActivity extends com.zalveno.qdguanghan.activity.BaseActivity implements View.OnClickListener, AppInstallCallback {
	/**
	 * Used as the log tag and returned by getPageName; it holds the fully qualified class name.
	 */
	private static final String TAG = ContentActivity.class.getName();
	
	/**
	 * Loading layout, made visible in initViews and by requestRecommendDetail, and hidden again
	 * when any request result or failure arrives.
	 */
	private LinearLayout playProgressLayout;
		
	/**
	 * Shows a bottom toast when a request fails at the HTTP or parsing stage.
	 */
	private MessageToast tipView;
	//显示影片海报
	private ImageView posterView;
	//显示影片名称
	private TextView titleView;
	//显示电视剧集数
	private TextView seriesHintView;
	//显示影片简介
	private TextView descView;
	
	// 所有按钮布局
	private FocusLinearLayout detailPlayBtnLayout;
	
	/**
	 * Each clarity has a clickable layout, a price text and a unit text: fd is 流畅, sd 清晰, hd 高清
	 * and cd 超清. They match selectedIndex 0 to 3 in onClick.
	 */
	private LinearLayout fdLayout;
	private TextView fdPriceTv;
	private TextView fdPriceUnitTv;
	private LinearLayout sdLayout;
	private TextView sdPriceTv;
	private TextView sdPriceUnitTv;
	private LinearLayout hdLayout;
	private TextView hdPriceTv;
	private TextView hdPriceUnitTv;
	private LinearLayout cdLayout;
	private TextView cdPriceTv;
	private TextView cdPriceUnitTv;
	
	// 收藏
	private LinearLayout collectionLayout;
	
	//演员
	private TextView actorTv;
	//导演
	private TextView directorTv;
	
	// 相关推荐内容布局
	private PagedViewCellLayout recommendLayout;
	
	/**
	 * Focus frame around the ad image, set in initViews to no scaling with a 100 ms focus move.
	 */
	private FocusFrameLayout rightImageLayout;
	//广告图片
	private ImageView rightImage;	
	
	/**
	 * Set in onCreate before any request is sent, because showRecommendations inflates each
	 * recommendation cell with it.
	 */
	private LayoutInflater inflater = null;	
	
	//当前所选内容的类别
	private int selectedIndex = 0;
	//当前要播放的集数，电影为0
	private String selectedEpisode = "0";
	/**
	 * Every bitmap that an image callback hands to a view is added here so onDestroy can recycle
	 * it. It is created in onCreate before any image load starts.
	 */
	private ArrayList<Bitmap> bitmaps;
	/**
	 * Built in onCreate with this activity as its callback; both detail request paths execute
	 * through it.
	 */
	private ApiRequest loader;
	/**
	 * Kept so that a new episode dialog first dismisses the previous one, and so that onStop can
	 * dismiss it.
	 */
	private SeriesDialog choiceDialog;
	/**
	 * Latest SeriesRequest result, null until the first one arrives. Methods that read its first
	 * series item need it loaded with at least one item.
	 */
	SeriesData detailData;

	/**
	 * Starts this page for a content id. onCreate reads the same "contentid" extra, and so does
	 * the retry button in checkNetwork.
	 */
	public static void launch(Context context, String contentid) {
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("contentid", contentid);
		context.startActivity(intent);
	}
	
	/**
	 * Makes this activity the click listener for the four clarity layouts and the collection
	 * layout; onClick tells them apart by view id.
	 */
	private void bindClickListeners() {
		fdLayout.setOnClickListener(this);
		sdLayout.setOnClickListener(this);
		hdLayout.setOnClickListener(this);
		cdLayout.setOnClickListener(this);
		collectionLayout.setOnClickListener(this);
	}
	
	/**
	 * Rebuilds the recommendation row from detailData. It always clears the row first, then
	 * returns without changing visibility when there are no recommendations. Otherwise it builds
	 * one horizontal focus layout and places it across the six-by-one cell grid set up in
	 * initViews.
	 */
	private void showRecommendations() {
		// A reload from a recommendation replaces the row shown before.
		recommendLayout.removeAllViews();
		List<ContentItem> recommendationsData = detailData.getRecommendations();
		if(null == recommendationsData || recommendationsData.size() <= 0) {
			return;
		}
		
		recommendLayout.setVisibility(View.VISIBLE);

		// 左右焦点推荐布局
		FocusLinearLayout recommendationsView = new FocusLinearLayout(this);
		recommendationsView.setOrientation(FocusLinearLayout.HORIZONTAL);
		recommendationsView.setBackgroundColor(Color.TRANSPARENT);
		recommendationsView.setHorizontalScrollBarEnabled(false);
		recommendationsView.setFocusScale(1F, 1F);
		recommendationsView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
		recommendationsView.setFocusMovingDuration(100);
		int recommendCount = recommendationsData.size();

		// 最多只显示6个推荐图片，多余的推荐不显示
		int maxCnt = 6;
		// The loop stops at whichever limit is smaller: with 9 recommendations only the first 6
		// cells are built, and with 4 only 4 are built.
		for (int i = 0; i < maxCnt && i < recommendCount; i++) {
			ContentItem contentItem = recommendationsData.get(i);
			View view = inflater.inflate(R.layout.detailrecommenditem, null);

			// 相关推荐标题
			TextView recommendListTitle = (TextView) view.findViewById(R.id.retitle);
			recommendListTitle.setText(contentItem.getTitle());

			// 海报图片
			final ImageView imageView = (ImageView) view.findViewById(R.id.reimage);
			String imageUrl = contentItem.getImageUrl();
			// 异步加载图片资源
			ImageRequestHelper.ImageListener l = new ImageRequestHelper.ImageListener() {
				@Override
				public void onResponse(ImageRequestHelper.ImageResponse response, boolean isSynchronized) {
					BitmapDrawable drawable = response.getDrawable();
					if (drawable != null) {
						imageView.setImageDrawable(drawable);
						bitmaps.add(drawable.getBitmap());
					}
				}
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
			ImageLoaderUtil.loadImage(this, imageUrl, l);			
			
			int position = i % 6;
			int rows = i / 6;
			
			// The item is stored as the view tag and read back on click. A click reloads this same
			// page with the item's id and shows progress until onDataLoaded replaces detailData
			// and redraws.
			view.findViewById(R.id.recomm).setTag(contentItem);
			view.findViewById(R.id.recomm).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ContentItem item = (ContentItem) v.getTag();
					if (null != item) {
						// 请求媒资ID对应的媒资信息
						requestRecommendDetail(item.getId(), true);
					}
				}
			});
			
			// 加在左右焦点推荐布局上面
			recommendationsView.addView(view);
		}

		// 焦点推荐布局设置到显示推荐图片的viewpager上
		recommendLayout.addViewToCellLayout(recommendationsView, -1, 0,
				new PagedViewCellLayout.LayoutParams(0, 0, 6, 1));

	}	
	

	/**
	 * 按清晰度（流畅、清晰、高清、超清）显示价格
	 */
	@SuppressLint("DefaultLocale")
	private void showPriceItems() {
		// Resets before filling: the fd, sd and hd prices show the free string, and all four
		// layouts and unit labels are hidden. After that, only clarities found in the price list
		// become visible, including after a reload.
		String price = getString(R.string.free);
		String clarity = "";
		fdPriceTv.setText(price);
		sdPriceTv.setText(price);
		hdPriceTv.setText(price);
		fdLayout.setVisibility(View.GONE);
		sdLayout.setVisibility(View.GONE);
		hdLayout.setVisibility(View.GONE);
		cdLayout.setVisibility(View.GONE);
		fdPriceUnitTv.setVisibility(View.GONE);
		sdPriceUnitTv.setVisibility(View.GONE);
		hdPriceUnitTv.setVisibility(View.GONE);
		cdPriceUnitTv.setVisibility(View.GONE);

		boolean isFree = true;
		// Only the first series item's prices are used. showContentData, the only caller, has
		// already returned if the series list is empty.
		List<PriceItem> items = detailData.getSeriesItems().get(0).getPriceItems();
		int size = items.size();
		for(int i = 0; i < size; ++i) {
			PriceItem priceItem = items.get(i);
			price = priceItem.getPrice();
			clarity = priceItem.getClarity();
			// isFree is reset for each item, so a paid clarity does not make the unit label appear
			// on the next free one.
			isFree = true;
			// An empty price or 免费 is shown unchanged. Any other value is parsed as a float and
			// formatted to two decimals: "8" becomes 8.00元 and "12.5" becomes 12.50元.
			if(!TextUtils.isEmpty(price) && !price.equals("免费")) {
				price = String.format("%.2f元", Float.parseFloat(price));
				isFree = false;
			}

			// The clarity label picks which button to fill; an unknown label is only logged, and
			// no button appears for it.
			if("流畅".equals(clarity)) {
				fdPriceTv.setText(price);
				// 非免费时显示价格单位
				if(!isFree) {
					fdPriceUnitTv.setVisibility(View.VISIBLE);
				}
				fdLayout.setVisibility(View.VISIBLE);
			} else if("清晰".equals(clarity)) {
				sdPriceTv.setText(price);
				// 非免费时显示价格单位
				if(!isFree) {
					sdPriceUnitTv.setVisibility(View.VISIBLE);
				}
				sdLayout.setVisibility(View.VISIBLE);
			} else if("高清".equals(clarity)) {
				hdPriceTv.setText(price);
				// 非免费时显示价格单位
				if(!isFree) {
					hdPriceUnitTv.setVisibility(View.VISIBLE);
				}
				hdLayout.setVisibility(View.VISIBLE);
			} else if("超清".equals(clarity)) {
				cdPriceTv.setText(price);
				// 非免费时显示价格单位
				if(!isFree) {
					cdPriceUnitTv.setVisibility(View.VISIBLE);
				}
				cdLayout.setVisibility(View.VISIBLE);
			} else {
				// 无此标识
				Log.w(TAG, "ContentActivity showPriceItem() 无此标识： " + clarity);
			}
		}
	}
	
	private void showContentData() {
		// Does nothing when detailData is null or has no series items. Past this check,
		// showPriceItems and loadAdvertisement read the first series item without checking again.
		if(null == detailData || detailData.getSeriesItems().isEmpty()) {
			return;
		}

		// 媒资信息
		SeriesItem seriesItem = detailData.getSeriesItems().get(0);
		
		// 显示节目标题
		String title = seriesItem.getTitle();
		// 设置标题
		if(!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		
		// 电视剧特有的“共集几集：第几集”
		String episodeSum = String.valueOf(seriesItem.getEpisodeSum());
		String episodeIndex = String.valueOf(seriesItem.getEpisodeIndex());
		// The hint starts hidden and appears only for TV content whose episode index and sum are
		// non-empty, filled into series_hint as index then sum.
		seriesHintView.setVisibility(View.GONE);

		if(seriesItem.getContentType() == ContentItem.ContentType.TV && !TextUtils.isEmpty(episodeSum) && !TextUtils.isEmpty(episodeIndex)) {
			String hint = getString(R.string.series_hint, episodeIndex, episodeSum);
			seriesHintView.setText(hint);
			seriesHintView.setVisibility(View.VISIBLE);
		}

		// Actor and director are filled into placeholders in their string resources.
		actorTv.setText(getString(R.string.detail_actor, seriesItem.getActor()));
		directorTv.setText(getString(R.string.detail_director, seriesItem.getDirector()));

		// 简介
		descView.setText(seriesItem.getDescription());

		// 设置媒资海报
		String imgUrl = seriesItem.getImageUrl();
		// With no poster URL, only a warning is logged and the poster view keeps its layout
		// default.
		if(TextUtils.isEmpty(imgUrl)) {
			Log.w(TAG, " setViewData() imgUrl is null");
		} else {
			// 异步加载图片资源
			final ImageRequestHelper.ImageListener l = new ImageRequestHelper.ImageListener() {
				@Override
				public void onResponse(ImageRequestHelper.ImageResponse response, boolean arg1) {
					BitmapDrawable drawable = response.getDrawable();
					if (drawable != null) {
						Bitmap bitmap = drawable.getBitmap();
						if(null != bitmap) {
							// 缩放海报图片
							bitmap = AnimationFactory.compressBitmap(bitmap, 278 , 400, 50);
							// 显示海报
							posterView.setImageBitmap(bitmap);
							bitmaps.add(bitmap);
						}
					}
				}
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
			ImageLoaderUtil.loadImage(this, imgUrl, l);
		}		

		// 媒资价格
		showPriceItems();
		
		// 相关推荐
		showRecommendations();
				
		// 右侧广告位
		loadAdvertisement();

		// 焦点默认播放
		detailPlayBtnLayout.requestFocus();
		// Focus moves into the play-button row and onto its first child, so remote keys start on
		// the play buttons.
		detailPlayBtnLayout.focusFirstChild();
		
		String id = seriesItem.getId(); 
		// Reports a page-open event with the item's title and id.
		TongJi.onEvent(this, "openDetailPage", seriesItem.getTitle(), id);
	}

	private void setProgressVisible(boolean isVisible) {
		LinearLayout view = playProgressLayout;
		if (isVisible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * 请求媒资详情
	 */
	private void requestDetail(String mediaId) {
		// Unlike requestRecommendDetail, this leaves the progress layout alone; initViews has
		// already made it visible for the first load.
		SeriesRequest request = new SeriesRequest(this, AppConfig.getInstance());
		request.setContentId(mediaId);
		request.execute(loader);
	}
	
	/**
	 * 从推荐请求媒资详情，按参数显示loading页面
	 */
	private void requestRecommendDetail(String mediaId, boolean showProgress) {
		// Sets progress visibility before sending the request; whichever result callback runs then
		// hides it again.
		setProgressVisible(showProgress);
		SeriesRequest request = new SeriesRequest(this, AppConfig.getInstance());
		request.setContentId(mediaId);
		request.execute(loader);
	}
	
	/**
	 * 开始播放
	 */
	private void startPlayer(String episode) {
		// Builds the play intent from the first series item. The episode comes from the caller,
		// and the content id from the price item whose clarity matches the selected button.
		SeriesItem mediaInfoItem = detailData.getSeriesItems().get(0);
		List<PriceItem> itemList = mediaInfoItem.getPriceItems();
		String contentId = "";
		// selectedIndex maps to the clarities 流畅, 清晰, 高清, 超清, matching the indexes 0 to 3 set
		// in onClick; the price item with that clarity gives the content id.
		String[] clarities = {"流畅", "清晰", "高清", "超清"};
		// Example: with 高清 selected (index 2) and price items 流畅 id "11" and 高清 id "13", contentId
		// becomes "13". It is then parsed to 13 together with episode "0" for a movie.
		for(PriceItem item : itemList) {
			if(clarities[selectedIndex].equals(item.getClarity())) {
				contentId = item.getContentId();
				break;
			}
		}
		// Both episode and contentId go through Integer.parseInt, which throws
		// NumberFormatException unless they hold integers. The last four arguments are fixed as 0
		// and three empty strings.
		Intent intent = PlayInfoFactory.getInstance().buildIntent(this, 
				mediaInfoItem.getId(), mediaInfoItem.getTitle(), mediaInfoItem.getContentType(), Integer.parseInt(episode), Integer.parseInt(contentId), 0, "", "", "");
		startActivity(intent);
	}
	
	/**
	 * 处理播放结果
	 * 
	 * @param string
	 *            播放结果json格式字符串
	 */
	public void handlePlayResult(String string) {
		// Tries to start an activity described by the result JSON. If that fails and a series item
		// exists, the JSON goes to AnimationFactory.play with the item's id, type name and title.
		// The page finishes in every case.
		boolean startRet = IntentLauncher.startFromJson(this, string);
		if(!startRet) {
			if(!detailData.getSeriesItems().isEmpty()) {
				SeriesItem mediaInfoItem = detailData.getSeriesItems().get(0);
				AnimationFactory.play(getBaseContext(), 
						mediaInfoItem.getId(), mediaInfoItem.getContentType().toString(), mediaInfoItem.getTitle(), string);				
			}
		}
		
		finish();
	}

	private void loadAdvertisement() {
		// Takes the ad provider cached in MemoryStore under its class name; with none cached, no
		// ad image or click handler is set.
		AdProvider adProvider = (AdProvider) MemoryStore.getInstance().get(
				AdProvider.class.getName());
		if (adProvider == null) {
			return;
		}
		String mediaType = detailData.getSeriesItems().get(0).getContentType().toString();
		// The ad is chosen by the name of the first series item's content type.
		final AdItem adItem = adProvider.getAdItem(mediaType);
		if(adItem != null){
			// 加载广告图片
			String imageUrl = adItem.getImageUrl();
			if(!TextUtils.isEmpty(imageUrl)) {

				// 异步加载图片资源
				final ImageRequestHelper.ImageListener l = new ImageRequestHelper.ImageListener() {
					@Override
					public void onResponse(ImageRequestHelper.ImageResponse response, boolean arg1) {
						BitmapDrawable drawable = response.getDrawable();
						if (drawable != null) {
							// 显示广告
							rightImage.setImageDrawable(drawable);
							bitmaps.add(drawable.getBitmap());
						}
					}
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				};
				ImageLoaderUtil.loadImage(this, imageUrl, l);
			}
			// 广告点击事件
			rightImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!TextUtils.isEmpty(adItem.getLinkUrl())) {
						// 点击广告
						Intent intent = new Intent(ContentActivity.this, LinkActivity.class);
						intent.putExtra("linkUrl", adItem.getLinkUrl());
						intent.putExtra("contentID", adItem.getContentId());
						intent.putExtra("contentName", adItem.getContentName());
						startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
	 * Replaces any open dialog with a new SeriesDialog built from detailData. Playback starts only
	 * when that dialog is dismissed with a position picked.
	 */
	private void showChoiceDialog(Context context) {
		dismissDialog(choiceDialog);
		choiceDialog = new SeriesDialog(context, detailData);
		choiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface paramDialogInterface) {
				SeriesDialog dialog = (SeriesDialog) paramDialogInterface;
				int temp = dialog.getSelectedPosition();
				if(-1 != temp) {
					// -1说明用户没有选择剧集
					selectedEpisode = String.valueOf(temp + 1);
					startPlayer(selectedEpisode);
				}
			}
		});
		choiceDialog.show();
	}
	
	/** 检测网络，未连网时，弹dialog，提示重新连网
	 */
	private void checkNetwork() {
		// Returns at once when a network is available; otherwise it shows a dialog offering retry
		// or exit.
		boolean result = NetworkUtil.isNetworkAvailable(this);
		if (result) {
			return;
		}
		final MessageDialog dialog = new MessageDialog(this);
		dialog.showMessage("未检测到网络，是否重新连接网络？",
				getResources().getString(R.string.retry), getResources()
						.getString(R.string.exit));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface paramDialogInterface,
					int paramInt, KeyEvent paramKeyEvent) {
				// Back is consumed, so the dialog can only be left through its two buttons.
				if (KeyEvent.KEYCODE_BACK == paramInt) {
					return true;
				} else {
					return false;
				}
			}
		});
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Retry requests the detail again, checks again and opens a fresh dialog if still offline.
				requestRecommendDetail(getIntent().getStringExtra("contentid"), true);
				checkNetwork();
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Exit closes both the dialog and this page.
				dialog.dismiss();
				ContentActivity.this.finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * Find the Views in the layout
	 */
	private void initViews() {
		// Must run after setContentView, since every view is looked up by id. The progress layout
		// is shown at once so loading stays visible until the first callback.
		playProgressLayout = (LinearLayout) findViewById(R.id.detail_play_progress_LinLay);
		playProgressLayout.setVisibility(View.VISIBLE);
		
		tipView = new MessageToast(this);
		// 显示媒资海报
		posterView = (ImageView) findViewById(R.id.tvPic);
		// 显示媒资名称
		titleView = (TextView) findViewById(R.id.title_dec);		
		// 显示系列剧集数
		seriesHintView = (TextView)findViewById(R.id.detailplay_series_hint_tv);
		// 显示媒资简介
		descView = (TextView) findViewById(R.id.decs);
		descView = (TextView) findViewById(R.id.decs);
		
		// 所有播放按钮父布局
		detailPlayBtnLayout = (FocusLinearLayout) findViewById(R.id.detail_play_btn_linLay);
		// The play-button row draws button_focus_highlight as the focus shadow of its children.
		detailPlayBtnLayout.setFocusShadowDrawable(R.drawable.button_focus_highlight);
		detailPlayBtnLayout.setExcludePadding(true);

		// 流畅按钮布局
		fdLayout = (LinearLayout) findViewById(R.id.detail_play_fd_linLay);
		// 清晰按钮布局
		sdLayout = (LinearLayout) findViewById(R.id.detail_play_sd_linLay);
		// 高清按钮布局
		hdLayout = (LinearLayout) findViewById(R.id.detail_play_hd_linLay);
		// 超清按钮布局
		cdLayout = (LinearLayout) findViewById(R.id.detail_play_cd_linLay);
		// 收藏布局
		collectionLayout = (LinearLayout) findViewById(R.id.detail_play_collection_linLay);

		// 流畅按钮价格
		fdPriceTv = (TextView) findViewById(R.id.detail_play_fd_price_tv);
		// 清晰按钮价格
		sdPriceTv = (TextView) findViewById(R.id.detail_play_sd_price_tv);
		// 高清按钮价格
		hdPriceTv = (TextView) findViewById(R.id.detail_play_hd_price_tv);
		// 超清按钮价格
		cdPriceTv = (TextView) findViewById(R.id.detail_play_cd_price_tv);
		
		fdPriceUnitTv = (TextView) findViewById(R.id.detail_play_fd_price_unit_tv);
		sdPriceUnitTv = (TextView) findViewById(R.id.detail_play_sd_price_unit_tv);
		hdPriceUnitTv = (TextView) findViewById(R.id.detail_play_hd_price_unit_tv);
		cdPriceUnitTv = (TextView) findViewById(R.id.detail_play_cd_price_unit_tv);

		// 演员
		actorTv = (TextView) findViewById(R.id.detail_play_actor_tv);
		// 导演
		directorTv = (TextView) findViewById(R.id.detail_play_director_tv);

		// 推荐ViewPager父容器
		recommendLayout = (PagedViewCellLayout) findViewById(R.id.recommed);
		// Six columns by one row with a horizontal gap of 5, matching the six-cell span used by
		// showRecommendations.
		recommendLayout.setCellCount(6, 1);
		recommendLayout.setCellGap(5, 0);
		// 顶到左上边
		recommendLayout.setPadding(0, 0, 0, 0);
		// 设置最小宽度
		recommendLayout.setMinimumWidth(790);
		
		// 焦点高亮布局
		rightImageLayout = (FocusFrameLayout) findViewById(R.id.rightImageLayout); 
		//设置焦点高亮边框的缩放比例
		rightImageLayout.setFocusScale(1F, 1F);
		//设置焦点高亮边框图片
    	rightImageLayout.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
    	rightImageLayout.setFocusMovingDuration(100);
    	// 广告图片
    	rightImage = (ImageView) findViewById(R.id.rightImage);
	}
	
	//播放事件：电影直接播放，其他类型弹出选集对话框
	public void onPlayClicked(boolean valueChanged) {
		// Reads the first series item, so it needs detailData loaded with at least one series
		// item. A movie plays episode "0"; any other type opens the episode dialog.
		SeriesItem seriesItem = detailData.getSeriesItems().get(0);
		
		// 电影跳过选集界面
		if(seriesItem.getContentType() == ContentItem.ContentType.MOVIE) {
			// 电影集数为0
			selectedEpisode = "0";
			// 调拨播放器
			startPlayer(selectedEpisode);
		} else {
			// 弹出选集对话框
			showChoiceDialog(this);
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		// Each clarity id stores its index 0 to 3 before playing, which is how startPlayer finds
		// that clarity. valueChanged is true when the index differs from the last choice, e.g. fd
		// after hd gives true.
		boolean valueChanged;
		switch (v.getId()) {
		case R.id.detail_play_fd_linLay:
			valueChanged = selectedIndex == 0 ? false : true;
			selectedIndex = 0;
			onPlayClicked(valueChanged);
			break;
		case R.id.detail_play_sd_linLay:
			valueChanged = selectedIndex == 1 ? false : true;
			selectedIndex = 1;
			onPlayClicked(valueChanged);
			break;
		case R.id.detail_play_hd_linLay:
			valueChanged = selectedIndex == 2 ? false : true;
			selectedIndex = 2;
			onPlayClicked(valueChanged);
			break;
		case R.id.detail_play_cd_linLay:
			valueChanged = selectedIndex == 3 ? false : true;
			selectedIndex = 3;
			onPlayClicked(valueChanged);
			break;
		}
	}

	/**
	 * 初始化界面并请求媒资详情
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: loader and bitmaps exist before any request or image load, and the layout
		// is set before initViews looks up views. The detail request goes out before the network
		// check, whose dialog may then appear on top.
		loader = new ApiRequest(this);
		bitmaps = new ArrayList<Bitmap>();
		setContentView(R.layout.detailplay);
		getIntent().getStringExtra("choiceUIUrl");
		inflater = LayoutInflater.from(this);
		initViews();
		bindClickListeners();
		requestDetail(getIntent().getStringExtra("contentid"));			
		checkNetwork();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null == bitmaps) {
			return;
		}
		
		// 释放图片资源
		int size = bitmaps.size();
		// Recycles every tracked bitmap, skipping nulls, then empties the list.
		for(int i = 0; i < size; i++) {
			Bitmap bitmap = bitmaps.get(i);
			if(null != bitmap) {
				bitmap.recycle();
			}
		}
		
		bitmaps.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to KeyEventHelper first. Back then finishes the page when the event's
		// action is not ACTION_UP; other keys fall through to the default handling.
		KeyEventHelper.getInstance().handle(keyCode, event, -1);
		boolean isKeyUp = event.getAction() != KeyEvent.ACTION_UP;
		if (keyCode == KeyEvent.KEYCODE_BACK && isKeyUp) {
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here also runs the dialog's dismiss listener, which starts playback if a
		// position was already picked.
		dismissDialog(choiceDialog);		
	}	

	@Override
	public void onProtocolFailed(Request request) {
		// A parse failure hides progress and shows the same toast as an HTTP failure; detailData
		// stays as it was.
		playProgressLayout.setVisibility(View.GONE);
		tipView.showBottomToast("数据解析错误");
	}

	@Override
	public void onDataLoaded(Request request) {
		// Progress hides on every result; only a SeriesRequest replaces detailData.
		playProgressLayout.setVisibility(View.GONE);
		// A SeriesRequest result replaces detailData and redraws the page. A PlayRequest result's
		// play-info JSON goes to handlePlayResult, which finishes the page.
		if(request instanceof SeriesRequest) {
			// 解析媒资详情
			detailData = (SeriesData) request.getResult();
			// 显示媒资信息
			showContentData();			
		} else if (request instanceof PlayRequest) {
			String result = ((PlayInfoResponse) request.getResult()).getPlayInfo().getJson().toString();
			handlePlayResult(result);
		}
	}
	
	@Override
	public void onHttpFailed(Request request) {		
		// Same handling as onProtocolFailed: progress is hidden and the parse-error toast is
		// shown.
		playProgressLayout.setVisibility(View.GONE);
		tipView.showBottomToast("数据解析错误");
	}

	/**
	 * Dismisses the dialog only if it exists and is showing; null is ignored.
	 */
	public void dismissDialog(Dialog dialog){
		if (dialog != null){
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
	@Override
	protected String getPageName(){
		return TAG;
	}
	@Override
	public void finish() {
		super.finish();
		// The exit animation follows every finish, including those from Back, handlePlayResult and
		// the network dialog's exit button.
		AnimationFactory.applyExitAnimation(this);
	}
}
