/*
 * Shows the detail page for one app in a TV app store and drives its download, install and open
 * button. Startup requests the app's detail by content id, then its download URL, then fills the
 * views and asks a bound download service to sync that URL. Service callbacks are forwarded as
 * messages to a handler, which updates the button, the progress bar and the page visibility. The
 * button's tag holds the current state, and the click handler reads it to choose between starting
 * a download, installing the finished file and opening the installed app. Package install and
 * removal events keep that state in step.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.appbase.app.OnAppChangedListener;
import com.zalveno.appbase.app.AppManager;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.ScreenShotPage;
import com.zalveno.qdguanghan.ui.ScreenshotsPopupWindow;
import com.zalveno.tvui.volley.ImageDrawable;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.widget.FocusFrameLayout;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.utils.TongJi;

import com.android.volley.VolleyError;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import base.app.api.protocol.common.model.AdProvider;
import app.store.core.net.api.response.AppDetailResult;
import app.store.core.net.api.response.AppDownloadUrlResult;
import app.api.request.GetAppDetail;
import app.api.request.GetAppDownloadUrl;
import app.config.AppConfig;
import app.data.MemoryStore;
import common.app.util.AnimationFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.wellenia.service.AppDownloadService;
import net.wellenia.ui.app.PagedViewCellLayout;

/**
 * Registered with AppManager in onCreate and removed in onDestroy, so install and removal events
 * reach this page only while it exists.
 */
public class AppDetailActivity extends BaseActivity implements OnAppChangedListener {

    private static final String TAG = "AppDetailActivity";
    /**
     * Intent extra keys written by startWithFlags; CONTENTID is read back in loadFromIntent.
     */
    private static final String CONTENTID = "contentid";
    private static final String RECOMMEND = "startByRecommend";

    // 下载按钮状态
    private static final int STATUS_NEW = -1;
    private static final int STATUS_DOWNLOADING = 1;
    private static final int STATUS_COMPLETE = 2;
    /**
     * ERROR_FILE_ERROR is never stored: updateButtonState writes STATUS_NEW as the tag for it, so
     * the next click downloads again. The button tag therefore only ever holds NEW, DOWNLOADING,
     * COMPLETE or INSTALLED.
     */
    private static final int ERROR_FILE_ERROR = -2;
    private static final int STATUS_INSTALLED = 4;
    /**
     * INSTALLING changes the text and clickability but leaves the previous tag in place.
     */
    private static final int STATUS_INSTALLING = 5;

    // handler消息
    private static final int MSG_INSTALL_APP = 1;
    /**
     * Values of Message.what handled by AppDetailHandler.
     */
    private static final int MSG_DOWNLOAD_STATUS = 2;
    private static final int MSG_SHOW_DETAIL = 3;
    private static final int MSG_PROGRESS = 4;

    /**
     * Set from the intent, then replaced by the id the server returns in the detail; it is then
     * passed to the download URL request and to the download task.
     */
    private String contentId;
    private TextView titleTv;
    private TextView describeTv;
    private TextView scoreTv;
    private TextView updateTimeTv;
    private TextView sizeTv;
    private TextView developerTv;
    private TextView versionTv;
    private TextView propertyTv;
    private Button downloadBtn;
    private ProgressBar downloadProgressBar;
    private TextView percentTv;
    private LinearLayout downloadProgressLayout;
    private ImageView iconImage;
    private LinearLayout recommendLayout;
    private PagedViewCellLayout recommendView;
    private FocusFrameLayout adWebLayout;
    private ImageView adImage;
    private RelativeLayout rootLayout;
    private LinearLayout progressLayout;
    private LayoutInflater inflater;
    /**
     * Created once in loadFromIntent and reused by both the detail and the download URL requests,
     * so every result comes back to protocolListener.
     */
    private ApiRequest contentLoader;
    /**
     * Created in onCreate before initViews binds the service, because the download listener posts
     * to it.
     */
    private AppDetailHandler handler = null;
    /**
     * Stays null until the download URL response arrives; onServiceConnected checks it to decide
     * whether it should start the sync itself.
     */
    private String downloadUrl = null;
    /**
     * Set in showDetail2; install and removal events are compared against it, and before it is set
     * they are ignored.
     */
    private String packageName = null;
    private String downloadMd5 = null;
    /**
     * One entry per screenshot in display order, including empty ones, so a list index equals the
     * tag stored on that screenshot's view.
     */
    private final List<String> imageUrls = new ArrayList<>();
    private AppDownloadService.DownloadBinder downloadService;
    /**
     * Holds the last resultDesc from the service; installApp reads it when a COMPLETE button is
     * clicked.
     */
    private String apkPath = null;

    // service
    private final AppDownloadService.DownloadStatusListener downloadListener = new AppDownloadService.DownloadStatusListener() {
        @Override
        public void onDownloadResult(int result, String resultDesc) {
            // Records resultDesc as the APK path for every result, then posts the status and a
            // request to reveal the page, so all view changes run in the handler.
            apkPath = resultDesc;
            handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_STATUS, result));
            handler.sendEmptyMessage(MSG_SHOW_DETAIL);
        }

        @Override
        public void onDownloadProgress(int progress) {
            // updateButtonState also calls this directly, posting 0 when a download starts and 100
            // when it ends.
            handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, progress));
        }
    };

    private FocusLinearLayout detailLayout;

    // 返回load的结果
    private final AppInstallCallback protocolListener = new AppInstallCallback() {
        @Override
        public void onProtocolFailed(Request protocol) {
            // Both failure callbacks log which of the two requests failed and then close the page
            // with a toast.
            String errMsg = "onProtocolFailed() ";
            if (protocol instanceof GetAppDetail) {
                errMsg += "获取应用详情数据 服务器响应失败";
                Log.w(TAG, errMsg);
            } else if (protocol instanceof GetAppDownloadUrl) {
                errMsg += "获取下载url数据 服务器响应失败";
                Log.w(TAG, errMsg);
            }

            showErrorAndFinish();
        }

        @Override
        public void onDataLoaded(Request protocol) {
            // Dispatches by request type: the detail response starts the download URL request, and
            // the download URL response renders the page.
            if (protocol instanceof GetAppDetail) {
                onDetailReceived(((GetAppDetail) protocol).getResult());
            } else if (protocol instanceof GetAppDownloadUrl) {
                AppDownloadUrlResult localDownload = ((GetAppDownloadUrl) protocol).getResult();
                if (null == localDownload) {
                    Log.w(TAG, "GetAppDownloadUrlData is null");
                    showErrorAndFinish();
                    return;
                }
                // Stored before showDetail2 runs, because its background sync and
                // onServiceConnected both read these fields.
                downloadUrl = localDownload.getDownloadUrl();
                downloadMd5 = localDownload.getMd5();
                showDetail2();
            }
        }

        @Override
        public void onHttpFailed(Request protocol) {
            String errMsg = "onHttpFailed() ";
            if (protocol instanceof GetAppDetail) {
                errMsg += "获取应用详情数据 服务器响应失败";
                Log.w(TAG, errMsg);
            } else if (protocol instanceof GetAppDownloadUrl) {
                errMsg += "获取下载url数据 服务器响应失败";
                Log.w(TAG, errMsg);
            }
            showErrorAndFinish();
        }
    };
    // 应用详情的数据
    private AppDetailResult detailData;
    private AppDetailResult.Content detailContent;
    private ScreenShotPage screenShotPage;
    private ImageView tagsImage;
    private TextView tagsText;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder and attaches the listener before any sync starts, so the first
            // result is already delivered.
            downloadService = (AppDownloadService.DownloadBinder) service;
            downloadService.setStatusListener(downloadListener);
            // Covers the order where the download URL arrived before binding finished:
            // showDetail2's startDownload returned early without a binder, so the sync starts
            // here. In the other order downloadUrl is still null here and showDetail2 starts it
            // instead.
            if (null != downloadUrl && null != packageName
                    && !AnimationFactory.isAppInstalled(AppDetailActivity.this, packageName)) {
                new Thread(() -> {
                    startDownload();
                }).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so startDownload and onDownloadClick see an unbound service and return.
            downloadService = null;
        }
    };

    /**
     * Maps a status to button text, clickability and tag; the tag is what onDownloadClick reads
     * later. It touches views, so callers reach it from the UI thread: clicks, the handler,
     * install events and showDetail2.
     */
    private void updateButtonState(int buttonState) {
        if (STATUS_NEW == buttonState) {
            downloadBtn.setText(R.string.free_for_download);
            downloadBtn.setClickable(true);
            downloadBtn.setTag(STATUS_NEW);

        } else if (STATUS_DOWNLOADING == buttonState) {
            downloadBtn.setText(R.string.downloading);
            downloadBtn.setClickable(false);
            downloadBtn.setTag(STATUS_DOWNLOADING);
            // Posts a zero progress message so the bar restarts at 0% when a download begins.
            downloadListener.onDownloadProgress(0);
            downloadProgressLayout.setVisibility(View.VISIBLE);
        } else if (STATUS_COMPLETE == buttonState) {
            downloadBtn.setText(R.string.install_app);
            downloadBtn.setClickable(true);
            downloadBtn.setTag(STATUS_COMPLETE);
        } else if (STATUS_INSTALLED == buttonState) {
            downloadBtn.setText(R.string.open_app);
            downloadBtn.setClickable(true);
            downloadBtn.setTag(STATUS_INSTALLED);
        } else if (ERROR_FILE_ERROR == buttonState) {
            downloadBtn.setText(R.string.free_for_download);
            downloadBtn.setClickable(true);
            downloadBtn.setTag(STATUS_NEW);
            Toast.makeText(getBaseContext(), "文件损坏，请重新下载！", Toast.LENGTH_LONG).show();
        } else if (STATUS_INSTALLING == buttonState) {
            downloadBtn.setText(R.string.installing);
            downloadBtn.setClickable(false);
        }
        //下载完成或文件损坏后，停止进度跟踪并隐藏进度条
        if (STATUS_COMPLETE == buttonState || ERROR_FILE_ERROR == buttonState) {
            // Fills the bar, stops tracking and hides it. downloadService is used here without a
            // null check; these two states only come from service results delivered through the
            // handler.
            downloadListener.onDownloadProgress(100);
            downloadService.cancelProgressTracking();
            downloadProgressLayout.setVisibility(View.GONE);
        }
    }

    // 显示错误
    private void showErrorAndFinish() {
        // Shared by every network or data failure: a toast asking to check the network, then the
        // page closes.
        Toast.makeText(getBaseContext(), "网络请求失败，请检测网络！", Toast.LENGTH_LONG).show();
        this.finish();
    }

    // 获取网络数据
    private void requestDetail(String contentId) {
        // The result arrives in protocolListener; contentLoader must already exist, which
        // loadFromIntent ensures before the first call.
        GetAppDetail getAppDetail = new GetAppDetail(getBaseContext(), AppConfig.getInstance());
        getAppDetail.setContentId(contentId);
        getAppDetail.execute(contentLoader);
    }

    private void showDetailPage() {
        // Always hides the loading layout, but requests and refreshes focus only the first time
        // the root becomes visible, so a reload from a recommendation does not move focus again.
        progressLayout.setVisibility(View.GONE);
        if (View.GONE == rootLayout.getVisibility()) {
            rootLayout.setVisibility(View.VISIBLE);
            detailLayout.requestFocus();
            detailLayout.refreshFocus();
        }
    }


    private void loadDetail(final String contentId, boolean showProgress) {
        // Used when a recommendation is clicked: shows the loading layout, then requests the new
        // detail; the same response chain then redraws the page.
        showProgress(showProgress);
        requestDetail(contentId);
    }

    private void onDetailReceived(AppDetailResult data) {
        detailData = data;
        if (null == detailData) {
            Log.w(TAG, "服务器返回数据为空");
            showErrorAndFinish();
            return;
        }
        // A missing content block is treated like a failed request and closes the page.
        detailContent = detailData.getContent();
        if (null == detailContent) {
            Log.w(TAG, "服务器返GetAppDetailData.Content数据为空");
            showErrorAndFinish();
            return;
        }
        contentId = detailContent.getContentId();
        // An empty id ends the chain here after logging, before the download URL request is sent.
        if (TextUtils.isEmpty(contentId)) {
            Log.w(TAG, "服务器返回数据contentid为空");
            return;
        }

        GetAppDownloadUrl getAppDownloadUrl = new GetAppDownloadUrl(getBaseContext(),
                AppConfig.getInstance());
        getAppDownloadUrl.setContentId(contentId);
        getAppDownloadUrl.execute(contentLoader);
    }

    private void initRecommend() {
        // Views are looked up only when recommendations are enabled; showDetail2 calls
        // showRecommend under the same check.
        if (AppConfig.getInstance().isRecommendEnabled()) {
            recommendLayout = (LinearLayout) findViewById(R.id.recommend_layout);
            recommendView = (PagedViewCellLayout) findViewById(R.id.recommend);
            // Seven columns by one row, matching the cap of seven items in showRecommend.
            recommendView.setCellCount(7, 1);
            recommendView.setCellGap(5, 0);
            recommendView.setPadding(0, 0, 0, 0);
            recommendView.setMinimumWidth(790);
        }
    }

    private void installApp(String path) {
        // Installs the APK at the given path through AppManager; the result comes back later as an
        // onAppInstalled event.
        AppManager.installApk(this, path);
    }

    private void onDownloadClick(View view) {
        if (null == downloadBtn) {
            return;
        }
        // The tag is null until a first status is set by showDetail2 or a service result, and
        // clicks before then do nothing.
        Object tag = downloadBtn.getTag();
        if (null == tag) {
            return;
        }
        int downLoadTag = (int) tag;
        if (STATUS_NEW == downLoadTag) { // 开始下载
            // Without a bound service the click is ignored, with no message shown.
            if (null == downloadService) {
                return;
            }
            if (!TextUtils.isEmpty(downloadUrl)) {
                Toast.makeText(this, "开始下载...", Toast.LENGTH_LONG).show();
                updateButtonState(STATUS_DOWNLOADING);
                // appTitle was set in bindDetail, which runs before the button can get a tag.
                downloadService.startDownloadTask(downloadUrl, downloadMd5, appTitle, contentId);
                downloadProgressLayout.setVisibility(View.VISIBLE);
            } else {
                Log.w(TAG, "download url is null...");
                Toast.makeText(this, "数据错误，无法下载！", Toast.LENGTH_LONG).show();
            }
        } else if (STATUS_COMPLETE == downLoadTag) { // 安装
            // Switches to INSTALLING, which disables the button but keeps the COMPLETE tag;
            // onAppInstalled later moves it to INSTALLED.
            updateButtonState(STATUS_INSTALLING);
            installApp(apkPath);
        } else if (STATUS_INSTALLED == downLoadTag) { // 打开应用
            AnimationFactory.openApp(this, packageName);
        }
    }

    private void openLink(AdProvider.AdItem ad, View view) {
        // Passes the ad's link, content id and content name to LinkActivity; an ad with an empty
        // link does nothing when clicked.
        if (!TextUtils.isEmpty(ad.getLinkUrl())) {
            Intent intent = new Intent(this, LinkActivity.class);
            intent.putExtra("linkUrl", ad.getLinkUrl());
            intent.putExtra("contentID", ad.getContentId());
            intent.putExtra("contentName", ad.getContentName());
            startActivity(intent);
        }
    }

    private void startDownload() {
        // Copies the field to a local so a disconnect between the check and the call cannot null
        // it under this worker thread.
        AppDownloadService.DownloadBinder service = downloadService;
        if (null == service) {
            return;
        }
        // Hands the URL and MD5 to the service; the outcome returns through downloadListener as a
        // status code.
        service.syncDownloads(downloadUrl, downloadMd5);
    }

    private void onRecommendClick(View view) {
        // The tag is the Content set in showRecommend; the page reloads in place for that item.
        AppDetailResult.Content content = (AppDetailResult.Content) view.getTag();
        if (null != content) {
            loadDetail(content.getContentId(), true);
        }
    }

    private void onScreenShotClick(View view) {
        // The tag is the screenshot's index as a string, set in showScreenShots; it indexes
        // imageUrls so the popup opens at the clicked image.
        int selescted = Integer.parseInt((String) view.getTag());
        ScreenshotsPopupWindow mPopup = new ScreenshotsPopupWindow(getBaseContext(), null,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopup.showScreenshots(selescted, imageUrls);
        mPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public static void start(Context ac, String cid, int flags) {
        startWithFlags(ac, cid, flags, false);
    }

    /**
     * A flags value of -1 adds no flags; any other value is added to the intent. An empty cid
     * throws IllegalArgumentException before anything starts.
     */
    public static void startWithFlags(Context ac, String cid, int flags, boolean byRecommend) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("the contentID should not be null");
        }
        Intent intent = new Intent();
        intent.putExtra(RECOMMEND, byRecommend);
        intent.setClass(ac, AppDetailActivity.class);
        if (-1 != flags) {
            intent.addFlags(flags);
        }
        intent.putExtra(CONTENTID, cid);
        ac.startActivity(intent);
    }

    private void loadFromIntent() {
        // A missing content id closes the page at once; otherwise the shared request object is
        // built and the detail requested.
        Intent intent = getIntent();
        contentId = intent.getStringExtra(CONTENTID);
        if (TextUtils.isEmpty(contentId)) {
            Log.w(TAG, "没有数据");
            showErrorAndFinish();
        } else {
            contentLoader = new ApiRequest(protocolListener);
            requestDetail(contentId);
        }
    }

    // 将前labelLength个字符(标签)着色
    private SpannableStringBuilder highlightLabel(String text, int labelLength) {
        // Example: "评分： 4.5" with labelLength 3 colors "评分：" and leaves the space and the value in
        // the default color.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(Color.argb(255, 61, 102, 204)), 0, labelLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @SuppressLint("SetTextI18n")
    private void bindDetail() {
        // Kept in a field because onDownloadClick passes it to the download task.
        appTitle = detailContent.getTitle();
        // Style 1 shows labels in color through highlightLabel; any other style shows the same
        // text plain, with the description unlabelled.
        if (AppConfig.getInstance().getUiStyle() == 1) {
            titleTv.setText(appTitle);
            // Each length counts the label with its full-width colon: "简介：" is 3 characters,
            // "更新时间：" 5 and "开发商：" 4. Line breaks are stripped from the description so it flows as
            // one paragraph.
            describeTv.setText(highlightLabel("简介： " + detailContent.getDescription().replaceAll("\\r|\\n", ""), 3));
            scoreTv.setText(highlightLabel("评分： " + detailContent.getScore(), 3));
            updateTimeTv.setText(highlightLabel("更新时间： " + detailContent.getUpdateTime(), 5));
            sizeTv.setText(highlightLabel("大小： " + detailContent.getSize(), 3));
            developerTv.setText(highlightLabel("开发商： " + detailContent.getDeveloper(), 4));
            versionTv.setText(highlightLabel("版本： " + detailContent.getVersion(), 3));
            propertyTv.setText(highlightLabel("属性： " + detailContent.getProperty(), 3));
        } else {
            titleTv.setText(appTitle);
            describeTv.setText(detailContent.getDescription().replaceAll("\\r|\\n", ""));
            scoreTv.setText("评分： " + detailContent.getScore());
            updateTimeTv.setText("更新时间： " + detailContent.getUpdateTime());
            sizeTv.setText("大小： " + detailContent.getSize());
            developerTv.setText("开发商： " + detailContent.getDeveloper());
            versionTv.setText("版本： " + detailContent.getVersion());
            propertyTv.setText("属性： " + detailContent.getProperty());
        }
    }

    private void initViews() {
        // The service is launched and bound before the views are found; onServiceConnected runs
        // later, once binding completes.
        AppDownloadService.launch(getBaseContext(), null);
        AppDownloadService.bindToService(getBaseContext(), serviceConnection);

        rootLayout = (RelativeLayout) findViewById(R.id.app_detail_root_relaL);
        progressLayout = (LinearLayout) findViewById(R.id.app_detail_progress_LinLay);

        detailLayout = (FocusLinearLayout) findViewById(R.id.app_detail_linLay4);
        // The focus decoration drawable differs by UI style, as the layout does in onCreate.
        if (AppConfig.getInstance().getUiStyle() == 1) {
            detailLayout.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        } else {
            detailLayout.setFocusShadowDrawable(R.drawable.button_focus_highlight);
        }
        detailLayout.setExcludePadding(true);

        iconImage = (ImageView) findViewById(R.id.app_detail_icon_imgV);
        tagsImage = (ImageView) findViewById(R.id.app_detail_tags_image);
        tagsText = (TextView) findViewById(R.id.app_detail_tags_text);

        titleTv = (TextView) findViewById(R.id.app_detail_title_tv);
        describeTv = (TextView) findViewById(R.id.app_detail_describe_tv);
        scoreTv = (TextView) findViewById(R.id.app_detail_score_tv);
        updateTimeTv = (TextView) findViewById(R.id.app_detail_update_time_tv);
        sizeTv = (TextView) findViewById(R.id.app_detail_size_tv);
        developerTv = (TextView) findViewById(R.id.app_detail_developer_tv);
        versionTv = (TextView) findViewById(R.id.app_detail_version_tv);
        propertyTv = (TextView) findViewById(R.id.app_detail_property);

        downloadBtn = (Button) findViewById(R.id.app_detail_download_btn);
        // Every click is resolved by the button's tag in onDownloadClick.
        downloadBtn.setOnClickListener(view -> onDownloadClick(view));

        adWebLayout = (FocusFrameLayout) findViewById(R.id.app_detail_ad_webV_layout);
        adWebLayout.setFocusScale(1f, 1f);
        adWebLayout.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        adWebLayout.setFocusMovingDuration(100);
        adImage = (ImageView) findViewById(R.id.app_detail_ad_webV);

        screenShotPage = (ScreenShotPage) findViewById(R.id.app_detail_screenshots_view);
        downloadProgressLayout = (LinearLayout) findViewById(R.id.app_detail_download_progress_linLay);
        downloadProgressBar = (ProgressBar) findViewById(R.id.app_detail_download_progressBar);
        // A range of 0 to 100 matches the percentages that MSG_PROGRESS shows in percentTv.
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setMax(100);
        percentTv = (TextView) findViewById(R.id.app_detail_percent_tv);
        initRecommend();
    }

    /**
     * Set in bindDetail and read by onDownloadClick.
     */
    private String appTitle;

    private void showAd() {
        // Shown only when recommendations are disabled. The provider is looked up in MemoryStore
        // under AdProvider's class name; a missing provider, item or image URL only logs.
        adImage.setVisibility(View.VISIBLE);
        AdProvider adProvider = (AdProvider) MemoryStore.getInstance().get(AdProvider.class.getName());
        if (null == adProvider) {
            Log.w(TAG, " showDetail() ad is null");
        } else {
            final AdProvider.AdItem content = adProvider.getAdItem("7");
            if (content != null) {
                String adImgUrl = content.getImageUrl();
                if (TextUtils.isEmpty(adImgUrl)) {
                    Log.w(TAG, " showDetail() adImgUrl is null");
                } else {
                    ImageLoaderUtil.loadImage(this, adImgUrl, new ImageRequestHelper.ImageListener() {
                        @Override
                        public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                            BitmapDrawable imgDrawable = response.getDrawable();
                            if (null != imgDrawable) {
                                Bitmap bg = imgDrawable.getBitmap();
                                if (null != bg) {
                                    // The loaded bitmap is replaced by a copy with a fading
                                    // reflection before it is shown.
                                    bg = addReflection(bg);
                                    adImage.setImageDrawable(new ImageDrawable(getResources(), bg));
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                }
                // The click listener is attached whenever the ad item exists, even if its image
                // URL is empty.
                adImage.setOnClickListener(view -> openLink(content, view));
            } else {
                Log.w(TAG, " showDetail() content is null");
            }
        }
    }

    /**
     * Returns a copy one eighth taller: the original, a 4-pixel band, then the flipped bottom
     * eighth fading out. If memory runs out it returns the original bitmap.
     */
    private Bitmap addReflection(Bitmap originalImage) {
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        // This will not scale but will flip on the Y axis
        Matrix matrix = new Matrix();
        // Scaling y by -1 turns the cut strip upside down.
        matrix.preScale(1, -1);

        // Create a Bitmap with the flip matrix applied to it.
        // We only want the bottom eighth of the image.
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 8 * 7, width, height / 8, matrix, false);
        // Example: an 800-pixel image cuts a 100-row strip from y = 700 and gives a 900-pixel
        // result. Integer division means a height of 803 still cuts 100 rows from y = 700, so rows
        // 800 to 802 are not reflected.
        try {
            // Create a new Bitmap with same width but taller to fit reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 8), Bitmap.Config.ARGB_8888);

            // Create a new Canvas with the bitmap that's big enough for
            // the image plus gap plus reflection
            Canvas canvas = new Canvas(bitmapWithReflection);

            // Draw in the original image
            canvas.drawBitmap(originalImage, 0, 0, null);

            // Draw in the gap, then the reflection
            Paint defaultPaint = new Paint();
            // A default Paint is opaque black, so this band separates the image from its
            // reflection; the reflection starts at height + 4.
            canvas.drawRect(0, height, width, height + 4, defaultPaint);
            canvas.drawBitmap(reflectionImage, 0, height + 4, null);
            if (!reflectionImage.isRecycled()) {
                // The strip has been drawn into the new bitmap, so it can be released.
                reflectionImage.recycle();
            }

            // Create a shader that is a linear gradient that covers the reflection
            Paint paint = new Paint();
            // The gradient starts at the original's bottom edge and fades alpha from 0x70 to 0.
            // With DST_IN the pixels already drawn below the original keep only that alpha, so the
            // band and the reflection fade out downward.
            LinearGradient shader = new LinearGradient(0,
                    originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
                    + 4, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
            // Set the paint to use this shader (linear gradient)
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
                    + 4, paint);
            if (originalImage.isRecycled()) {
                originalImage.recycle();
            }
            return bitmapWithReflection;
        } catch (OutOfMemoryError ex) {
            // 内存不足时使用原图
            return originalImage;
        }
    }

    private void showDetail2() {
        // Runs once the download URL is known: logs an openDetailPage event, fills every view,
        // then either marks the app installed and reveals the page, or starts a background sync
        // whose result reveals it through MSG_SHOW_DETAIL.
        TongJi.onEvent(getBaseContext(), "openDetailPage", detailContent.getTitle(), detailContent.getContentId());
        packageName = detailContent.getPackageName();

        String iconImgUrl = detailContent.getIconUrl();
        if (TextUtils.isEmpty(iconImgUrl)) {
            Log.w(TAG, " showDetail() iconImgUrl is null");
        } else {
            ImageLoaderUtil.loadImage(this, iconImgUrl, new ImageRequestHelper.ImageListener() {
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                    BitmapDrawable imgDrawable = response.getDrawable();
                    if (null != imgDrawable) {
                        Bitmap bitmap = imgDrawable.getBitmap();
                        if (null != bitmap) {
                            // Style 0 compresses the icon before display; style 1 shows it as
                            // loaded.
                            if (AppConfig.getInstance().getUiStyle() == 0) {
                                bitmap = AnimationFactory.compressBitmap(bitmap, 278, 400, 50);
                            }
                            iconImage.setImageDrawable(new ImageDrawable(getResources(), bitmap));
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        // Recommendations and the ad share the same area: exactly one of them is filled.
        if (AppConfig.getInstance().isRecommendEnabled()) {
            showRecommend();
        } else {
            showAd();
        }
        bindDetail();
        showTags(detailContent.getProperty());
        showScreenShots();
        // packageName must be set above first, because onAppInstalled compares events against it.
        if (AnimationFactory.isAppInstalled(this, packageName)) {
            updateButtonState(STATUS_INSTALLED);
            showDetailPage();
        } else {
            new Thread(() -> {
                startDownload();
            }).start();
        }
    }

    // 显示进度
    private void showProgress(boolean show) {
        // Makes the loading layout visible; showDetailPage hides it again when the result is
        // shown.
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示推荐
     */
    private void showRecommend() {
        // Old cells are removed first, so a reload does not stack rows from earlier pages.
        recommendLayout.setVisibility(View.VISIBLE);
        if (null != detailData) {
            List<AppDetailResult.Content> reList = detailData.getRecommends();
            recommendView.removeAllViews();
            if (null != reList && reList.size() > 0) {
                recommendView.setVisibility(View.VISIBLE);
                FocusLinearLayout fll = new FocusLinearLayout(this);
                fll.setOrientation(LinearLayout.HORIZONTAL);
                fll.setBackgroundColor(0);
                fll.setHorizontalScrollBarEnabled(false);
                fll.setFocusScale(1f, 1f);
                fll.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
                fll.setFocusMovingDuration(100);
                int reSize = reList.size();
                // Capped at seven to fill the cells set in initRecommend: ten recommendations show
                // the first seven, three show three.
                reSize = reSize < 7 ? reSize : 7;

                for (int index = 0; index < 7 && index < reSize; ++index) {
                    AppDetailResult.Content content = reList.get(index);
                    // inflater is created in onCreate before any data can arrive.
                    View recommItem = inflater.inflate(R.layout.detailrecommenditem, null);

                    TextView titleTv = (TextView) recommItem.findViewById(R.id.retitle);
                    titleTv.setText(content.getTitle());

                    final ImageView imageView = (ImageView) recommItem.findViewById(R.id.reimage);
                    ImageRequestHelper.ImageListener loader = new ImageRequestHelper.ImageListener() {
                        @Override
                        public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                            BitmapDrawable imgDrawable = response.getDrawable();
                            if (null != imgDrawable) {
                                imageView.setImageDrawable(new ImageDrawable(getResources(), imgDrawable.getBitmap()));
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    };
                    ImageLoaderUtil.loadImage(this, content.getIconUrl(), loader);

                    View recommClick = recommItem.findViewById(R.id.recomm);
                    // The Content itself is the tag, read back by onRecommendClick.
                    recommClick.setTag(content);
                    recommClick.setOnClickListener(view -> onRecommendClick(view));
                    fll.addView(recommItem);
                }
                // All items sit in one horizontal row, which is added to the cell layout as a
                // single child.
                recommendView.addViewToCellLayout(fll, -1, 0, new PagedViewCellLayout.LayoutParams(0, 0, 7, 1));
            }
        }
    }

    private void showScreenShots() {
        // Old views and URLs are cleared first, because a recommendation click reloads the page in
        // the same activity.
        imageUrls.clear();
        screenShotPage.getWin8().removeAllViews();
        ArrayList<AppDetailResult.ScreenShot> list = detailContent.getScreenShots();
        if (null != list && !list.isEmpty()) {
            int size = list.size();
            int page0 = 3;
            // Splits the list into pages of three: seven screenshots give page = 2 + 1 = 3,
            // holding 3, 3 and 7 - 3 * 2 = 1 views. The nested loops still create exactly one view
            // per screenshot in order, with id running from 0 to size - 1.
            int page = size / 3 + (size % 3 == 0 ? 0 : 1);
            int id = 0;
            for (int i = 0; i < page; ++i) {
                int screenShotCount = (i == page - 1) ? (size - page0 * (page - 1)) : page0;
                for (int j = 0; j < screenShotCount; ++j) {
                    final ImageView iv = new ImageView(getBaseContext());
                    iv.setFocusable(true);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) getResources().getDimensionPixelSize(R.dimen.d_266dp), (int) getResources().getDimensionPixelSize(R.dimen.d_150dp));
                    iv.setLayoutParams(params);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setVisibility(View.VISIBLE);
                    // The placeholder stays if the URL is empty or the image fails to load.
                    iv.setImageResource(R.drawable.newui_default_landscape_stereoscopic);
                    final int tag = id++;
                    final String imgUrl = list.get(tag).getImageUrl();
                    // A screenshot with no URL keeps the placeholder and gets no tag or click
                    // listener.
                    if (TextUtils.isEmpty(imgUrl)) {
                        Log.w(TAG, " showDetail() imgUrl is null");
                    } else {
                        ImageLoaderUtil.loadImage(this, imgUrl, new ImageRequestHelper.ImageListener() {
                            @Override
                            public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                                if (response.getDrawable() != null) {
                                    iv.setImageDrawable(response.getDrawable());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        iv.setVisibility(View.VISIBLE);
                        iv.setTag("" + tag);
                        iv.setOnClickListener(view -> onScreenShotClick(view));
                    }
                    // Added even when empty, so the list index stays equal to the view's tag.
                    imageUrls.add(imgUrl);
                    screenShotPage.getWin8().addView(iv, 1, 1);
                }
            }
            screenShotPage.setFocusable(true);

            screenShotPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are logged and dropped. Created in onCreate, it uses the main thread's
     * looper.
     */
    public static class AppDetailHandler extends Handler {
        private final WeakReference<AppDetailActivity> activityRef;

        AppDetailHandler(AppDetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            AppDetailActivity activity = this.activityRef.get();
            if (null == activity) {
                Log.w(TAG, "AppDetailHandler activity is null");
                return;
            }

            if (MSG_INSTALL_APP == msg.what) {
                activity.installApp((String) msg.obj);
            } else if (MSG_DOWNLOAD_STATUS == msg.what) {
                // msg.obj is the boxed status code posted by onDownloadResult.
                int status = (int) msg.obj;
                activity.updateButtonState(status);
                if (STATUS_COMPLETE == status) {
                    activity.updateButtonState(STATUS_COMPLETE);
                }
            } else if (MSG_PROGRESS == msg.what) {
                // The value is shown both on the bar and as a percent label, such as "42%".
                int progress = (int) msg.obj;
                activity.downloadProgressBar.setProgress(progress);
                activity.percentTv.setText(progress + "%");
            } else if (MSG_SHOW_DETAIL == msg.what) {
                // Sent after every download result, so a page still behind the loading layout
                // appears once the service answers.
                activity.showDetailPage();
            }
        }
    }

    private void showTag(String tag) {
        // Surrounding spaces are trimmed first. Five input types have icons, and an unmatched
        // non-empty tag still makes the image visible with whatever resource it already held.
        tag = tag.trim();
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equalsIgnoreCase("鼠标")) {
                tagsImage.setImageResource(R.drawable.newui_tags_mouse);
            } else if (tag.equalsIgnoreCase("手柄")) {
                tagsImage.setImageResource(R.drawable.newui_tags_joystick);
            } else if (tag.equalsIgnoreCase("空鼠")) {
                tagsImage.setImageResource(R.drawable.newui_tags_airmouse);
            } else if (tag.equalsIgnoreCase("体感")) {
                tagsImage.setImageResource(R.drawable.newui_tags_bodysensor);
            } else if (tag.equalsIgnoreCase("九键")) {
                tagsImage.setImageResource(R.drawable.newui_tags_ninekey);
            }
            tagsImage.setVisibility(View.VISIBLE);
        }
    }

    private void showTags(String tags) {
        // Hidden first, so a page without tags shows no icon.
        tagsImage.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(tags)) {
            String[] tagArray = tags.split(",");
            // Only the first entry picks the icon while the whole string goes to tagsText: "手柄,体感"
            // shows the joystick icon and the text "手柄,体感". Only an ASCII comma splits entries.
            showTag(tagArray[0]);
            tagsText.setText(tags);
        }
    }

    @Override
    public void onAppInstalled(Intent intent, String pkgName) {
        // Events for other packages, or arriving before packageName is known, are ignored.
        if (null != packageName && packageName.equals(pkgName)) {
            updateButtonState(STATUS_INSTALLED);
        }
    }

    @Override
    public void onAppRemoved(Intent intent, String pkgName) {
        if (null != packageName && packageName.equals(pkgName)) {
            // After removal the button offers a fresh download.
            updateButtonState(STATUS_NEW);
        }
    }

    @Override
    public void onAppChanged(Intent intent, String pkgName) {
    }

    @Override
    protected String getPageName() {
        // The page name reported to BaseActivity is the log tag.
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must exist before initViews finds views, and the handler
        // must exist before binding, because service callbacks post to it.
        int uiStyle = AppConfig.getInstance().getUiStyle();
        setContentView(uiStyle == 1 ? R.layout.activity_app_detail1 : R.layout.activity_app_detail);
        AppManager.addListener(this);
        handler = new AppDetailHandler(this);
        inflater = LayoutInflater.from(this);
        initViews();
        loadFromIntent();
        this.getIntent().getBooleanExtra(RECOMMEND, false);
    }

    @Override
    protected void onDestroy() {
        // Stops listening first, tells the service to drop the current download id, then unbinds
        // the connection made in initViews.
        AppManager.removeListener(this);
        if (this.downloadService != null) {
            this.downloadService.clearCurrentDownloadId();
        }
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (downloadService != null) {
            // Progress tracking stops while the page is hidden; the service may still be unbound
            // here, hence the check.
            downloadService.cancelProgressTracking();
        }
        super.onStop();
    }
}
