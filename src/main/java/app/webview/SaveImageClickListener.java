/*
 * Confirms a long-pressed image save. mode picks between handing the source URL to startDownload
 * and decoding an inline data URL through saveBase64Blob. Both paths pass null for the name,
 * leaving it to MainActivity.
 */
package app.webview;

import android.content.DialogInterface;

import cc.telteno.chat.MainActivity;

public final class SaveImageClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String source;
    public final int mode;

    public SaveImageClickListener(MainActivity mainActivity, String source, int mode) {
        this.activity = mainActivity;
        this.source = source;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String source = this.source;
        // 0: a network image URL is downloaded; 1: a data: URL ("data:image/png;base64,....") is saved
        if (this.mode == 0) {
            this.activity.startDownload(source, null, null);
            return;
        }
        int comma = source.indexOf(',');
        // For "data:image/png;base64,..." the comma is at index 21. Characters 5 to 21 give
        // "image/png;base64", and the part before ";" is image/png. The payload is everything
        // after the comma.
        String mimeType = source.substring("data:".length(), comma).split(";")[0];
        this.activity.saveBase64Blob(source.substring(comma + 1), null, mimeType);
    }
}
