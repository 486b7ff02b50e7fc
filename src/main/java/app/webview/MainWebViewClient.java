package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import bridge.BridgeClient;

import cc.telteno.chat.MainActivity;
import cc.telteno.chat.R;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * Extends BridgeClient so the jsbridge keeps working. Each override calls the superclass and adds
 * logging. URL routing tries three steps in order: bridge messages, network URLs loaded in the
 * WebView, and any other scheme handed to an external app.
 */
public final class MainWebViewClient extends BridgeClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity, BridgeWebView bridgeWebView) {
        super(bridgeWebView);
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Log.i("MainActivity", "頁面載入完成: " + url);
        // Checks in the page console whether the bridge object was injected; the result is not
        // read on the native side.
        webView.evaluateJavascript("if (typeof WebViewJavascriptBridge === 'object') { console.log('WebViewJavascriptBridge 已初始化。'); } else { console.error('!!! 頁面載入後 WebViewJavascriptBridge 未初始化 !!!'); }", null);
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        Log.e("MainActivity", "WebView 錯誤: Code " + errorCode + " - " + description + " URL: " + failingUrl);
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        // Only main-frame HTTP errors are logged; failed subresources are ignored here.
        if (webResourceRequest.isForMainFrame()) {
            Log.e("MainActivity", "WebView HTTP 錯誤: Status " + webResourceResponse.getStatusCode() + " URL: " + webResourceRequest.getUrl());
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        Log.w("MainActivity", "SSL 錯誤: " + sslError.toString() + " URL: " + sslError.getUrl());
        // The error is logged first; whether to proceed or cancel is left to the superclass.
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        MainActivity mainActivity = this.activity;
        Log.d("MainActivity", "shouldOverrideUrlLoading 嘗試處理 URL: " + url);
        // The bridge runs first, so its message URLs are consumed before the network check below.
        if (super.shouldOverrideUrlLoading(webView, url)) {
            Log.d("MainActivity", "BridgeWebViewClient 處理了此 URL (很可能是橋接呼叫)。");
            return true;
        }
        if (URLUtil.isNetworkUrl(url)) {
            Log.d("MainActivity", "此 URL 是網路 URL，在 WebView 中載入: " + url);
            // False lets the WebView load the URL itself.
            return false;
        }
        Log.i("MainActivity", "此 URL 非網路/橋接 URL，嘗試從外部處理: " + url);
        // Every outcome from here returns true, including both failures, so the WebView never
        // tries to load a non-network URL.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
            Log.i("MainActivity", "成功啟動外部 Intent 來處理: " + url);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("MainActivity", "找不到可以處理此外部 URL 協定的 Activity: " + url, e);
            Toast.makeText(mainActivity, R.string.error_no_app_for_link, Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "啟動外部 Intent 時發生錯誤，URL: " + url, e);
            Toast.makeText(mainActivity, R.string.error_opening_link, Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
