/*
 * Handles messages the page sends over jsbridge, with one instance per message kind and type
 * picking the branch. Most branches parse data as JSON and act on MainActivity. They open the
 * downloads folder, save a base64 blob, show a download error, start or end the WebRTC call, or
 * record whether the page got the microphone. A JSONException is caught once at the end and logged
 * with the raw data; parsing comes first in each branch, so a bad payload changes no state.
 */
package app.webview;

import android.util.Log;
import android.widget.Toast;

import cc.telteno.chat.MainActivity;

import com.github.lzyzsd.jsbridge.BridgeHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeMessageHandler implements BridgeHandler {
    public final MainActivity activity;
    public final int type;

    public BridgeMessageHandler(MainActivity mainActivity, int type) {
        this.activity = mainActivity;
        this.type = type;
    }

    @Override
    public final void handle(String data) {
        MainActivity mainActivity = this.activity;
        try {
            switch (this.type) {
                case 0:
                    mainActivity.openDownloadsFolder();
                    return;
                case 1:
                    Log.i("MainActivity", "收到网页提交的数据: " + data);
                    return;
                case 2: {
                    // The jsbridge fallback of the blob download script: {base64, filename, mimeType}
                    JSONObject payload = new JSONObject(data);
                    // baseName keeps only the last path part, as BridgeTest shows: the filename
                    // "../shared/minutes.txt" is saved as minutes.txt. A missing filename or
                    // mimeType is passed on as null.
                    mainActivity.saveBase64Blob(payload.optString("base64"), BlobDownloadBridge.baseName(payload.optString("filename", null)), payload.optString("mimeType", null));
                    return;
                }
                case 3: {
                    // With no "error" key, optString gives "", so the toast ends right after the
                    // colon.
                    String error = new JSONObject(data).optString("error");
                    Log.e("MainActivity", "Blob 下载出错: " + error);
                    Toast.makeText(mainActivity, "下载失败: " + error, Toast.LENGTH_LONG).show();
                    return;
                }
                case 4:
                    Log.i("MainActivity", "WebRTC 连接状态: " + new JSONObject(data).optString("state"));
                    return;
                case 5:
                    // The call starts: the mirror of MainActivity.endWebRtcCall
                    if (mainActivity.callActive) return;
                    Log.i("MainActivity", "WebRTC音频通话已开始, hasAudio: " + new JSONObject(data).optBoolean("hasAudio"));
                    mainActivity.callActive = true;
                    mainActivity.requestAudioFocus();
                    mainActivity.setSpeakerphoneEnabled(true);
                    // Window flags are changed on the UI thread; runOnUiThread runs the runnable
                    // at once if already there.
                    mainActivity.runOnUiThread(new WindowFlagRunnable(mainActivity, true, 1));
                    return;
                case 6:
                    mainActivity.endWebRtcCall();
                    return;
                default: {
                    JSONObject access = new JSONObject(data);
                    // A missing "granted" key reads as false.
                    mainActivity.mediaReady = access.optBoolean("granted");
                    Log.i("MainActivity", "麦克风访问: " + (mainActivity.mediaReady ? "已允许" : "被拒绝 " + access.optString("error")));
                }
            }
        } catch (JSONException e) {
            Log.e("MainActivity", "无法解析桥接数据: " + data, e);
        }
    }
}
