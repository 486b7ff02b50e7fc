/*
 * Drives the activity's runtime-permission, page-media and file-chooser paths under Robolectric
 * and checks what the user and the page end up with. Each test calls start() to build the activity
 * and its WebView, then plays the system permission dialog through answer(). answer() uses
 * started() to find the intent the activity launched, and returns names and results the way the
 * system's permission activity does. PageRequest and Chooser are minimal page-side objects that
 * record what the WebChromeClient does to them. ShadowFileChooserParams is installed so that a
 * chooser result can be parsed without a WebView provider.
 */
package cc.telteno.chat;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.webview.DownloadRequest;

import host.ShadowFileChooserParams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = ShadowFileChooserParams.class)
public class PermissionTest extends AppTestBase {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;

    @Test
    public void startAsksForMissingPermissionsAndToastsADenial() {
        start();
        // start asks for both permissions in one request, camera first. assertArrayEquals checks
        // order, so reordering the request in the activity breaks this line.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A single denial among the two results is enough for the general denial toast.
        answer(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantsShowNoToast() {
        start();
        answer(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_GRANTED, PERMISSION_GRANTED);
        // A count of zero proves that an all-granted result shows no toast at all, not just a
        // different text.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void storageResultRetriesThePendingDownloadOrShowsItsOwnDenial() {
        start();
        // Sets pendingDownload directly to stand for a download that is waiting on storage
        // permission.
        activity.pendingDownload = new DownloadRequest("https://files.chathub.example/plan.pdf", null, "application/pdf");
        answer(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_GRANTED);
        // The grant must clear pendingDownload so that a later storage result cannot enqueue the
        // same file again.
        assertNull(activity.pendingDownload);
        // The queued request's title, plan.pdf, is the last path segment of the URL, because the
        // request's second argument is null.
        assertEquals("plan.pdf", shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0)).getTitle().toString());

        start();
        // A storage denial uses its own string, not the permissions_denied text from the start
        // request.
        answer(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageMediaRequestIsGrantedAtOnceWhenPermissionsAreHeld() {
        // Both permissions are granted before start, so the page's request needs no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        start();
        PageRequest request = new PageRequest(AUDIO, VIDEO);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        // grant receives the page's resource names, AUDIO and VIDEO, not Android permission names.
        // It must arrive during the onPermissionRequest call itself.
        assertArrayEquals(new String[]{AUDIO, VIDEO}, request.granted);
    }

    @Test
    public void pageMediaRequestWaitsForThePermissionResult() {
        start();
        // the start's own request is answered first: Android keeps one permission request open at a time
        answer(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_DENIED, PERMISSION_DENIED);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        PageRequest granted = new PageRequest(AUDIO);
        chrome.onPermissionRequest(granted);
        // null means neither grant nor deny has been called yet, so the request is held while the
        // dialog is open.
        assertNull(granted.granted);
        // Only RECORD_AUDIO is asked for, because the page wanted audio alone. The camera is never
        // requested.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Also granting in the shadow makes later permission checks agree with the dialog's
        // answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_GRANTED);
        assertArrayEquals(new String[]{AUDIO}, granted.granted);

        PageRequest denied = new PageRequest(VIDEO);
        chrome.onPermissionRequest(denied);
        // The video resource maps to CAMERA, and denying it must call deny() on the page's
        // request.
        answer(new String[]{Manifest.permission.CAMERA}, PERMISSION_DENIED);
        assertTrue(denied.denied);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        start();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        chrome.onShowFileChooser(webView, first::add, new Chooser());
        chrome.onShowFileChooser(webView, second::add, new Chooser());
        // Opening a second chooser answers the first callback at once with null. Only the second
        // stays pending.
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri picked = Uri.parse("content://media/external/file/12");
        shadowOf(activity).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(picked));
        // The picked Uri reaches the second callback, the one still waiting, as a one-element
        // array.
        assertArrayEquals(new Uri[]{picked}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(webView, cancelled::add, new Chooser());
        // A cancel with no data intent must still answer the callback exactly once, with null.
        // WebView opens no further chooser until a callback is answered.
        shadowOf(activity).receiveResult(started(Intent.ACTION_GET_CONTENT), Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    /** The permission dialog's answer, delivered as the system does: as its activity's result. */
    private void answer(String[] permissions, int... results) {
        // Results are positional: results[i] answers permissions[i]. The result is delivered
        // against the permission intent the activity actually started, so that intent reaches the
        // activity's permission-result handling.
        shadowOf(activity).receiveResult(started(PackageManager.ACTION_REQUEST_PERMISSIONS), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Drains the queue of activities started for result until one has the wanted action, and
     * discards the ones before it. If none matches, started is null and the test ends with a
     * NullPointerException.
     */
    private Intent started(String action) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!action.equals(started.intent.getAction()));
        return started.intent;
    }

    /**
     * A page permission request that records the call instead of acting on it: granted keeps the
     * array passed to grant, and denied flips on deny.
     */
    private static final class PageRequest extends PermissionRequest {
        private final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://web.chathub.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] grantedResources) { granted = grantedResources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Its createIntent gives the ACTION_GET_CONTENT intent that started() looks for when the
     * picked file is returned.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
