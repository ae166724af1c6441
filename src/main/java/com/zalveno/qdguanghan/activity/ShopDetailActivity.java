/*
 * Shows one shop product's detail page: it reads a product reference from the launching intent,
 * requests the sale detail, and fills the page once the result arrives in onDataLoaded. That
 * result drives four steps in order: showProduct fills the text and buttons and starts inline
 * video or a still image, addRecommendFragment attaches the recommendation list and wires focus,
 * loadAdBanner shows a mirrored ad image, and the page is revealed. Favorites are kept in
 * RecordStore under the "favorite" kind and re-read whenever the window regains focus. The
 * lifecycle callbacks pause, resume and stop the inline player only when the product has a media
 * URL.
 */
package com.zalveno.qdguanghan.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.page.item.ShopPageItem;
import com.zalveno.qdguanghan.player.ZalvenoPlayerActivityV2;
import com.zalveno.qdguanghan.player.PlayInfoFactory;
import com.zalveno.qdguanghan.player.PlayView;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.volley.RecyclingBitmapDrawable;
import com.zalveno.tvui.volley.RecyclingImageView;
import com.zalveno.tvui.widget.FocusRelativeLayout;
import com.zalveno.utils.TongJi;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.api.request.GetSaleDetail;
import base.app.api.protocol.common.model.AdProvider;
import app.core.data.net.api.model.content.ContentItem;
import app.data.request.shop.model.SaleDetailResult;
import app.config.AppConfig;
import app.config.SettingsStore;
import app.data.MemoryStore;
import app.data.RecordItem;
import app.data.RecordStore;
import app.shop.detail.ShopDetailPlayFragment;
import app.shop.detail.ShopRecommendFragment;
import app.player.PlayItem;
import app.dialog.ChildSelectListener;

import java.util.List;

import org.json.JSONObject;

/**
 * Also receives request callbacks; the two failure callbacks do nothing, so on a failed request
 * the progress view stays up and the page stays hidden.
 */
public class ShopDetailActivity extends BaseActivity implements AppInstallCallback {

    /**
     * Root focus container; it blocks descendant focus and moves a highlight between its children
     * itself, so focus wiring below is done through its selection.
     */
    private FocusRelativeLayout pageLayout = null;
    private View         progressView = null;
    private TextView     nameView     = null;
    private TextView     numberView   = null;
    private TextView     priceView    = null;
    private FrameLayout  mediaWindow  = null;
    private View mediaHintView = null;
    private TextView     describeView = null;
    private LinearLayout buttonBox    = null;
    private RecyclingImageView rightAdImage = null;
    private View         contentMask  = null;
    private PlayView     playView     = null;
    private Button       backButton   = null;

    /**
     * Holds the QR-code overlay fragment, so a new one is not stacked while the previous one is
     * still showing.
     */
    private ShopDetailPlayFragment recommendFragment = null;

    /**
     * Product reference from the "contentKey" intent extra; its contentId keys the request and the
     * favorite record, and its image and media URLs are copied into new favorite records.
     */
    private      ShopPageItem.ShopData contentInfo    = null;
    /**
     * Stays null until the detail result arrives; the lifecycle methods check it before touching
     * the player.
     */
    private      SaleDetailResult      detailResponse = null;
    /**
     * True when the product has no playable URL; the media window is then not focusable, which
     * changes where focus is linked.
     */
    private      boolean               mediaUnavailable = false;
    private      String     favoriteText   = null;
    private      String     favoritedText  = null;
    private      Button     favoriteButton = null;
    /**
     * Mirrors whether a favorite record exists for contentId; toggled by the favorite button and
     * refreshed in onWindowFocusChanged.
     */
    private      boolean    favorited        = false;
    private static final Class<?> mainActivityClass = MainActivity.class;
    private SettingsStore trackingHelper = null;
    /**
     * Still image shown in the media window when there is no video; marked displayed while in use
     * and released in onDestroy.
     */
    private RecyclingBitmapDrawable backgroundDrawable = null;

    /**
     * Appends a bold white button to buttonBox, so buttons appear left to right in call order. A
     * width of 0 means wrap the text; any other value is a pixel width. Height is fixed at the
     * 70dp dimension, with 10dp side padding and 10dp margins on each side.
     */
    private Button addButton(String text, View.OnClickListener callback, int buttonWidth) {
        Button button = null;
        int dpWidth  = getResources().getDimensionPixelSize(R.dimen.d_10dp);
        int dpMargin = getResources().getDimensionPixelSize(R.dimen.d_10dp);
        int dpHeight = getResources().getDimensionPixelSize(R.dimen.d_70dp);
        if (0 == buttonWidth) {
            buttonWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        button = new Button(this.getBaseContext());
        button.setBackgroundResource(R.drawable.shop_detail_button_bg);
        button.setOnClickListener(callback);
        button.setPadding(dpWidth, 0, dpWidth, 0);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        button.setFocusableInTouchMode(true);
        button.setFocusable(true);
        // The integer resource is taken as a size in scaled pixels, so it follows the user's font
        // scale.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.i_23));
        button.setText(text);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, dpHeight);
        buttonParams.leftMargin = dpMargin;
        buttonParams.rightMargin = dpMargin;
        buttonBox.addView(button, buttonParams);

        return button;
    }

    /**
     * Returns a new bitmap with the image on top and a vertically flipped copy of its bottom
     * eighth below, faded out by a gradient. Example: an 800×400 source gives reflectionHeight 100
     * and a 400×900 result, with rows 700–799 flipped and drawn from y 804.
     */
    private Bitmap addReflection(Bitmap bitmap) {
        final int reflectionGap = 4;
        final int reflectionHeight = bitmap.getHeight() / 8;
        int imageWidth  = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // Get the bitmap of the reflection
        Matrix mtx = new Matrix();
        // A y scale of -1 mirrors the copied strip top to bottom.
        mtx.preScale(1, -1);
        // Starts at 7 × height/8, so for height 800 the strip is rows 700 to 799.
        Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, reflectionHeight * 7, imageWidth, reflectionHeight, mtx, false);

        Bitmap bitmapWithReflection = null;
        Canvas canvas = new Canvas();
        try {
            // Create a bitmap that is usable for both image and reflection, along with a gap
            bitmapWithReflection = Bitmap.createBitmap(imageWidth, imageHeight + reflectionHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmapWithReflection);
            canvas.drawBitmap(bitmap, 0, 0, null);
            Paint defaultPaint = new Paint();
            // A new Paint is opaque black by default, so this fills the 4-pixel gap between image
            // and reflection.
            canvas.drawRect(0, imageHeight, imageWidth, imageHeight + reflectionGap, defaultPaint);
            canvas.drawBitmap(reflectionImage, 0, imageHeight + reflectionGap, null);
            // The strip has already been drawn into the result, so its memory can be freed here.
            if (!reflectionImage.isRecycled()) {
                reflectionImage.recycle();
            }

            // Create a shader that is a linear gradient that covers the reflection
            Paint paint = new Paint();
            LinearGradient shader = new LinearGradient(
                    0, bitmap.getHeight(),
                    0, bitmapWithReflection.getHeight() + reflectionGap,
                    0x70ffffff, 0x00ffffff,
                    Shader.TileMode.CLAMP);
            // Set the paint to use this shader (linear gradient)
            paint.setShader(shader);
            // DST_IN keeps the pixels already drawn but scales their alpha by the gradient, so the
            // reflection fades toward the bottom.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, imageHeight,
                    imageWidth, bitmapWithReflection.getHeight() + reflectionGap,
                    paint);

            if (bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError ex) {
            return bitmap;
        }

        return bitmapWithReflection;
    }
    /**
     * Builds the PlayItem for the inline player from the gallery id and name as a SHOP item, using
     * the rate of getRateInfo(-1), or 0 when that returns null. The content JSON is turned into a
     * PlayItem through the "com.zalveno.action.content" action.
     */
    private PlayItem createPlaySession(SaleDetailResult.GalleryInfo gallery) {
        SaleDetailResult.GalleryInfo.MediaInfo.RateInfo info = gallery.getMediaInfo().getRateInfo(-1);
        JSONObject jsonObj = PlayInfoFactory.getInstance().buildContentJson(
                gallery.getId(),
                gallery.getName(),
                ContentItem.ContentType.SHOP,
                1,
                info == null ? 0 : info.getRate(),
                0,
                "",
                "",
                "");
        PlayItem playItem = PlayInfoFactory.getInstance().createFromAction(ShopDetailActivity.this,
                "com.zalveno.action.content", jsonObj.toString());

        return playItem;
    }

    /**
     * Sets focus neighbours once the recommendation fragment exists, so that moving down or left
     * from the detail area reaches the fragment root. It must run after showProduct has added the
     * buttons, as onDataLoaded ensures.
     */
    private void updateFocusLinks(int recommendFragmentId) {
        // With no video the media window is not focusable, so the first button becomes the left
        // edge. It is given a fixed id so that it can name itself as its left neighbour. buttonBox
        // is never empty here because showProduct always adds the favorite button.
        if (mediaUnavailable) {
            View firstButton = buttonBox.getChildAt(0);
            firstButton.setId(123);
            firstButton.setNextFocusLeftId(firstButton.getId());
        } else {
            // Pointing left at itself keeps focus from leaving the media window sideways.
            this.mediaWindow.setNextFocusLeftId(mediaWindow.getId());
            this.mediaWindow.setNextFocusDownId(recommendFragmentId);
        }
        this.backButton.setNextFocusLeftId(recommendFragmentId);
        this.backButton.setNextFocusDownId(backButton.getId());
        this.pageLayout.setNextFocusDownId(recommendFragmentId);
        this.pageLayout.setNextFocusLeftId(recommendFragmentId);

        // Down from every button leads into the recommendation list.
        for(int num = 0, size = buttonBox.getChildCount(); num < size; ++num) {
            View button = buttonBox.getChildAt(num);

            button.setNextFocusDownId(recommendFragmentId);
        }
    }

    /**
     * Requires the "contentKey" extra; the request result comes back through onDataLoaded.
     */
    private void loadContent() {
        contentInfo = (ShopPageItem.ShopData) getIntent().getSerializableExtra("contentKey");
        ApiRequest request = new ApiRequest(this);
        GetSaleDetail api = new GetSaleDetail(this.getBaseContext(), AppConfig.getInstance());
        api.setContentId(contentInfo.contentId);
        api.execute(request);
    }

    private void initViews() {
        setContentView(R.layout.activity_shop_detail);
        pageLayout   = (FocusRelativeLayout) findViewById(R.id.shop_detail_page);
        progressView = findViewById(R.id.shop_detail_progress);
        // The view is looked up here but not kept.
        findViewById(R.id.shop_detail_media_progress);
        nameView     = (TextView) findViewById(R.id.shop_detail_name);
        numberView   = (TextView) findViewById(R.id.shop_detail_number);
        priceView    = (TextView) findViewById(R.id.shop_detail_price);
        mediaWindow  = (FrameLayout) findViewById(R.id.shop_detail_media_window);
        mediaHintView  = findViewById(R.id.shop_detail_media_hint);
        describeView = (TextView) findViewById(R.id.shop_detail_describe);
        buttonBox    = (LinearLayout) findViewById(R.id.shop_detail_button_box);
        rightAdImage = (RecyclingImageView) findViewById(R.id.shop_detail_right_ad);
        contentMask  = findViewById(R.id.shop_detail_content_mask);
        playView     = (PlayView) findViewById(R.id.play_view);
        backButton   = (Button) findViewById(R.id.shop_detail_button_back);

        pageLayout.setExcludePadding(false);
        // Children do not take focus themselves; the layout tracks a selected child and draws the
        // highlight drawable over it.
        pageLayout.setDescendantFocusability(FocusRelativeLayout.FOCUS_BLOCK_DESCENDANTS);
        pageLayout.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        pageLayout.setOnChildViewSelectedListener(new ChildSelectListener() {
            @Override
            public void onChildViewSelected(View view, boolean selected) {
                // Only the media window reacts: its hint fades to 0.88 alpha when selected and
                // back to 0 when deselected, over 500 ms.
                if (view.equals(mediaWindow)) {
                    mediaHintView.setVisibility(View.VISIBLE);
                    ObjectAnimator animator = selected ? ObjectAnimator.ofFloat(mediaHintView, View.ALPHA, 0.88f) : ObjectAnimator.ofFloat(mediaHintView, View.ALPHA, 0.00f);
                    animator.setDuration(500L);
                    animator.start();
                }
            }
        });
        pageLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // If the page regains focus with the back button still selected, the selection is
                // cleared so the layout picks its default child instead.
                if ((hasFocus) && (pageLayout.getSelectedView().equals(backButton)))
                {
                    pageLayout.setSelectedView(null);
                    pageLayout.requestFocus();
                    pageLayout.refreshFocus();
                }
            }
        });
        trackingHelper = new SettingsStore(this);
    }

    /**
     * Looks up ad slot "8" from the in-memory ad provider. It logs and stops when the provider,
     * the slot or its image URL is missing.
     */
    private void loadAdBanner() {
        AdProvider adProvider = (AdProvider) MemoryStore.getInstance().get(AdProvider.class.getName());
        if (adProvider == null) {
            Log.w("ShopDetailActivity", " showDetail() ad is null");
            return;
        }

        final AdProvider.AdItem adItem = adProvider.getAdItem("8");
        if (adItem == null) {
            Log.w("ShopDetailActivity", " showDetail() content is null");
            return;
        }
        String adImgUrl = adItem.getImageUrl();
        if (TextUtils.isEmpty(adImgUrl)) {
            Log.w("ShopDetailActivity", " showDetail() adImgUrl is null");
            return;
        }
        ImageLoaderUtil.loadImage(this, adImgUrl, new ImageRequestHelper.ImageListener() {
            @Override
            public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                BitmapDrawable bitmapDrawable = response.getDrawable();
                if (bitmapDrawable != null) {
                    Bitmap targetBitmap = bitmapDrawable.getBitmap();
                    if (targetBitmap != null) {
                        // 添加广告倒影
                        targetBitmap = addReflection(targetBitmap);
                        BitmapDrawable backgroundDrawable = new RecyclingBitmapDrawable(getResources(), targetBitmap);

                        rightAdImage.setImageDrawable(backgroundDrawable);
                        rightAdImage.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                ContentItem item = new ContentItem();
                                item.setType(ContentItem.ContentType.URL);
                                item.setContentId(adItem.getId());
                                item.setName(adItem.getName());
                                item.setLinkUrl(adItem.getUrl());

                                PageFactory.getInstance().createPage(item, ShopDetailActivity.this).open();
                            }
                        });
                    }
                }
            }
            @Override
            public void onErrorResponse(VolleyError volleyError) {}
        });
    }

    /**
     * Fills name, brand and product number, price and description, then chooses between inline
     * video with seek buttons and a still image. It then adds the optional QR button and the
     * favorite button, wires the back button and restores focus after layout.
     */
    private void showProduct(final SaleDetailResult.GalleryInfo gallery) {
        TongJi.onEvent(this.getBaseContext(), "openDetailPage", gallery.getName(), gallery.getId());

        nameView.setText(gallery.getName());
        numberView.setText(gallery.getBrand() + "  品号：" + gallery.getProductNumber());

        // Formats with grouping and two decimals and enlarges the whole part. Example with a
        // period decimal separator: 1234.5 becomes "1,234.50", split into "1,234" and "50", giving
        // "￥<big>1,234</big>.50".
        String priceText = String.format("%1$,.2f", gallery.getPrice());
        String[] priceArr = priceText.split("\\.");
        priceText = "￥<big>" + priceArr[0] + "</big>." + priceArr[1];
        priceView.setText(Html.fromHtml(priceText));

        describeView.setText(gallery.getDescription());
        int dpWidth  = this.getResources().getDimensionPixelSize(R.dimen.d_70dp);
        this.mediaUnavailable = gallery.getMediaInfo().getRateInfos().isEmpty();
        // This second assignment decides the final value: the product counts as unavailable unless
        // its first rate has a non-empty first URL.
        mediaUnavailable      = !hasMediaUrl(gallery);

        // Without video the player is hidden, and the product image is loaded as the media window
        // background. It is kept only when the loader returns a RecyclingBitmapDrawable, so it can
        // be released in onDestroy.
        if (!hasMediaUrl(gallery)) {
            playView.setVisibility(View.GONE);
            ImageRequestHelper.ImageListener listener = new ImageRequestHelper.ImageListener() {
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                    BitmapDrawable bitmapDrawable = response.getDrawable();
                    if (bitmapDrawable instanceof RecyclingBitmapDrawable) {
                        backgroundDrawable = (RecyclingBitmapDrawable) bitmapDrawable;
                        backgroundDrawable.setIsDisplayed(true);
                        mediaWindow.setBackgroundDrawable(backgroundDrawable);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            };
            // Making the window unfocusable lets focus go straight to the buttons.
            mediaWindow.setFocusable(false);
            mediaWindow.setFocusableInTouchMode(false);
            if (!TextUtils.isEmpty(gallery.getImageUrl())) {
                ImageLoaderUtil.loadImage(this, gallery.getImageUrl(), listener);
            }
        } else {
            // With video, the two seek buttons come first, so updateFocusLinks ties the media
            // window, not a button, to the left edge.
            addButton("上段", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playView.seekBackward();
                }
            }, dpWidth);

            addButton("下段", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playView.seekForward();
                }
            }, dpWidth);
            setupPlayer(gallery);
        }
        // The QR purchase button is added only when a QR URL is present, and its width wraps its
        // text.
        final String qrCodeUrl = gallery.getQrCodeUrl();
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            addButton("扫码购买", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQrCode(qrCodeUrl);
                    TongJi.onEvent(getBaseContext(), "displayQRCode",
                            gallery.getName(), gallery.getId());
                }
            }, 0);
        }
        favoriteText   = this.getResources().getString(R.string.hf_button_favorite);
        favoritedText  = this.getResources().getString(R.string.hf_button_has_favorite);
        // Initial label comes from whether a favorite record already exists for this contentId.
        favorited = RecordStore.hasRecord(this.getBaseContext(), "favorite", contentInfo.contentId);
        favoriteButton = addButton(favorited ? favoritedText : favoriteText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is built from the loaded gallery, but when adding, the image and
                // media URLs come from the intent's contentInfo.
                RecordItem recordItem = RecordItem.fromShop("favorite",
                        detailResponse.getGallery());
                if (favorited) {
                    favoriteButton.setText(favoriteText);
                    RecordStore.removeRecord(getBaseContext(), recordItem);
                    favorited = false;
                } else {
                    favoriteButton.setText(favoritedText);

                    recordItem.setImageUrl(contentInfo.imageUrl);
                    recordItem.setMediaUrl(contentInfo.mediaUrl);
                    RecordStore.addRecord(getBaseContext(), recordItem);

                    favorited = true;
                }
            }
        }, dpWidth);

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing main activity forward and finishes the
        // activities above it, this one included.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnToMainActivity = new Intent(ShopDetailActivity.this, mainActivityClass);
                returnToMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(returnToMainActivity);
            }
        });

        // The 100 ms delay lets the new buttons lay out before the layout takes focus and redraws
        // its highlight.
        pageLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageLayout.requestFocus();
                pageLayout.refreshFocus();
            }
        }, 100L);
    }

    /**
     * Shows the QR image in an overlay fragment in the recommendation container. It returns early
     * while a previous overlay exists and is not finished.
     */
    private void showQrCode(String qrCodeUrl) {
        if (recommendFragment != null  &&  !recommendFragment.isFinished()) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        recommendFragment = new ShopDetailPlayFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        recommendFragment.setImageUrl(qrCodeUrl);
        recommendFragment.setTransaction(transaction);

        transaction.add(R.id.shop_detail_recommend, recommendFragment);
        // Committing with state loss avoids an exception if the activity state was already saved
        // when the button was pressed.
        transaction.disallowAddToBackStack();
        transaction.commitAllowingStateLoss();
    }

    /**
     * Adds the recommendation list, binds data to it and links focus to it. It is skipped when the
     * activity is finishing.
     */
    private void addRecommendFragment(SaleDetailResult saleInfo) {
        if (isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        ShopRecommendFragment fragment = new ShopRecommendFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.shop_detail_recommend, fragment);
        transaction.disallowAddToBackStack();
        transaction.commitAllowingStateLoss();
        // Running the transaction now attaches the fragment at once, before data is bound and its
        // root id is read.
        fragmentManager.executePendingTransactions();
        fragment.bindRecommendData(saleInfo);
        fragment.setUpFocusTarget(pageLayout.getId());
        fragment.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The content mask fades in over 200 ms while the recommendation list has focus
                // and out when it loses it.
                float alpha = hasFocus ? 1.f : 0.f;
                ObjectAnimator.ofFloat(contentMask, View.ALPHA, alpha)
                        .setDuration(200)
                        .start();
            }
        });

        updateFocusLinks(fragment.getRootId());
    }

    private void stopPlayback() {
        playView.stopPlayback();
    }

    /**
     * Sets the still image, starts playback and makes the media window open full-screen playback
     * when clicked.
     */
    private void setupPlayer(final SaleDetailResult.GalleryInfo gallery) {
        if (gallery == null)
            return;

        playView.setStillImageUrl(contentInfo.imageUrl);

        final PlayItem playItem = createPlaySession(gallery);
        // 播放器未就绪时每100ms重试
        final Runnable starter = new Runnable() {
            @Override
            public void run() {
                // startPlayback returns false while the player is not ready, and the task then
                // re-posts itself every 100 ms with no retry limit.
                if (!playView.startPlayback(playItem)) {
                    playView.postDelayed(this, 100);
                }
            }
        };

        playView.post(starter);
        mediaWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the player supports a TextureView, a separate player activity is opened and
                // the inline view enters screen-off. Otherwise a full play intent is built with
                // the rate from the settings store.
                if (playView.supportsTextureView()) {
                    Intent intent = new Intent(ShopDetailActivity.this, ZalvenoPlayerActivityV2.class);
                    intent.putExtra("showToastOnExit", true);
                    startActivity(intent);
                    playView.enterScreenOff();
                } else {
                    Intent intent = PlayInfoFactory.getInstance().buildIntent(ShopDetailActivity.this,
                            gallery.getId(),
                            gallery.getName(),
                            ContentItem.ContentType.SHOP,
                            1,
                            trackingHelper.getTagRate(),
                            0,
                            "",
                            "",
                            ""
                    );
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Only a GetSaleDetail result is handled. The product is shown before the fragment is added,
     * so the buttons exist when focus is linked, and the page is made visible only afterwards.
     */
    @Override
    public void onDataLoaded(Request response) {
        if (response instanceof GetSaleDetail) {
            this.detailResponse = (SaleDetailResult) response.getResult();

            showProduct(this.detailResponse.getGallery());
            addRecommendFragment(this.detailResponse);
            loadAdBanner();

            pageLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getPageName() {
        return "ShopDetailActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        loadContent();
    }

    /**
     * Re-reads the favorite state each time the window gains or loses focus, so a change made on
     * another screen shows up on return.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 每次焦点发生变化都要考虑是否要更新WishButton的文字
        if (favoriteButton != null) {
            favorited = RecordStore.hasRecord(this.getBaseContext(),
                    "favorite", contentInfo.contentId);
            favoriteButton.setText(favorited ? favoritedText : favoriteText);
        }
    }
    // error handler
    @Override
    public void onProtocolFailed(Request response) {
    }

    @Override
    public void onHttpFailed(Request request) {
    }


    /**
     * Stops the player only when a video was set up, and marks the background image no longer
     * displayed so its bitmap can be recycled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.detailResponse != null&&hasMediaUrl(detailResponse.getGallery())) {
            stopPlayback();
        }
        if (backgroundDrawable != null) {
            backgroundDrawable.setIsDisplayed(false);
            backgroundDrawable = null;
        }
    }

    /**
     * Forwards the pause to the player only when inline video exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.detailResponse != null&&hasMediaUrl(detailResponse.getGallery())) {
            playView.onActivityPaused(this);
        }
    }

    /**
     * A fresh PlayItem is built on each resume and handed to the player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.detailResponse != null && hasMediaUrl(detailResponse.getGallery())) {
            PlayItem playItem = createPlaySession(this.detailResponse.getGallery());
            playView.onActivityResumed(this, playItem);
        }
    }
    /**
     * Returns the URL of the first entry of the first rate info, or "" when the gallery is null or
     * either list is empty.
     */
    public static String getFirstItemImage(SaleDetailResult.GalleryInfo gallery){
        List<SaleDetailResult.GalleryInfo.MediaInfo.RateInfo>items;
        SaleDetailResult.GalleryInfo.MediaInfo.RateInfo first;
        if (gallery!=null){
            items=gallery.getMediaInfo().getRateInfos();
            if (items.isEmpty()){
                return "";
            }
            first=items.get(0);
            if (first.getUrlInfos().isEmpty()){
                return "";
            }
            return first.getUrlInfos().get(0).getUrl();
        }
        return "";
    }
    /**
     * True only when the first rate info's first URL entry has a non-empty URL. It is false for a
     * null gallery or an empty list at either level.
     */
    public static boolean hasMediaUrl(SaleDetailResult.GalleryInfo gallery){
        List<SaleDetailResult.GalleryInfo.MediaInfo.RateInfo>items;
        SaleDetailResult.GalleryInfo.MediaInfo.RateInfo first;
        if (gallery!=null){
            items=gallery.getMediaInfo().getRateInfos();
            if (items.isEmpty()){
                return false;
            }
            first=items.get(0);
            if (first.getUrlInfos().isEmpty()){
                return false;
            }
            return !TextUtils.isEmpty(first.getUrlInfos().get(0).getUrl());
        }
        return false;
    }
}
