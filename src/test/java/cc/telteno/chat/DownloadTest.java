/*
 * Checks how MainActivity handles downloads from the page. http downloads are queued in
 * DownloadManager with a name and type taken from the headers first, then the URL. Blob URLs are
 * fetched in the page and sent back as base64 to be written to Downloads. Other schemes open in
 * other apps, and long-pressed images are saved after a confirm dialog. Helpers fire the WebView's
 * DownloadListener, press dialog buttons and read back queued requests by id.
 */
package cc.telteno.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import app.webview.BlobDownloadBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

public class DownloadTest extends AppTestBase {
    /**
     * Fixed bytes, compared byte for byte after every save.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Test
    public void httpDownloadIsQueuedUnderItsContentDispositionName() {
        start();
        // The header carries both filename and filename*. The asserted title shows that filename*
        // wins and that its percent-encoded UTF-8 is decoded. The .pdf extension replaces the
        // generic octet-stream type.
        download("https://files.chathub.example/get?id=7", "attachment; filename=\"plain.txt\"; filename*=UTF-8''%E5%A0%B1%E5%91%8A.pdf", "application/octet-stream");
        assertEquals("報告.pdf", queued(0).getTitle().toString());
        assertEquals("application/pdf", queued(0).getMimeType().toString());
        assertEquals(activity.getString(R.string.download_started_filename, "報告.pdf"), ShadowToast.getTextOfLatestToast());

        // The positive button of the download dialog opens the downloads folder.
        pressPositiveButton();
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void blobDownloadIsFetchedInThePageAndSavedFromItsAnswer() throws Exception {
        start();
        download("blob:https://web.chathub.example/5f1c", null, "image/png");
        // A blob URL is not queued: the app evaluates a script that fetches it inside the page.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("fetch('blob:https://web.chathub.example/5f1c')"));

        BlobDownloadBridge page = (BlobDownloadBridge) shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader");
        // Called as the page script would call the AndroidBlobDownloader interface. The "shots/"
        // part of the name is dropped, so the file is 5f1c.png.
        page.saveBase64Data(Base64.encodeToString(IMAGE, Base64.NO_WRAP), "shots/5f1c.png", "image/png");
        File saved = new File(downloads(), "5f1c.png");
        assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
        assertEquals("文件已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The saved file is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void pageErrorsAndBadDataShowToasts() {
        start();
        BlobDownloadBridge page = (BlobDownloadBridge) shadowOf(webView).getJavascriptInterface("AndroidBlobDownloader");
        // reportError shows the page's error text as a long toast.
        page.reportError("reader failed");
        assertEquals("下载出错: reader failed", ShadowToast.getTextOfLatestToast());
        // Data that does not decode as base64 gives the invalid-data toast.
        page.saveBase64Data("not*base64!", "a.txt", "text/plain");
        assertEquals(activity.getString(R.string.error_invalid_base64_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherSchemesGoToOtherApps() {
        start();
        download("magnet:?xt=urn:btih:c0ffee", null, null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("magnet:?xt=urn:btih:c0ffee", view.getDataString());

        // With unresolvable intents, the same magnet link now gets the no-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        download("magnet:?xt=urn:btih:c0ffee", null, null);
        assertEquals(activity.getString(R.string.error_no_app_for_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSavesNetworkAndInlineImages() throws Exception {
        start();
        View.OnLongClickListener longPress = shadowOf(webView).getOnLongClickListener();
        // A network image: once confirmed, it goes to DownloadManager as request 0, named after
        // the last path part.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://cdn.chathub.example/a/cat.png"));
        assertTrue(longPress.onLongClick(webView));
        pressPositiveButton();
        assertEquals("cat.png", queued(0).getTitle().toString());

        // An inline data URL: once confirmed, it is decoded and written under a generated name
        // that starts with download_ and ends with the .png of its type.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64," + Base64.encodeToString(IMAGE, Base64.NO_WRAP)));
        assertTrue(longPress.onLongClick(webView));
        pressPositiveButton();
        File[] saved = downloads().listFiles((dir, name) -> name.startsWith("download_") && name.endsWith(".png"));
        assertEquals(1, saved.length);
        assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "blob:https://web.chathub.example/9"));
        // false: a long-pressed blob image is not handled.
        assertFalse(longPress.onLongClick(webView));
    }

    @Test
    public void downloadNamesAndTypesComeFromHeadersThenUrl() {
        start();
        // With no MIME type, the type follows the quoted name's .txt extension, and the space in
        // the name is kept.
        download("https://files.chathub.example/d/1", "attachment; filename=\"week notes.txt\"", null);
        assertEquals("week notes.txt", queued(0).getTitle().toString());
        assertEquals("text/plain", queued(0).getMimeType().toString());

        // With no header, the name comes from the URL path with the query left off, and its .png
        // overrides the generic type.
        download("https://files.chathub.example/pic.png?size=2", null, "application/octet-stream");
        assertEquals("image/png", queued(1).getMimeType().toString());
        assertTrue(queued(1).getTitle().toString().endsWith(".png"));

        // With no name and no type anywhere, MainActivity falls back to image/jpeg and a .jpg
        // name.
        download("https://files.chathub.example/raw/abc", null, null);
        assertEquals("image/jpeg", queued(2).getMimeType().toString());
        assertTrue(queued(2).getTitle().toString().endsWith(".jpg"));
    }

    @Test
    public void savedBlobsGetTheExtensionOfTheirType() {
        start();
        String data = Base64.encodeToString(IMAGE, Base64.NO_WRAP);
        // A name without an extension gains one from its type. A name with one has its last
        // extension replaced, so "photo.final.jpg" becomes photo.final.png. An unknown type gives
        // .txt.
        activity.saveBase64Blob(data, "report", "application/pdf");
        activity.saveBase64Blob(data, "photo.final.jpg", "image/png");
        activity.saveBase64Blob(data, "notes", "text/x-unknown");
        assertTrue(new File(downloads(), "report.pdf").exists());
        assertTrue(new File(downloads(), "photo.final.png").exists());
        assertTrue(new File(downloads(), "notes.txt").exists());
    }

    private static void pressPositiveButton() {
        // idle() runs the work the click posted to the main looper before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(String url, String contentDisposition, String mimeType) {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // 42 is passed as the content length; no assertion depends on it or on the user agent.
        listener.onDownloadStart(url, "Mozilla/5.0", contentDisposition, mimeType, 42);
    }

    private ShadowDownloadManager.ShadowRequest queued(long id) {
        // ShadowDownloadManager numbers requests from 0 in enqueue order, which is how the tests
        // read them.
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        return shadowOf(manager.getRequest(id));
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
