package com.zalveno.qdguanghan.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.browser.MyBrowser;
import com.zalveno.qdguanghan.browser.jsbridge.JavascriptBridge;
import com.zalveno.qdguanghan.ui.LinkMoreDialog;
import com.zalveno.utils.TongJi;

/**
 * Shows the web page of a link (extra linkUrl) in MyBrowser, whose scripts reach the app through
 * the JavascriptBridge named "bridge". MENU offers going back in the page's history, reloading it
 * or closing the page.
 */
public class LinkActivity extends BaseActivity {
    private MyBrowser browser;

    @Override
    protected String getPageName() {
        return "LinkActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        browser = (MyBrowser) findViewById(R.id.link_browser);
        browser.setLoadingView(findViewById(R.id.link_loading));
        browser.addJavascriptInterface(new JavascriptBridge(this), "bridge");
        TongJi.onEvent(this, TongJi.EVENT_ID_OPEN_WEBVIEW, getIntent().getStringExtra("contentName"),
                getIntent().getStringExtra("contentID"));
        browser.loadUrl(getIntent().getStringExtra("linkUrl"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            LinkMoreDialog dialog = new LinkMoreDialog(this, R.style.dialog);
            dialog.setListener(new LinkMoreDialog.LinkMoreListener() {
                @Override
                public void onBackClicked() {
                    browser.goBack();
                }

                @Override
                public void onCloseClicked() {
                    finish();
                }

                @Override
                public void onRefreshClicked() {
                    browser.reload();
                }
            });
            dialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
