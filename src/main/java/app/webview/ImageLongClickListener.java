package app.webview;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import cc.telteno.chat.MainActivity;

/**
 * Offers to save the image under a long press. A network URL and a data: URL each get a confirm
 * dialog whose save button runs SaveImageClickListener with mode 0 or 1. True is returned only
 * when a dialog is shown, so other long presses keep their default handling.
 */
public final class ImageLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public ImageLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        // The cast assumes this listener is set only on a WebView.
        WebView.HitTestResult hitTestResult = ((WebView) view).getHitTestResult();
        String extra = hitTestResult.getExtra();
        if ((hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) && extra != null) {
            // Only the first 100 characters are logged, since a data: URL can hold an entire
            // image.
            Log.d("MainActivity", "偵測到圖片長按。類型: " + hitTestResult.getType() + ", 來源: " + extra.substring(0, Math.min(extra.length(), 100)) + "...");
            if (URLUtil.isNetworkUrl(extra)) {
                new AlertDialog.Builder(mainActivity).setTitle("保存图片").setMessage("要将此网络图片保存到下载文件夹吗？").setPositiveButton("保存", new SaveImageClickListener(mainActivity, extra, 0)).setNegativeButton("取消", null).show();
                return true;
            }
            if (extra.startsWith("data:")) {
                new AlertDialog.Builder(mainActivity).setTitle("保存图片").setMessage("要将此内嵌图片保存到下载文件夹吗？").setPositiveButton("保存", new SaveImageClickListener(mainActivity, extra, 1)).setNegativeButton("取消", null).show();
                return true;
            }
        }
        return false;
    }
}
