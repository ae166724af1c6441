/*
 * Shows one shop item's detail page on a TV screen and lets the user pay by QR code or phone, or
 * toggle a favourite. onCreate builds the view references and fires a sale-detail request through
 * mPresenterCallback. onDataLoaded fills the left column and the preview from the result, then
 * swaps the progress layout for the content. Pay panels are looked up lazily and slide down from
 * above the screen; BACK slides an open panel away before the activity handles the key. A timed
 * statistics event runs between onResume and onPause and records the item shown.
 */
package com.zalveno.qdguanghan.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.DetailButtonView;
import com.zalveno.qdguanghan.ui.NumberKeyboard;
import com.zalveno.qdguanghan.ui.PreView;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.widget.FocusRelativeLayout;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;
import com.zalveno.utils.OfflineHelper;
import com.zalveno.utils.TongJi;

import com.android.volley.VolleyError;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import base.app.net.request.city.data.CityData;
import base.app.net.request.city.query.CityRequest;
import lib.core.protocol.util.NetworkUtils;
import app.core.data.net.api.model.content.ContentItem;
import app.data.request.shop.model.SaleDetailResult;
import app.api.request.GetSaleDetail;
import app.config.AppConfig;
import app.data.RecordItem;
import app.data.RecordStore;

import java.util.List;

public class ShopDetailActivityV2 extends BaseActivity implements
        AppInstallCallback {

	private TongJi.LongEvent mOpenEventTimer;

	/**
	 * Shared callback for both the sale-detail request and any follow-up city request, so it must
	 * exist before updateProviderTo can issue one.
	 */
	private ApiRequest mPresenterCallback;

	private FocusRelativeLayout mLeftLayout;

	private FrameLayout mQrPanelBottom;

	private FrameLayout mQrPanel;

    private PreView mPreviewView;

    private TextView mTitleView;

    private TextView mPriceTypeView;

    private TextView mPriceNoView;

    private LinearLayout mReferenceLayout;

    private TextView mReferencePrice;

    private RecyclingNetworkImageView mChangePriceIcon;

    private RecyclingNetworkImageView mProviderIcon;

    private TextView mProviderName;

    private TextView mProviderNo;

    private TextView mProviderTo;

    private TextView mProviderFare;

    private TextView mOtherLayout;

    private DetailButtonView mPayQrcodeButton;

    private DetailButtonView mPayPhoneButton;

    private DetailButtonView mFavoriteButton;

    /**
     * Mirrors whether the record store holds a "favorite" record for this item; set on load and
     * flipped by each favourite click.
     */
    private boolean mFavorited = false;

	private RelativeLayout mContentLayout;

	private LinearLayout mProgressLayout;

    /**
     * Stays null until the first pay panel is shown, which is how initPayViews knows the lookups
     * are still pending.
     */
    private FrameLayout mPayWrapper;
    private FrameLayout mPayPhone;
    private NumberKeyboard mNumberKeyboard;

    private ImageView mQrCodeImage;
    private TextView mQrCodeHint;
    private ProgressBar mQrCodeProgress;

    /**
     * Kept after loading so onPause can tag the statistics event with the item's name and id.
     */
    SaleDetailResult mCurrentDetail;

	@Override
	public void onHttpFailed(Request request) {
		// HTTP failures get the same handling as protocol failures.
		onProtocolFailed(request);
	}

	@Override
	public void onProtocolFailed(Request request) {
	}

	@Override
	protected String getPageName() {
		return "ShopDetailActivityV2";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // With no content id there is nothing to request, so the activity finishes before
        // inflating a layout; finishing from onCreate skips onResume and onPause, so the unset
        // timer is never touched.
        String contentId = getIntent().getStringExtra("contentid");
        Log.d("DBG", "ShopDetailActivityV2 onCreate() contentId: " + contentId );
        if (TextUtils.isEmpty(contentId)) {
            finish();
            return;
        }

		setContentView(R.layout.activity_shop_detail_v2);

        loadContent(contentId);

        // The request above is still sent when offline; the dialog only informs the user.
        if (!NetworkUtils.isOnline(this)) {
            OfflineHelper.showOfflineHintDialog(this);
        }

        mOpenEventTimer = new TongJi.LongEvent(this, "openShopDetail");
	}

    private void loadContent(String contentId) {
        // View lookups must come before requestDetail, because the response callback writes into
        // these views.
        initMainViews();
        initLeftViews();
        initPreview();

        requestDetail(contentId);
    }

    private void initLeftViews() {
        mLeftLayout = (FocusRelativeLayout)findViewById(R.id.left_layout);
        // Enlarges the left column by 2% in each direction when it holds focus.
        mLeftLayout.setFocusScale(1.02f, 1.02f);
        mTitleView = (TextView)findViewById(R.id.title);
        mPriceTypeView = (TextView)findViewById(R.id.price_type);
        mPriceNoView = (TextView)findViewById(R.id.price_no);
        mReferenceLayout = (LinearLayout)findViewById(R.id.reference_layout);
        mReferencePrice = (TextView)findViewById(R.id.reference_price);
        mChangePriceIcon = (RecyclingNetworkImageView)findViewById(R.id.change_price);

        mProviderIcon = (RecyclingNetworkImageView)findViewById(R.id.provider_icon);
        mProviderName = (TextView)findViewById(R.id.provider_name);
        mProviderNo = (TextView)findViewById(R.id.provider_no);
        mProviderTo = (TextView)findViewById(R.id.provider_to);
        mProviderFare = (TextView)findViewById(R.id.provider_fare);
        mOtherLayout = (TextView)findViewById(R.id.other_layout);
        mPayQrcodeButton = (DetailButtonView)findViewById(R.id.button_pay_qrcode);
        mPayQrcodeButton.setIconView(R.drawable.newui_qrbuy);
        mPayQrcodeButton.setNameView("扫码购买");
        mPayPhoneButton = (DetailButtonView)findViewById(R.id.button_pay_phone);
        mPayPhoneButton.setIconView(R.drawable.newui_phone);
        mPayPhoneButton.setNameView("电话购买");

        mFavoriteButton = (DetailButtonView)findViewById(R.id.button_favorite);
        mFavoriteButton.setIconView(R.drawable.newui_collection_icon);
        mFavoriteButton.setNameView("收藏");

        // Strike-through is added to the paint's existing flags.
        mReferencePrice.getPaint().setFlags(mReferencePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void initPreview() {
        mPreviewView = (PreView)findViewById(R.id.preview_layout);
    }

    private void initMainViews() {
        mContentLayout = (RelativeLayout) findViewById(R.id.shop_detail_content);
        mProgressLayout = (LinearLayout) findViewById(R.id.shop_detail_progress);
    }
	
	private void requestDetail(String contentId) {
		mPresenterCallback = new ApiRequest(this);
		// The result arrives asynchronously in onDataLoaded, which matches it by its GetSaleDetail
		// type.
		GetSaleDetail apiRequest = new GetSaleDetail(this,AppConfig.getInstance());
        apiRequest.setContentId(contentId);
		apiRequest.execute(mPresenterCallback);
	}

    private void initPayViews() {
        // Finds the pay views only once; later calls reuse the stored references.
        if (mPayWrapper == null) {
            mPayWrapper = (FrameLayout) findViewById(R.id.shop_detail_pay_wrapper);
            mPayPhone = (FrameLayout) findViewById(R.id.shop_detail_pay_phone);
            mNumberKeyboard = (NumberKeyboard) findViewById(R.id.shop_detail_number_keyboard);
            mQrCodeImage = (ImageView) findViewById(R.id.shop_detail_qrCode_img);
            mQrCodeHint = (TextView) findViewById(R.id.shop_detail_qrCode_hint_tv);
            mQrCodeProgress = (ProgressBar) findViewById(R.id.shop_detail_qrCode_progress);
        }
    }

    private void showPhonePay() {
        initPayViews();

        mPayWrapper.setVisibility(View.VISIBLE);
        mNumberKeyboard.setVisibility(View.VISIBLE);

        // Starting at minus (top + height) puts the panel's bottom edge at the screen's top, so it
        // slides from fully hidden to its layout position; for a panel at top 40 with height 500
        // it starts at -540.
        final TranslateAnimation animation = new TranslateAnimation(0, 0, -mPayWrapper.getTop()-mPayWrapper.getHeight(), 0);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The phone panel and keyboard focus appear only after the slide ends, so key
                // presses land on the finished layout.
                mPayPhone.setVisibility(View.VISIBLE);
                mNumberKeyboard.requestFocus();
            }
        });

        // The slide starts 100 ms later through the wrapper's message queue, after the visibility
        // change above has been posted.
        mPayWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPayWrapper.startAnimation(animation);
            }
        }, 100);

    }

    private void showQrPay(final SaleDetailResult.GalleryInfo.PayType payType) {
        initPayViews();

        mPayWrapper.setVisibility(View.VISIBLE);
        mQrCodeImage.setVisibility(View.VISIBLE);
        mQrCodeProgress.setVisibility(View.VISIBLE);

        // The QR image loads asynchronously; the spinner is hidden only when a drawable arrives,
        // so on an error or an empty response it keeps spinning.
        ImageLoaderUtil.loadImage(this, payType.getQrCodeUrl(),
                new com.zalveno.tvui.volley.ImageRequestHelper.ImageListener() {
                    @Override
                    public void onResponse(
                            com.zalveno.tvui.volley.ImageRequestHelper.ImageResponse response,
                            boolean isImmediate) {
                        if (response != null && response.getDrawable() != null) {
                            mQrCodeImage.setImageDrawable(response.getDrawable());
                            mQrCodeProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        final TranslateAnimation animation = new TranslateAnimation(0, 0, -mPayWrapper.getTop()-mPayWrapper.getHeight(), 0);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the slide ends, the QR hint appears and the QR image takes focus, so BACK
                // reaches onKeyDown and dismisses the panel.
                mPayPhone.setVisibility(View.VISIBLE);
                mQrCodeHint.setVisibility(View.VISIBLE);
                mQrCodeImage.requestFocus();
            }
        });

        mPayWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPayWrapper.startAnimation(animation);
            }
        }, 100);

    }

    private void updateProviderTo() {
        // Tries the stored city name, then the cached city data; only when both are empty is a
        // city request sent, and onDataLoaded calls this method again once it returns a result.
        String cityName = Wellenia.getInstance().getStoredCityName();
        if (TextUtils.isEmpty(cityName)) {
            cityName = CityData.getCityName();
            if (TextUtils.isEmpty(cityName)) {
                CityRequest apiRequest = new CityRequest(this);
                apiRequest.execute(mPresenterCallback);
                return;
            }
        }
        mProviderTo.setText(cityName);
    }
	
	private void updateLeftLayout2(SaleDetailResult presenter) {
        if (presenter == null) {
            return;
        }
        final SaleDetailResult.GalleryInfo gallery = presenter.getGallery();
        if (gallery == null) {
            return;
        }
        mTitleView.setText(gallery.getName());
        float price = gallery.getSalePrice();
        // A sale price of zero or less falls back to the regular price; e.g. sale price 0 and
        // price 99.5 shows "99.50".
        if (price <= 0) {
            price = gallery.getPrice();
        }
        mPriceTypeView.setText("￥");
        mPriceNoView.setText(String.format("%.2f", price));
        float originalPrice = gallery.getOriginalPrice();
        // The struck-through reference price is shown only when an original price exists and
        // differs from the displayed price; e.g. original 120 and price 99.5 shows "120.00元".
        // Nothing here hides it again.
        if (originalPrice > 0 && 0 != originalPrice - price) {
            mReferenceLayout.setVisibility(View.VISIBLE);
            mReferencePrice.setText(String.format("%.2f元", originalPrice));
        }

        ContentItem.ContentTag priceTag = gallery.getPriceTag();
        if (priceTag != null && priceTag.isShow()) {
            mChangePriceIcon.setVisibility(View.VISIBLE);
            mChangePriceIcon.setImageUrl(priceTag.getImageUrl());
        }
        ContentItem.PlayInfo playInfo = gallery.getProviderInfo();
        if (playInfo != null) {
            mProviderIcon.setImageUrl(playInfo.getIconUrl());
            mProviderName.setText(playInfo.getName());
        }
        mProviderNo.setText(gallery.getProviderNo());
        updateProviderTo();
        if (gallery.getPostPrice() > 0) {
            mProviderFare.setVisibility(View.VISIBLE);
            mProviderFare.setText("运费：" + String.format("%.2f元", gallery.getPostPrice()));
        }
        if (!TextUtils.isEmpty(gallery.getOtherInfo())) {
            mOtherLayout.setVisibility(View.VISIBLE);
            mOtherLayout.setText(gallery.getOtherInfo());
        }

        // 购物倒计时
        long beginTime = 0;
        long endTime = 0;
        // Both times stay 0 unless the item is time-limited; the buttons receive them through
        // setTimes.
        if (gallery.isTimeLimited()) {
            beginTime = gallery.getBeginTime();
            endTime = gallery.getEndTime();
        }

        // 购买方式
        List<SaleDetailResult.GalleryInfo.PayType> payTypes = gallery.getPayTypes();
        Log.d("DBG", "ShopDetailActivityV2 updateLeftLayout() payTypes: " + payTypes );
        for (final SaleDetailResult.GalleryInfo.PayType payType : payTypes) {
            // A pay type with a QR flag enables only the QR button, because continue skips the
            // phone check; if several types match the same button, the last one's listener
            // replaces the earlier ones.
            if (payType.getQrCodeFlag() > 0) {
                mPayQrcodeButton.setVisibility(View.VISIBLE);
                mPayQrcodeButton.setTimes(beginTime, endTime);
                mPayQrcodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQrPay(payType);
                        TongJi.onEvent(getBaseContext(), "displayQRCode", gallery.getName(),
                                gallery.getId());
                    }
                });
                continue;
            }
            // Only pay mode 0 enables the phone button.
            if (payType.getPayMode() == 0) {
                mPayPhoneButton.setVisibility(View.VISIBLE);
                mPayPhoneButton.setTimes(beginTime, endTime);
                mPayPhoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPhonePay();
                        TongJi.onEvent(getBaseContext(), "displayQRCode", gallery.getName(),
                                gallery.getId());
                    }
                });
            }
        }

        // 收藏
        mFavorited = RecordStore.hasRecord(getBaseContext(), "favorite",
                gallery.getId());
        // Icon and label start from the stored favourite state, so reopening the page shows what
        // the user chose before.
        mFavoriteButton.setIconView(mFavorited ? R.drawable.newui_already_collect
                : R.drawable.newui_collection_icon);
        mFavoriteButton.setNameView(mFavorited ? R.string.hf_button_has_favorite
                : R.string.hf_button_favorite);
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click builds a fresh record from the gallery and flips the button, the
                // store and mFavorited together, keeping the three in step.
                RecordItem item = RecordItem.fromShop("favorite", gallery);
                if (mFavorited) {
                    mFavoriteButton.setNameView(R.string.hf_button_favorite);
                    mFavoriteButton.setIconView(R.drawable.newui_collection_icon);
                    RecordStore.removeRecord(getBaseContext(), item);
                    mFavorited = false;
                } else {
                    mFavoriteButton.setNameView(R.string.hf_button_has_favorite);
                    mFavoriteButton.setIconView(R.drawable.newui_already_collect);
                    RecordStore.addRecord(getBaseContext(), item);
                    mFavorited = true;
                }
            }
        });
    }
	
	private void updatePreview(SaleDetailResult presenter) {
		if (null == presenter) {
			return;
		}
		final SaleDetailResult.GalleryInfo gallery = presenter.getGallery();
		if (null == gallery) {
			return;
		}
        // The page-open event is logged only when a gallery is present, since both null checks
        // return first.
        TongJi.onEvent(getBaseContext(), "openDetailPage", gallery.getName(),
                gallery.getId());
		mPreviewView.setData(gallery);
	}

    /**
     * Returns true when a panel was found visible and its slide-out started, which lets onKeyDown
     * consume BACK; the QR panel is checked before the pay wrapper.
     */
    private boolean dismissPayPanel() {
        if (mQrPanel != null && mQrPanel.getVisibility() == View.VISIBLE) {
            // The end offset mirrors the show slide: minus (top + height) moves the panel fully
            // above the screen.
            TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0, -mQrPanel.getTop()-mQrPanel.getHeight());
            hideAnimation.setDuration(300);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mQrPanel.setVisibility(View.INVISIBLE);
                    mQrPanelBottom.setVisibility(View.INVISIBLE);
                    mLeftLayout.requestFocus();
                }
            });
            mQrPanelBottom.startAnimation(hideAnimation);
            return true;
        } else if (mPayWrapper != null && mPayWrapper.getVisibility() == View.VISIBLE) {
            TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0, -mPayWrapper.getTop()-mPayWrapper.getHeight());
            hideAnimation.setDuration(300);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the slide the wrapper and all its children are hidden, the keyboard
                    // input is reset and focus returns to the left column, so the next show starts
                    // from a clean state.
                    mPayWrapper.setVisibility(View.INVISIBLE);
                    mPayPhone.setVisibility(View.INVISIBLE);
                    mNumberKeyboard.setVisibility(View.INVISIBLE);
                    mNumberKeyboard.resetKeyboard();

                    mQrCodeImage.setVisibility(View.INVISIBLE);
                    mQrCodeProgress.setVisibility(View.INVISIBLE);
                    mQrCodeHint.setVisibility(View.GONE);
                    mLeftLayout.requestFocus();
                }
            });
            mPayWrapper.startAnimation(hideAnimation);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK closes an open pay panel instead of leaving; with no panel open it falls
                // through to the default handling.
                if (dismissPayPanel()) {
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(null != mCurrentDetail) {
            SaleDetailResult.GalleryInfo gallery = mCurrentDetail.getGallery();
            if(gallery != null) {
                // The item id is attached before end() so the recorded duration is tied to the
                // item shown.
                mOpenEventTimer.addProp("c_id", gallery.getName()+"_"+gallery.getId());
            }
        }
        mOpenEventTimer.end();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer restarts on every resume, so each foreground period is measured separately.
        mOpenEventTimer.start();
    }

    @Override
	public void onDataLoaded(Request request) {
		if(request instanceof  GetSaleDetail){
            // The progress layout is swapped for the content only for this request type, after the
            // views are filled.
            mCurrentDetail =(SaleDetailResult) request.getResult();
            updateLeftLayout2(mCurrentDetail);
            updatePreview(mCurrentDetail);

            mProgressLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
		}else if(request instanceof CityRequest){
			// A city result triggers another read of the stored and cached names in
			// updateProviderTo.
			if((CityData) request.getResult() != null){
				updateProviderTo();
			}
				
		}
	}
}
