/*
 * Forwards each audio focus change to the static MainActivity.handleAudioFocusChange, along with
 * the activity given at construction.
 */
package app.webview;

import android.media.AudioManager;

import cc.telteno.chat.MainActivity;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int type;
    public final MainActivity activity;

    public AudioFocusListener(MainActivity mainActivity, int type) {
        this.type = type;
        this.activity = mainActivity;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        MainActivity.handleAudioFocusChange(this.activity, focusChange);
    }
}
