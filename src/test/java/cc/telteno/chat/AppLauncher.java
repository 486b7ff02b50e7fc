package cc.telteno.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.webview.NetworkConstants;

import doh.DohStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The start command (README): runs MainActivity in Robolectric, the Android host here, with its
 * log on the console and the domain lookup pointed at the DoH stand-in from stubs/.
 * Usage: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DohStandIn doh = new DohStandIn();
        doh.putTxt(NetworkConstants.DOMAIN_TXT_NAME, "chat.chathub.example");
        Arrays.fill(NetworkConstants.DOH_URLS, doh.url());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NetworkConstants.EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity started; WebView shows " + shadowOf(activity.webView).getLastLoadedUrl());
        doh.stop();
    }
}
