/*
 * Checks the page-to-app paths through MainActivity's WebViewClient. Bridge messages must reach
 * their handlers, blob data must land in Downloads, and ordinary links must either load in the
 * WebView or go to other apps.
 */
package cc.telteno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BridgeTest extends AppTestBase {
    @Test
    public void saveBlobDataWritesTheDecodedFileToDownloads() throws Exception {
        start();
        // Encoded with NO_WRAP so the base64 has no line breaks. The filename carries a directory
        // part that must not reach the saved path.
        String payload = new JSONObject()
                .put("base64", Base64.encodeToString("minutes".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("filename", "../shared/minutes.txt")
                .put("mimeType", "text/plain").toString();
        // true means the client took the bridge URL instead of loading it.
        assertTrue(sendFromPage("saveBlobData", payload));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "minutes.txt");
        assertEquals("minutes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pageMessagesReachTheirHandlers() {
        start();
        assertTrue(sendFromPage("blobDownloadError", "{\"error\":\"fetch failed\"}"));
        assertEquals("下载失败: fetch failed", ShadowToast.getTextOfLatestToast());

        sendFromPage("logHandler", "\"console line\"");
        sendFromPage("submitFromWeb", "form=1");
        // No handler has this name, so the client logs it under a fallback message together with
        // the data.
        sendFromPage("noSuchHandler", "stray message");
        // All log items with the tag, joined into one string to search.
        String log = ShadowLog.getLogsForTag("MainActivity").toString();
        assertTrue(log.contains("\"console line\""));
        assertTrue(log.contains("form=1"));
        assertTrue(log.contains("沒有註冊處理器的橋接訊息: stray message"));

        sendFromPage("openDownloadManager", null);
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void linksStayInTheWebViewOrGoToOtherApps() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load this https link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://web.chathub.example/room/7"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@chathub.example"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:help@chathub.example", view.getDataString());

        // From here Robolectric resolves intents only against installed activities. tel: finds
        // none, so the client shows the no-app toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(activity.getString(R.string.error_no_app_for_link), ShadowToast.getTextOfLatestToast());
    }
}
