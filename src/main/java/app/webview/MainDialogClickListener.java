/*
 * Click listener for the dialogs shown after a save. Every click opens the downloads folder
 * through MainActivity, whatever the type or the button index in which. DownloadTest checks this
 * with the positive button.
 */
package app.webview;

import android.content.DialogInterface;

import cc.telteno.chat.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int type;

    public MainDialogClickListener(MainActivity mainActivity, int type) {
        this.activity = mainActivity;
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // "查看下载" after a blob save (0) or a queued download (1)
        this.activity.openDownloadsFolder();
    }
}
