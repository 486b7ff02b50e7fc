/*
 * Feeds activity results back into MainActivity's shared fields. A resolved domain becomes the
 * page loaded in the WebView. A file chooser result goes to the pending WebView chooser callback.
 * A permission map settles any pending download, blob save and WebRTC permission request. Each
 * pending item is read from the activity and then set to null, so one result answers it at most
 * once. Toasts report denials last, after all pending work is settled.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import cc.telteno.chat.MainActivity;
import cc.telteno.chat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * One callback serves two launchers and the domain lookup. `type` decides how the result object is
 * cast, so a launcher must be paired with the matching type or the casts below throw
 * ClassCastException.
 */
public final class ActivityResultHandler implements ActivityResultCallback {
    /**
     * Picks the branch in onActivityResult, so it must match what the launcher delivers.
     */
    public final int type;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity mainActivity, int type) {
        this.type = type;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        MainActivity mainActivity = this.activity;
        // 0: the current domain from DomainFetchTask; 1: file chooser result; otherwise: result of
        // a multiple-permission request
        switch (type) {
            case 0: {
                mainActivity.targetUrl = "https://" + obj;
                Log.i("MainActivity", "使用 DoH 取得的域名: " + mainActivity.targetUrl);
                mainActivity.webView.loadUrl(mainActivity.targetUrl);
                return;
            }
            case 1: {
                ActivityResult result = (ActivityResult) obj;
                // With no chooser waiting, the result is dropped.
                if (mainActivity.fileChooserCallback != null) {
                    int resultCode = result.getResultCode();
                    Uri[] uris;
                    // A cancel or any other code than RESULT_OK hands null to the chooser callback.
                    if (resultCode == Activity.RESULT_OK) {
                        uris = WebChromeClient.FileChooserParams.parseResult(resultCode, result.getData());
                    } else {
                        uris = null;
                    }
                    Log.d("MainActivity", "檔案選擇器結果: " + (uris != null ? Arrays.toString(uris) : "null"));
                    mainActivity.fileChooserCallback.onReceiveValue(uris);
                    // Cleared after its single call, so a later result with no new chooser request
                    // falls through the null check above.
                    mainActivity.fileChooserCallback = null;
                }
                return;
            }
            default:
                // Keys are permission names and values tell whether each one was granted.
                Map<String, Boolean> map = (Map<String, Boolean>) obj;
                ArrayList<String> grantedPermissions = new ArrayList<>();
                ArrayList<String> deniedPermissions = new ArrayList<>();
                // Only WRITE_EXTERNAL_STORAGE sets these flags. If the map lacks it, both stay
                // false and the pending download and blob save are left untouched for a later
                // result.
                boolean storageGranted = false;
                boolean storageDenied = false;
                for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                    String permission = entry.getKey();
                    boolean granted = entry.getValue();
                    if (granted) {
                        Log.d("MainActivity", permission + " 已授予");
                        grantedPermissions.add(permission);
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                            storageGranted = true;
                        }
                    } else {
                        Log.d("MainActivity", permission + " 已拒絕");
                        deniedPermissions.add(permission);
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                            storageDenied = true;
                        }
                    }
                }
                // Each pending operation is retried once with its stored source, name and MIME
                // type, then cleared.
                if (storageGranted) {
                    if (mainActivity.pendingDownload != null) {
                        Log.d("MainActivity", "儲存權限已授予，重試標準下載...");
                        DownloadRequest downloadRequest = mainActivity.pendingDownload;
                        mainActivity.startDownload(downloadRequest.source, downloadRequest.name, downloadRequest.mimeType);
                        mainActivity.pendingDownload = null;
                    }
                    if (mainActivity.pendingBlobSave != null) {
                        Log.d("MainActivity", "儲存權限已授予，重試 blob 保存...");
                        DownloadRequest blobRequest = mainActivity.pendingBlobSave;
                        mainActivity.saveBase64Blob(blobRequest.source, blobRequest.name, blobRequest.mimeType);
                        mainActivity.pendingBlobSave = null;
                    }
                } else if (storageDenied) {
                    mainActivity.pendingDownload = null;
                    mainActivity.pendingBlobSave = null;
                }
                // The WebRTC request is judged by the current system permissions, not by this map,
                // so a permission granted before this request still counts.
                PermissionRequest permissionRequest = mainActivity.pendingPermissionRequest;
                if (permissionRequest != null) {
                    String[] resources = permissionRequest.getResources();
                    ArrayList<String> grantedResources = new ArrayList<>();
                    for (String resource : resources) {
                        // Only audio and video capture can be matched; any other resource is never
                        // added.
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            grantedResources.add(resource);
                        }
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            grantedResources.add(resource);
                        }
                    }
                    // All or nothing: with resources [audio, video] and only RECORD_AUDIO granted,
                    // the count is 1 of 2 and the whole request is denied.
                    if (grantedResources.size() == resources.length) {
                        Log.d("MainActivity", "授予 WebRTC 權限: " + Arrays.toString(grantedResources.toArray(new String[0])));
                        mainActivity.pendingPermissionRequest.grant(grantedResources.toArray(new String[0]));
                    } else {
                        Log.w("MainActivity", "拒絕 WebRTC 權限請求，因為並非所有必需的 Android 權限都已授予。已授予: " + grantedResources);
                        mainActivity.pendingPermissionRequest.deny();
                    }
                    // Cleared after either grant or deny so it is never answered twice.
                    mainActivity.pendingPermissionRequest = null;
                }
                // A storage denial shows the long storage toast and suppresses the general one.
                // Otherwise the short toast appears only if some permission was denied.
                if (storageDenied) {
                    Toast.makeText(mainActivity, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (deniedPermissions.isEmpty()) {
                        return;
                    }
                    Toast.makeText(mainActivity, R.string.permissions_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
