/*
 * WebView created from layouts that enables JavaScript, a wide viewport and zoom, draws a
 * transparent background, and sends page dialogs to DialogChromeClient and page loads to a
 * ProgressWebViewClient. Keys listed in RemoteKey bypass the WebView's own handling and become
 * synthetic keydown events run inside the page through a javascript: URL.
 */
package com.zalveno.qdguanghan.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class MyBrowser extends WebView {
  private Context context;
  private ProgressWebViewClient progressClient;

  public MyBrowser(Context context, AttributeSet attrs) {
    super(context, attrs);
    initBrowser(context);

  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureSettings() {
    getSettings().setJavaScriptEnabled(true);
    getSettings().setSupportMultipleWindows(false);
    getSettings().setUseWideViewPort(true);
    getSettings().setLoadWithOverviewMode(true);
    getSettings().setSupportZoom(true);
    getSettings().setBuiltInZoomControls(true);

  }

  private void initBrowser(Context context) {
    // Colour value 0 is fully transparent, so whatever lies behind in the layout shows until the
    // page draws.
    setBackgroundColor(0);
    this.context = context;
    configureSettings();

    setWebChromeClient(new DialogChromeClient(this.context));
    progressClient = new ProgressWebViewClient();
    setWebViewClient(progressClient);
  }

  // Dispatches a keydown event with the given key code to the page via JavaScript
  private void sendKeyEvent(int keyCode, int modifiers) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("var event = document.createEvent('Events');");

    // init
    buffer.append("event.initEvent('keydown', true, true);");
    buffer.append("event.view = document.defaultView;");
    buffer.append("event.altKey = false;");
    buffer.append("event.ctrlKey = false;");
    buffer.append("event.shiftKey = false;");
    buffer.append("event.metaKey = false;");
    // keyCode, charCode and which all receive the mapped value, so page handlers see the same key
    // whichever field they read.
    buffer.append("event.modifiers = ").append(modifiers).append(";");
    buffer.append("event.keyCode = ").append(keyCode).append(";");
    buffer.append("event.charCode = ").append(keyCode).append(";");
    buffer.append("event.which = ").append(keyCode).append(";");

    // dispatch event
    buffer.append("document.body.dispatchEvent(event);");

    loadUrl("javascript:" + buffer.toString());
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean b = false;
    Log.d("DBG", "MyBrowser onKeyDown() keyCode: " + keyCode);
    // Example: RemoteKey maps code 19 to 38, so a keydown with keyCode 38 is dispatched to the
    // page and the event is consumed. An unmapped code gives -1 and falls through to the normal
    // WebView handling.
    if (RemoteKey.mapKeyCode(keyCode) != -1) {
      sendKeyEvent(RemoteKey.mapKeyCode(keyCode), 0);
      b = true;
    }
    else {
      b = super.onKeyDown(keyCode, event);
    }
    return b;

  }

  /**
   * Forwards to the client created in the constructor; the view is shown when a page starts and
   * hidden when it finishes or fails.
   */
  public void setLoadingView(View view) {
    progressClient.setLoadingView(view);
  }
}
