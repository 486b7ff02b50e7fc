/*
 * Answers two kinds of WebView request for MainActivity: page requests for microphone or camera,
 * and file choosers. A permission request is granted at once when Android already holds every
 * permission its resources need. Otherwise it is parked in pendingPermissionRequest while
 * permissionLauncher asks the user. A file chooser parks its callback in fileChooserCallback and
 * starts fileChooserLauncher with the chooser's own intent.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import cc.telteno.chat.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        MainActivity mainActivity = this.activity;
        Log.d("MainActivity", "網頁請求權限: " + Arrays.toString(request.getResources()));
        ArrayList<String> missingPermissions = new ArrayList<>();
        // Only audio and video capture map to runtime permissions, so any other resource adds
        // nothing and never blocks the grant.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.CAMERA);
            }
        }
        if (missingPermissions.isEmpty()) {
            // Grants everything the page asked for, not just the two capture kinds.
            request.grant(request.getResources());
            return;
        }
        // ActivityResultHandler grants or denies the kept request once the permission result arrives
        mainActivity.pendingPermissionRequest = request;
        mainActivity.permissionLauncher.launch(missingPermissions.toArray(new String[0]));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        // A chooser still open from before is answered with null, which WebView takes as a cancel.
        // That way no callback is left unanswered when this one replaces it.
        if (mainActivity.fileChooserCallback != null) {
            mainActivity.fileChooserCallback.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = filePathCallback;
        mainActivity.fileChooserLauncher.launch(fileChooserParams.createIntent());
        // true tells WebView the chooser is handled here, so filePathCallback waits until
        // MainActivity answers it.
        return true;
    }
}
