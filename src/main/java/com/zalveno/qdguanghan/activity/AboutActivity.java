/*
 * Shows an about screen. A fragment lists the app version, user ID, device and firmware details,
 * the MAC addresses and the IP address, and opens the configured about URL in a web view. About
 * 100 ms after creation, the activity sends a GetAboutHtml request through an ApiRequest
 * presenter. When the result arrives, it loads the returned URL into the same web view, which the
 * fragment and the activity share through a static field. Three quick presses of the confirm key
 * clear both request caches.
 */
package com.zalveno.qdguanghan.activity;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.volley.CacheManager;

import app.config.AppConfig;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import lib.core.protocol.cache.RequestManager;
import app.api.request.GetAboutHtml;
import lib.core.protocol.util.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AboutActivity extends BaseActivity implements AppInstallCallback {
    /**
     * Set by the fragment's onCreateView and cleared in onDestroy; onDataLoaded checks it for
     * null, so a response that arrives after destruction is dropped.
     */
    private static WebView webView;
    private ApiRequest presenter;
    /**
     * One-shot timer for the first request; its own task cancels it after running, which ends the
     * timer's thread.
     */
    private Timer loadTimer = new Timer();
    private int pressCount = 0;
    Timer resetTimer = new Timer(true);

    public static class AboutFragment extends Fragment {
        /**
         * Adds one text row per fact. The IP row takes one of three forms: with no Wi-Fi name but
         * an IP, the address is marked as wired; with neither, a no-network label is shown; with a
         * Wi-Fi name, that name follows the IP in brackets.
         */
        private void addInfoItems(ViewGroup viewGroup) {
            Resources resources = getActivity().getResources();
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            viewGroup.addView(createInfoItem("软件版本：" + resources.getString(R.string.app_name) + " " + packageInfo.versionName));
            viewGroup.addView(createInfoItem("用户ID：" + AppConfig.getInstance().getUserId()));
            viewGroup.addView(createInfoItem("设备型号：" + Build.MODEL));
            viewGroup.addView(createInfoItem("芯片型号：" + Build.DEVICE));
            viewGroup.addView(createInfoItem("系统版本：" + Build.VERSION.RELEASE));
            viewGroup.addView(createInfoItem("固件版本：" + Build.VERSION.INCREMENTAL));
            viewGroup.addView(createInfoItem("有线MAC：" + NetworkUtils.getMacAddress("eth0")));
            viewGroup.addView(createInfoItem("无线MAC：" + NetworkUtils.getMacAddress("wlan0")));
            String wifiName = NetworkUtils.getWifiName(getActivity());
            String ipAddress = NetworkUtils.getIpAddress(true);
            viewGroup.addView(createInfoItem(TextUtils.isEmpty(wifiName) ? !TextUtils.isEmpty(ipAddress) ? "IP地址：" + ipAddress + " （有线网络）" : "IP地址：无网络" : "IP地址：" + ipAddress + " （" + wifiName + "）"));
        }

        private View createInfoItem(String str) {
            // Each call inflates a new item layout and returns the TextView inside it, so no two
            // rows share a view.
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_about_text_item, null).findViewById(R.id.about_text_item);
            textView.setText(str);
            return textView;
        }

        @Override // android.app.Fragment
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            View inflate = layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
            ((TextView) inflate.findViewById(R.id.title)).setText("关于[" + getActivity().getResources().getString(R.string.app_name) + "]");
            addInfoItems((ViewGroup) inflate.findViewById(R.id.infoList));
            AboutActivity.webView = (WebView) inflate.findViewById(R.id.webview);
            AboutActivity.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            AboutActivity.webView.setWebViewClient(new WebViewClient() {
                @Override // android.webkit.WebViewClient
                public void onReceivedError(WebView webView, int i, String str, String str2) {
                    super.onReceivedError(webView, i, str, str2);
                    // On a load error of any other URL, falls back to the configured about URL.
                    if (!TextUtils.equals(str2, AppConfig.getInstance().getAboutUrl())) {
                        // Comparing with the about URL keeps a failing about page from reloading
                        // itself over and over.
                        webView.loadUrl(AppConfig.getInstance().getAboutUrl());
                    }
                }

                @Override // android.webkit.WebViewClient
                public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                    // Loads every followed link in this WebView instead of passing it to another
                    // app, and returns true to mark the link as handled.
                    webView.loadUrl(str);
                    return true;
                }
            });
            AboutActivity.webView.setFocusable(false);
            AboutActivity.webView.setBackgroundColor(0);
            AboutActivity.webView.setLayerType(1, null);
            // setInitialScale takes a percentage, so the scale follows screen density: at density
            // 2, 100dp is 200 pixels, which gives 200 percent.
            AboutActivity.webView.setInitialScale(getResources().getDimensionPixelSize(R.dimen.d_100dp));
            AboutActivity.webView.loadUrl(AppConfig.getInstance().getAboutUrl());
            return inflate;
        }
    }

    private void requestData() {
        // Runs on the load timer's thread; the presenter was built with this activity as its
        // callback, and onDataLoaded below handles GetAboutHtml results.
        new GetAboutHtml(getBaseContext(), AppConfig.getInstance()).execute(this.presenter);
    }

    @Override // com.zalveno.qdguanghan.activity.BaseActivity
    protected String getPageName() {
        return "AboutActivity";
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.activity_about);
        // On recreation the fragment manager restores the fragment, so it is added only on a fresh
        // start, which avoids a duplicate.
        if (bundle == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new AboutFragment()).commit();
        }
        this.presenter = new ApiRequest(this);
        // The presenter is assigned before the task is scheduled, so the task, which runs 100 ms
        // later, always finds it set.
        this.loadTimer.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                AboutActivity.this.requestData();
                AboutActivity.this.loadTimer.cancel();
            }
        }, 100L);
    }

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Three confirm presses in quick succession clear the caches
            if (3 <= ++this.pressCount) {
                // The third press resets the count and consumes the key, without passing it on or
                // scheduling another reset.
                this.pressCount = 0;
                RequestManager.getInstance().clearCache();
                CacheManager.getInstance().clearCache();
                Toast.makeText(this, "缓存已清除！请退出应用后，重新进入。", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Each press schedules its own reset, so the first press's reset fires 2 s later no
            // matter what follows: presses at 0 s, 1.5 s and 2.5 s count 1, 2 and then 1 again.
            // The reset runs on the UI thread, the same thread on which onKeyDown changes the
            // count.
            this.resetTimer.schedule(new TimerTask() {
                @Override // java.util.TimerTask, java.lang.Runnable
                public void run() {
                    AboutActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AboutActivity.this.pressCount = 0;
                        }
                    });
                }
            }, 2000L);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        webView = null;
        super.onDestroy();
    }

    @Override // lib.core.protocol.AppInstallCallback
    public void onProtocolFailed(Request request) {
    }

    @Override // lib.core.protocol.AppInstallCallback
    public void onHttpFailed(Request request) {
    }

    @Override // lib.core.protocol.AppInstallCallback
    public void onDataLoaded(Request request) {
        // Results of other request types are ignored, and a null or empty URL keeps the current
        // page.
        if (request instanceof GetAboutHtml) {
            String url = ((GetAboutHtml) request).getResult().getUrl();
            if (url == null || "".equals(url) || webView == null) {
                return;
            }
            webView.loadUrl(url);
        }
    }
}
