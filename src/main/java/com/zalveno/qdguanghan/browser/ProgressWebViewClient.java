/*
 * Shows a loading indicator when a page starts and hides it when the page finishes or reports an
 * error, and keeps every link navigation inside the same WebView.
 */
package com.zalveno.qdguanghan.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ProgressWebViewClient extends WebViewClient {
  private ProgressBar progressBar = null;
  private View loadingView = null;

  public ProgressWebViewClient() {
    super();
  }

  /**
   * Both helpers touch only the views that are non-null, so with neither view set they do nothing.
   */
  private void hideLoading() {
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }

    if (loadingView != null) {
      loadingView.setVisibility(View.GONE);
    }
  }

  private void showLoading() {
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }

    if (loadingView != null) {
      loadingView.setVisibility(View.VISIBLE);
    }
  }

  public void setLoadingView(View loadingView) {
    this.loadingView = loadingView;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    hideLoading();
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    showLoading();
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description,
      String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    hideLoading();
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Loading the URL in the given view and returning true keeps navigation in this WebView rather
    // than handing it to another app.
    view.loadUrl(url);
    return true;
  }
}
