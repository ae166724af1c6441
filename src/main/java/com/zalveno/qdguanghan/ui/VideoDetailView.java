/*
 * Builds a detail panel for a shop gallery item: a preview player window, a flipping title, a
 * scrolling row of video segment views and a row of picture thumbnails. The constructor inflates
 * the layout, registers for activity lifecycle callbacks when the context is a LifecycleRegistrar,
 * and sets up focus highlighting and scrolling. bindDetail stores the GalleryInfo and builds the
 * player, segments and thumbnails from it. Every play request comes from createPlayRequest, using
 * the item's id, provider and the rate chosen in SettingsStore. Lifecycle callbacks pass pause,
 * resume and destroy on to PlayViewV2, and resume rebuilds its request from the bound detail.
 */
package com.zalveno.qdguanghan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.ZalvenoPlayerActivityV2;
import com.zalveno.qdguanghan.player.PlayInfoFactory;
import com.zalveno.qdguanghan.player.PlayViewV2;
import com.zalveno.qdguanghan.player.ui.widget.TextFlipView;
import com.zalveno.tvui.widget.FocusFrameLayout;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

import core.base.app.lifecycle.ActivityLifecycleListener;
import core.base.app.lifecycle.LifecycleRegistrar;
import app.core.data.net.api.model.content.ContentItem;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.GalleryImage;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.MediaInfo.RateInfo;
import app.data.request.shop.model.SaleDetailResult.GalleryInfo.MediaInfo.RateInfo.UrlInfo;
import app.config.SettingsStore;
import app.player.PlayItem;
import tv.base.player.util.SegmentParser;
import app.dialog.ChildSelectListener;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoDetailView extends RelativeLayout implements
        ActivityLifecycleListener {

    /**
     * Set only by bindDetail and read by the play helpers, onActivityResumed and the play window's
     * click handler.
     */
    private GalleryInfo detail;
    private PlayViewV2 playView;
    private FocusFrameLayout playWindowLayout;
    private View playWindow;
    private TextFlipView titleFlipView;
    private HorizontalScrollView previewScroll;
    private FocusLinearLayout previewSegList;
    private LinearLayout previewDetailImage;
    private LinearLayout previewSegContainer;
    private View messageView;
    /**
     * Created each time the play window is selected and cancelled when it loses selection.
     */
    private Timer hideTimer;

    public VideoDetailView(Context context) {
        super(context);

        if (context instanceof LifecycleRegistrar) {
            ((LifecycleRegistrar) context).addLifecycleListener(this);
        }
        // Gives a 30 dp left padding only.
        setPadding(getResources().getDimensionPixelSize(R.dimen.d_30dp), 0,
                0, 0);
        inflate(context, R.layout.view_detail_video, this);
        messageView = findViewById(R.id.message_tv);
        playWindowLayout = (FocusFrameLayout) findViewById(R.id.play_window_layout);
        playWindowLayout
                .setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        playWindowLayout.setFocusScale(0.95f, 0.95f);
        playWindow = findViewById(R.id.play_window);
        playView = (PlayViewV2) findViewById(R.id.play_view);
        playWindowLayout
                .setOnChildViewSelectedListener(new ChildSelectListener() {
                    @Override
                    public void onChildViewSelected(View itemView,
                                                    boolean selected) {
                        // Only the play window reacts. The message shows while it is selected and
                        // is hidden after 2000 ms or when selection is lost.
                        if (itemView.equals(playWindow)) {
                            messageView.setVisibility(selected ? View.VISIBLE
                                    : View.GONE);
                            if (selected) {
                                hideTimer = new Timer();
                                hideTimer.schedule(new TimerTask() {

                                    @Override
                                    public void run() {
                                        // TimerTask runs on the Timer's own thread, so the hide is
                                        // posted back to the UI thread.
                                        post(new Runnable() {

                                            @Override
                                            public void run() {
                                                messageView
                                                        .setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }, 2000);
                            } else if (hideTimer != null) {
                                // Cancelling stops a pending hide; if the hide already ran, this
                                // only discards the timer.
                                hideTimer.cancel();
                                hideTimer = null;
                            }
                        }
                    }
                });
        titleFlipView = (TextFlipView) findViewById(R.id.textFlipView);
        List<TextView> textViews = titleFlipView.getTextViews();
        // Centers the first two flip text views, which assumes TextFlipView supplies at least two.
        textViews.get(0).setGravity(Gravity.CENTER);
        textViews.get(1).setGravity(Gravity.CENTER);

        previewScroll = (HorizontalScrollView) findViewById(R.id.preview_seg_scroll);
        previewScroll.setHorizontalScrollBarEnabled(false);
        previewScroll.setVerticalScrollBarEnabled(false);
        previewScroll.setFocusable(false);
        previewSegList = (FocusLinearLayout) findViewById(R.id.preview_seg_list);
        // Blocking descendant focus leaves child selection to the FocusLinearLayout itself.
        previewSegList
                .setDescendantFocusability(HorizontalScrollView.FOCUS_BLOCK_DESCENDANTS);
        previewSegList
                .setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        previewSegList.setExcludePadding(false);
        previewSegList.setFocusScale(1.02f, 1.02f);
        previewSegList.setOnChildViewSelectedListener(new ChildSelectListener() {

            @Override
            public void onChildViewSelected(View itemView, boolean selected) {
                if (itemView == null) {
                    return;
                }
                // The first value is the gap from the visible left edge to the item's left edge;
                // the second is the gap from the item's right edge to the visible right edge. An
                // item within 100 px of one edge is scrolled toward the other side with a 100 px
                // margin. For example, with a width of 1000, scrollX 200 and the item at 250 to
                // 530, scrollToLeft is 50, so the target is 530 + 100 - 1000 = -370, which
                // smoothScrollTo clamps to 0.
                int scrollToLeft = itemView.getLeft()
                        - previewScroll.getScrollX();
                int scrollToRight = previewScroll.getWidth()
                        - (itemView.getRight() - previewScroll.getScrollX());
                if (scrollToLeft < 100) {
                    previewScroll
                            .smoothScrollTo(itemView.getRight() + 100
                                    - previewScroll.getWidth(), 0);
                } else if (scrollToRight < 100) {
                    previewScroll.smoothScrollTo(itemView.getLeft() - 100, 0);
                }
            }
        });
        previewDetailImage = (LinearLayout) findViewById(R.id.preview_detail_image);
        previewSegContainer = (LinearLayout) findViewById(R.id.preview_seg_image_container);
    }

    /**
     * Reads the preferred tag rate, looks up its RateInfo and uses rate 0 when there is none. It
     * builds SHOP content JSON from the item's id and provider and turns it into a PlayItem
     * through the content action string.
     */
    private PlayItem createPlayRequest(GalleryInfo detail) {
        SettingsStore store = new SettingsStore(getContext());
        RateInfo segment = detail.getMediaInfo().getRateInfo(store.getTagRate());
        JSONObject jsonObject = PlayInfoFactory.getInstance()
                .buildContentJson(detail.getId(), detail.getProviderId(),
                        ContentItem.ContentType.SHOP, 1, segment == null ? 0 : segment.getRate(), 0, "", "", "");
        PlayItem playItem = PlayInfoFactory.getInstance().createFromAction(
                getContext(), "com.zalveno.action.content",
                jsonObject.toString());
        return playItem;
    }

    private boolean hasPlayableSegments(GalleryInfo detail) {
        // Checks only the first rate: it needs at least one URL entry, and the first URL must be
        // non-empty. A null detail gives false.
        if (detail == null)
            return false;
        List<RateInfo> segments = detail.getMediaInfo().getRateInfos();
        return (!segments.isEmpty() && !segments.get(0).getUrlInfos()
                .isEmpty())
                && !TextUtils.isEmpty(((UrlInfo) segments.get(0).getUrlInfos()
                .get(0)).getUrl())
                ? true
                : false;
    }

    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Playback is stopped when the hosting activity is destroyed.
        if (playView != null)
            playView.stopPlayback();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (playView != null) {
            playView.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    public void playIfReady() {
        if (hasPlayableSegments(detail)) {
            playView.resumePlayback();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume builds a fresh request from the bound detail and hands it to the player with
        // the activity.
        PlayItem playItem = createPlayRequest(detail);
        if (playItem != null && playView != null)
            playView.onActivityResumed(activity, playItem);
    }

    public void requestInitialFocus() {
        // After 1000 ms, focus is requested on the play window and then refreshFocus is called.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                playWindowLayout.requestFocus();
                playWindowLayout.refreshFocus();
            }
        }, 1000);
    }

    public void pausePlayback() {
        if (hasPlayableSegments(detail))
            playView.pausePlayback();
    }

    public void bindDetail(GalleryInfo detail) {
        this.detail = detail;
        // When startPlayback returns false, the same runnable is reposted every 100 ms with no
        // retry limit. Each attempt reads this.detail, so a later bindDetail changes what gets
        // played.
        playView.post(new Runnable() {
            @Override
            public void run() {
                if (!playView.startPlayback(createPlayRequest(VideoDetailView.this.detail))) {
                    playView.postDelayed(this, 100);
                }
            }
        });

        playView.setImageStill(this.detail.getImageUrl());
        playWindow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without screen-off support, a separate player is launched from the current
                // position. With it, the preview is carried into ZalvenoPlayerActivityV2 and this
                // view enters screen-off.
                if (!playView.supportsScreenOff()) {
                    VideoDetailView.this.detail.getMediaInfo().getRateInfo(-1);
                    // The separate player resumes from playView.getPosition() at the preferred tag
                    // rate. NEW_TASK lets startActivity run from a non-Activity Context, and
                    // setFlags replaces any flags before NO_ANIMATION is added.
                    Intent intent = PlayInfoFactory.getInstance()
                            .buildIntent(getContext(), VideoDetailView.this.detail.getId(),
                                    VideoDetailView.this.detail.getProviderId(),
                                    ContentItem.ContentType.SHOP, 0,
                                    new SettingsStore(getContext()).getTagRate(),
                                    playView.getPosition(), "", "", "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("showToastOnExit", true);
                    intent.putExtra("smallToLarge", true);
                    getContext().startActivity(intent);
                } else {
                    // While only the still image is showing, playback is started first so a stream
                    // is running for the handover.
                    if (playView.isStillShowing()) {
                        playView.startPlayback(createPlayRequest(VideoDetailView.this.detail));
                    }
                    Intent intent = new Intent(getContext(), ZalvenoPlayerActivityV2.class);
                    intent.putExtra("showToastOnExit", true);
                    intent.putExtra("smallToLarge", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(intent);
                    // The preview enters screen-off only after the full player activity is
                    // launched.
                    playView.enterScreenOff();
                }
            }
        });
        postDelayed(new Runnable() {

            @Override
            public void run() {
                // The title is set and flipping starts after a 200 ms delay.
                titleFlipView.setText(VideoDetailView.this.detail.getName());
                titleFlipView.startFlipping(-1, null);
            }
        }, 200);
        List<SegmentParser.Segment> segments = null;
        try {
            // If parsing fails, segments stays null, so no segment views are added and the picture
            // row loses its margins.
            segments = SegmentParser.parse(detail.getSegmentData());
        } catch (IOException e) {
            e.printStackTrace();
        }
        Resources resources = getContext().getResources();
        int segMarginLeftRight = resources.getDimensionPixelOffset(R.dimen.d_15dp);
        if (segments != null) {
            previewScroll.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams;
            int size = segments.size();
            int width = resources.getDimensionPixelSize(R.dimen.d_280dp);
            // Each segment view gets its own PlayItem pointing at that segment's index. The first
            // item has only a right margin, the last only a left one and middle items both, giving
            // 30 dp between neighbours and flush outer edges; a single segment takes the
            // first-item branch.
            for (int i = 0; i < size; i++) {
                SegmentParser.Segment segment = segments.get(i);
                VideoSegmentView segmentView = new VideoSegmentView(getContext());
                PlayItem playItem = createPlayRequest(this.detail);
                playItem.setCurrentIndex((int) segment.index);
                segmentView.bind(segment, playView, playItem);

                layoutParams = new LinearLayout.LayoutParams(width,
                        LayoutParams.MATCH_PARENT);
                if (i == 0) {
                    layoutParams.setMargins(0, 0, segMarginLeftRight, 0);
                } else if (i == size - 1) {
                    layoutParams.setMargins(segMarginLeftRight, 0, 0, 0);
                } else {
                    layoutParams.setMargins(segMarginLeftRight, 0,
                            segMarginLeftRight, 0);
                }
                previewSegList.addView(segmentView, layoutParams);
            }
        } else {
            ((LayoutParams) previewDetailImage.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        // Thumbnails are 170 dp squares with 15 dp margins on each side. Pictures with empty URLs
        // are skipped, but the tag keeps the index from getPictures, not the position in the
        // container.
        int width = resources.getDimensionPixelOffset(R.dimen.d_170dp);
        String url;
        LinearLayout.LayoutParams layoutParams;
        List<GalleryImage> sGalleryImages = detail.getPictures();
        DetailItemView detailItemView;
        RecyclingNetworkImageView imageView;
        int size = sGalleryImages.size();
        for(int i = 0; i < size; i++) {
            url = sGalleryImages.get(i).getUrl();
            if(TextUtils.isEmpty(url)) {
                continue;
            }
            layoutParams = new LinearLayout.LayoutParams(width,
                    width);
            layoutParams.setMargins(segMarginLeftRight, 0,
                    segMarginLeftRight, 0);
            detailItemView = new DetailItemView(getContext());
            detailItemView.setLayoutParams(layoutParams);
            detailItemView.getTitleView().setVisibility(View.GONE);
            detailItemView.setForegroundViewSizeInPixel(-1, -1);
            detailItemView.setTag(new Integer(i));
            imageView = detailItemView.getForegroundView();
            imageView.setImageUrl(url, new RecyclingNetworkImageView.OnImageLoadListener() {

                @Override
                public void onImageLoaded(View view, boolean succed, Drawable drawable) {
                    // Only a successful load fades in over 500 ms.
                    if(succed) {
                        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setDuration(500);
                        view.setAnimation(animation);
                    }
                }
            });
            // Thumbnails never show the play-continue icon.
            detailItemView.setPlayContIcon(false);
            previewSegContainer.addView(detailItemView);
        }
        // size counts every picture, including skipped ones, so the picture row is hidden only
        // when the list itself is empty.
        if(size <= 0) {
            previewDetailImage.setVisibility(View.GONE);
        }
    }
}
