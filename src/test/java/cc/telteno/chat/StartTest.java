/*
 * Checks what start() wires into the WebView and which URL it loads first. The client, the chrome
 * client, the download listener and the blob bridge must be the app's own classes, and mixed
 * content must be refused. A domain cached in the domain_cfg preferences replaces the base URL
 * only while it is less than two hours old.
 */
package cc.telteno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebSettings;

import app.webview.AppWebChromeClient;
import app.webview.BlobDownloadBridge;
import app.webview.DownloadHandler;
import app.webview.MainWebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends AppTestBase {
    private static final String BASE_URL = "https://web.chathub.example";

    @Test
    public void startJoinsTheWebViewAndLoadsTheBaseUrl() {
        start();
        ShadowWebView web = shadowOf(webView);
        assertTrue(web.getWebViewClient() instanceof MainWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof AppWebChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        // The interface name is the global that page scripts call, so renaming it here or in the
        // activity cuts the page off from blob downloads.
        assertTrue(web.getJavascriptInterface("AndroidBlobDownloader") instanceof BlobDownloadBridge);
        assertEquals(BASE_URL, web.getLastLoadedUrl());
        // Plain-HTTP subresources would run beside the bridge on the secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void cachedDomainIsUsedForTwoHours() {
        long hour = 60 * 60 * 1000;
        cacheDomain("fresh.chathub.example", System.currentTimeMillis() - hour);
        assertEquals("https://fresh.chathub.example", shadowOf(start().webView).getLastLoadedUrl());

        // Two hours and one second is past the window, so start falls back to BASE_URL.
        cacheDomain("stale.chathub.example", System.currentTimeMillis() - 2 * hour - 1000);
        assertEquals(BASE_URL, shadowOf(start().webView).getLastLoadedUrl());
    }

    private static void cacheDomain(String domain, long cachedAt) {
        // File and key names must match what the activity reads. commit writes synchronously, so
        // the value is in place before start() runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("domain_cfg", Context.MODE_PRIVATE).edit()
                .putString("cached_domain", domain).putLong("cached_time", cachedAt).commit();
    }
}
