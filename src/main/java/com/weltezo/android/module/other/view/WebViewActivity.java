/*
 * Shows one web page whose title and URL arrive as intent extras set by start. onCreate reads
 * them, shows the loading state, configures the WebView and loads the URL. The inner client then
 * switches the state to error on a load or certificate failure, or to content when the page
 * finishes. Network images stay blocked until the page finishes, so text appears before images,
 * and the WebView is torn down in onDestroy.
 */
package com.weltezo.android.module.other.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.StringUtils;
import com.melbelio.easylib.widget.MultiStateView;

public class WebViewActivity extends WeltezoBaseActivity {
  private WebView webView;

  private String  pageUrl;

  /**
   * The two extra keys must match the ones onCreate reads back.
   */
  public static void start(Context context, String title, String pageUrl) {
    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra("key_title", title);
    intent.putExtra("key_url", pageUrl);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = findViewById(R.id.web_view);
    pageUrl = getArgumentsSafe().getString("key_url");
    getHeaderView().setTitle(StringUtils.orEmpty(getArgumentsSafe().getString("key_title")));
    getHeaderView().setBackClickListener(this::onBackClick);
    // The loading view stays up until the page finishes or reports an error. An empty URL loads
    // nothing.
    getViewDelegate().showLoading();
    configureWebSettings();
    loadPageUrl();

  }

  private void onBackClick(View v) {
    finish();
  }

  private void configureWebSettings() {
    WebSettings settings = webView.getSettings();
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(false);

    settings.setJavaScriptEnabled(false);
    settings.setDomStorageEnabled(true);
    // Wide viewport lets the page's viewport meta tag set the layout width.
    settings.setUseWideViewPort(true);
    settings.setBlockNetworkImage(true);
    settings.setSavePassword(false);
    settings.setAllowFileAccess(false);

    //remove some unnecessary webview interface.
    webView.removeJavascriptInterface("searchBoxJavaBridge_");
    webView.removeJavascriptInterface("accessibility");
    webView.removeJavascriptInterface("accessibilityTraversal");
    webView.setWebViewClient(new CommonWebViewClient());
  }

  private void loadPageUrl() {
    if (TextUtils.isEmpty(pageUrl)) {
      return;
    }
    // This is set again before loading because onPageFinished clears the block.
    webView.getSettings().setBlockNetworkImage(true);
    webView.loadUrl(pageUrl);
  }

  @Override
  protected void adjustLayoutParams(View content) {
    super.adjustLayoutParams(content);
    Logger2.debug("onLoadingViewShown");
  }

  @Override
  protected void onDestroy() {
    // Stops, pauses and destroys the WebView, all before super.onDestroy, so the WebView is
    // released while the activity still exists.
    webView.stopLoading();
    webView.onPause();
    webView.destroy();
    super.onDestroy();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_web_view;
  }

  class CommonWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The default returns false, so the WebView itself loads each link followed inside the page.
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // The default handler cancels the load, and the error state then replaces the loading view.
      super.onReceivedSslError(view, handler, error);
      getViewDelegate().showError();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      getViewDelegate().showError();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Lifts the image block set before loading, so images are fetched only after the page is
      // done.
      view.getSettings().setBlockNetworkImage(false);
      // The page replaces the loading view, unless an error has already replaced it.
      if (getViewDelegate().getViewState() != MultiStateView.VIEW_STATE_ERROR) {
        getViewDelegate().showContent();
      }
    }
  }


}
