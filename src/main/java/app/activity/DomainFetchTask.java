/*
 * Looks up the chat's current domain over DNS-over-HTTPS and hands it to the activity, or, in its
 * other mode, shows a page's download error. The lookup asks each DOH_URLS entry in turn through
 * queryTxt. It stores the first domain it gets in the "domain_cfg" preferences together with the
 * time, then posts the domain to navResolver on the UI thread. The constructor used decides which
 * fields a run has: the lookup needs navResolver, the error toast needs message.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.webview.ActivityResultHandler;
import app.webview.BlobDownloadBridge;
import app.webview.NetworkConstants;

import cc.telteno.chat.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class DomainFetchTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final ActivityResultHandler navResolver;
    public final String message;

    public DomainFetchTask(MainActivity mainActivity, int type, ActivityResultHandler navResolver) {
        this.type = type;
        this.activity = mainActivity;
        this.navResolver = navResolver;
        this.message = null;
    }

    public DomainFetchTask(BlobDownloadBridge blobDownloadBridge, int type, String message) {
        this.type = type;
        this.activity = blobDownloadBridge.activity;
        this.navResolver = null;
        this.message = message;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // 5: the page's download error, on the UI thread; 3: the current domain, on NetworkConstants.EXECUTOR
        if (this.type == 5) {
            Toast.makeText(mainActivity, "下载出错: " + this.message, Toast.LENGTH_LONG).show();
            return;
        }
        // Servers are tried in array order. An empty answer or any exception moves on to the next
        // server, and the first domain found ends the run.
        for (String dohUrl : NetworkConstants.DOH_URLS) {
            try {
                String domain = queryTxt(dohUrl);
                if (TextUtils.isEmpty(domain)) {
                    Log.w("MainActivity", "DoH 未返回域名: " + dohUrl);
                    continue;
                }
                Log.i("MainActivity", "DoH 返回域名: " + domain + " (" + dohUrl + ")");
                // apply() writes in the background; cached_time is the epoch milliseconds at the
                // moment of caching.
                mainActivity.getSharedPreferences("domain_cfg", Context.MODE_PRIVATE).edit().putString("cached_domain", domain).putLong("cached_time", System.currentTimeMillis()).apply();
                ActivityResultHandler resolver = this.navResolver;
                // The callback runs on the main thread, since run() itself does not.
                mainActivity.runOnUiThread(() -> resolver.onActivityResult(domain));
                return;
            } catch (Exception e) {
                Log.w("MainActivity", "DoH 查询失败: " + dohUrl, e);
            }
        }
        // Nothing is posted here, so the page keeps the address it already has.
        Log.w("MainActivity", "所有 DoH 服务器均未返回域名，继续使用默认地址");
    }

    private static String queryTxt(String dohUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(dohUrl + "?name=" + NetworkConstants.DOMAIN_TXT_NAME + "&type=TXT").openConnection();
        // Connecting and each read wait at most 5000 ms before throwing, and the loop in run()
        // turns that into a move to the next server.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Accept", "application/dns-json");
        StringBuilder body = new StringBuilder();
        // getInputStream throws on an HTTP error status, so a server answering 404 counts as a
        // failure.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }
        JSONArray answers = new JSONObject(body.toString()).optJSONArray("Answer");
        // A reply with no "Answer" array gives null here, and the method returns null.
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            // 16: TXT, whose data comes in quotes
            if (answer.optInt("type") == 16) {
                // Every double quote is removed, then the ends are trimmed, so data written as
                // "abc" with its quotes becomes abc. Only the first TXT answer is used.
                return answer.optString("data").replace("\"", "").trim();
            }
        }
        return null;
    }
}
