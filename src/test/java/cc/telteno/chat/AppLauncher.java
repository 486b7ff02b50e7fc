/*
 * Lets the app run without a device. main runs the run() test through JUnitCore, which keeps
 * AppTestBase's Robolectric runner, prints any failure traces and exits with the result. The test
 * sends the log to stdout, publishes a domain, starts MainActivity and waits for the lookup before
 * printing the loaded URL.
 */
package cc.telteno.chat;

import static org.robolectric.Shadows.shadowOf;

import app.webview.NetworkConstants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): runs MainActivity in Robolectric, the Android host here, with its
 * log on the console and the domain lookup pointed at the DoH stand-in from stubs/.
 * Usage: mvn -B -q test-compile exec:exec@start
 */
public class AppLauncher extends AppTestBase {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 means passed. The explicit exit also ends the JVM while the worker thread of
        // NetworkConstants.EXECUTOR, which is not a daemon, is still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        doh.putTxt(NetworkConstants.DOMAIN_TXT_NAME, "chat.chathub.example");
        start();
        // Without this wait, the printed URL would be the default one rather than the looked-up
        // domain.
        awaitLookup();
        System.out.println("MainActivity started; WebView shows " + shadowOf(webView).getLastLoadedUrl());
    }
}
