/*
 * Runs a chat web app inside a full-screen WebView and connects it to native Android features.
 * onCreate sets up edge-to-edge system bars and requests missing runtime permissions. It then
 * configures the WebView, registers JavaScript bridge handlers and injects console and WebRTC
 * monitoring scripts, and finally loads either a recently cached domain or the base URL while a
 * background task runs. Public fields such as callActive, pendingDownload and pendingBlobSave are
 * state shared with the listener and handler objects that receive this activity. Downloads go
 * through the system DownloadManager or are decoded from base64 into the Downloads folder, and the
 * audio helpers support a WebRTC call until endWebRtcCall undoes them.
 */
package cc.telteno.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import app.activity.HeadsetPlugReceiver;
import app.activity.DomainFetchTask;

import app.webview.BridgeMessageHandler;
import app.webview.ActivityToastRunnable;
import app.webview.WindowFlagRunnable;
import app.webview.ActivityResultHandler;
import app.webview.BlobDownloadBridge;
import app.webview.MainWebViewClient;
import app.webview.AppWebChromeClient;
import app.webview.DownloadRequest;
import app.webview.NetworkConstants;
import app.webview.WindowInsetsListener;
import app.webview.WebViewBackCallback;
import app.webview.DownloadHandler;
import app.webview.ImageLongClickListener;
import app.webview.WebConsoleHandler;
import app.webview.EvalResultCallback;
import app.webview.AudioFocusListener;
import app.webview.MainDialogClickListener;
import app.webview.MediaScanCompletedListener;

import bridge.DefaultBridgeHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Many fields are public because the listener, handler and runnable objects constructed with this
 * activity read and write them directly.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Loaded when no fresh cached domain exists, and loaded immediately while the background
     * domain task runs.
     */
    private static final String BASE_URL = "https://web.chathub.example";

    public BridgeWebView webView;
    /**
     * This class never reads or writes this callback itself; it is public so objects given this
     * activity can hold the page's file-chooser callback.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    public String targetUrl;

    /**
     * Launchers are registered in field initializers because AndroidX requires
     * registerForActivityResult to run before the activity reaches STARTED; registering later in
     * the lifecycle throws.
     */
    public final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));

    /**
     * Shared by the startup permission request and by the storage-permission gates in
     * startDownload and saveBase64Blob, so all of their results arrive at the same
     * ActivityResultHandler.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultHandler(this, 2));

    /**
     * Obtained in onCreate; every audio helper returns early while it is null.
     */
    public AudioManager audioManager;
    /**
     * Set only on API 26 and above by requestAudioFocus; releaseAudioFocus abandons this same
     * object, so it must not be replaced between request and release.
     */
    public AudioFocusRequest audioFocusRequest;
    /**
     * Set only on the pre-API-26 path of requestAudioFocus and passed to the legacy
     * abandonAudioFocus call.
     */
    public AudioFocusListener audioFocusListener;
    /**
     * The storage entry is requested only on API 28 and below; onCreate skips it on newer
     * versions.
     */
    public final ArrayList<String> requiredPermissions = new ArrayList<>(
            Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    public PermissionRequest pendingPermissionRequest;
    /**
     * Holds the arguments of a download deferred until storage permission is granted; it is filled
     * only when the permission gate in startDownload returns early.
     */
    public DownloadRequest pendingDownload = null;
    /**
     * Reuses DownloadRequest with the base64 data, file name and MIME type in the positions
     * startDownload fills with URL, Content-Disposition and MIME type.
     */
    public DownloadRequest pendingBlobSave = null;

    /**
     * Gates all audio-focus reactions: handleAudioFocusChange ignores every focus change while it
     * is false, onResume re-requests focus only when it is true, and endWebRtcCall does nothing
     * unless it is true.
     */
    public boolean callActive = false;
    public boolean mediaReady = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; the same instance must be used for
     * both calls.
     */
    public final HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver(1, this);

    /**
     * Order matters here: the window is made edge-to-edge before the content view is set, the
     * WebView is looked up only after setContentView, and settings, clients and bridge handlers
     * are all installed before the first loadUrl at the end.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw behind the status and navigation bars, which are made transparent
        // next; insets are then delivered to the listener set on the root view.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // True unless the night-mode bits equal UI_MODE_NIGHT_YES. In dark mode this gives false,
        // so the bars get light icons on a dark background; otherwise they get dark icons.
        boolean lightSystemBars = !((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        insetsController.setAppearanceLightStatusBars(lightSystemBars);
        insetsController.setAppearanceLightNavigationBars(lightSystemBars);
        setContentView(R.layout.activity_main);
        // Must follow setContentView; before the layout is inflated findViewById returns null.
        webView = findViewById(R.id.webView);

        View rootView = findViewById(R.id.main);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new WindowInsetsListener());

        // Registered with this activity as lifecycle owner, so the dispatcher removes the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new WebViewBackCallback(this, true, 1));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Collects only the permissions not yet granted, so a user who already granted everything
        // sees no dialog.
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    // Storage permission is added only up to API 28 (Pie); from API 29 it is
                    // logged and skipped, so it never reaches the request array.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        permissionsToRequest.add(permission);
                        Log.d(TAG, "需要為 API <= 28 請求 WRITE_EXTERNAL_STORAGE");
                    } else {
                        Log.d(TAG, "請求了 WRITE_EXTERNAL_STORAGE，但在 API 29+ 上執行 - 可能不需要或無法完全運作。");
                    }
                } else {
                    permissionsToRequest.add(permission);
                    Log.d(TAG, "需要請求權限: " + permission);
                }
            } else {
                Log.d(TAG, "權限已授予: " + permission);
            }
        }

        // Launching with an empty array would still go through the permission contract, so the
        // launch is skipped when nothing is missing.
        if (!permissionsToRequest.isEmpty()) {
            Log.i(TAG, "請求權限: " + permissionsToRequest);
            permissionLauncher.launch(permissionsToRequest.toArray(new String[0]));
        } else {
            Log.i(TAG, "所有初始所需權限均已授予。");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Allows call audio and media to start from script without a tap on the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Blocks http subresources on https pages instead of loading them silently.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView instance, which is why the view is passed
        // in.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new MainWebViewClient(this, webView));
        webView.setWebChromeClient(new AppWebChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        webView.setOnLongClickListener(new ImageLongClickListener(this));

        // The object becomes window.AndroidBlobDownloader for page scripts. The platform exposes
        // an injected interface only after the next page load, and the loadUrl calls at the end of
        // onCreate provide that load.
        webView.addJavascriptInterface(new BlobDownloadBridge(this), "AndroidBlobDownloader");

        // Wraps console.log and console.error so their first argument is sent through the bridge
        // to 'logHandler', with error messages prefixed by "ERROR: ". JSON.stringify failures fall
        // back to String(message), and the original console functions are still called with all
        // arguments. Forwarding happens only while window.WebViewJavascriptBridge exists.
        webView.evaluateJavascript("(function() {" + "   if (typeof console !== 'undefined') {" + "       var originalLog = console.log;" + "       console.log = function(message) {" + "           if (window.WebViewJavascriptBridge) {" + "              var msgStr = ''; try { msgStr = JSON.stringify(message); } catch(e) { msgStr = String(message); }" + "               window.WebViewJavascriptBridge.callHandler('logHandler', msgStr, null);" + "           }" + "           originalLog.apply(console, arguments);" + "       };" + "       var originalError = console.error;" + "       console.error = function(message) {" + "           if (window.WebViewJavascriptBridge) {" + "              var msgStr = ''; try { msgStr = JSON.stringify(message); } catch(e) { msgStr = String(message); }" + "               window.WebViewJavascriptBridge.callHandler('logHandler', 'ERROR: ' + msgStr, null);" + "           }" + "           originalError.apply(console, arguments);" + "       };" + "       console.log('Console logging bridge initialized.');" + "    }" + "})();", null);

        // Handler names must match exactly the strings passed to callHandler by the injected
        // scripts; a misspelled name would send the message to the default handler instead.
        webView.registerHandler("logHandler", new WebConsoleHandler(0));
        webView.registerHandler("submitFromWeb", new BridgeMessageHandler(this, 1));
        webView.registerHandler("saveBlobData", new BridgeMessageHandler(this, 2));
        webView.registerHandler("blobDownloadError", new BridgeMessageHandler(this, 3));

        webView.registerHandler("webrtcStatusChanged", new BridgeMessageHandler(this, 4));
        webView.registerHandler("webrtcConnected", new BridgeMessageHandler(this, 5));
        webView.registerHandler("webrtcDisconnected", new BridgeMessageHandler(this, 6));
        webView.registerHandler("webrtcRequestingMicrophone", new WebConsoleHandler(1));
        webView.registerHandler("webrtcMicrophoneAccess", new BridgeMessageHandler(this, 7));
        webView.registerHandler("webrtcAudioTrackAdded", new WebConsoleHandler(2));

        // Receives bridge messages sent without a handler name or with a name not registered
        // above.
        webView.setDefaultHandler(new DefaultBridgeHandler());

        Log.d(TAG, "WebViewJavascriptBridge 設定完成。");

        webView.registerHandler("openDownloadManager", new BridgeMessageHandler(this, 0));

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // From API 33 a receiver can be registered with RECEIVER_NOT_EXPORTED, which refuses
        // broadcasts from other apps while protected system broadcasts such as headset plug events
        // still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(headsetReceiver, headsetFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(headsetReceiver, headsetFilter);
        }
        Log.d(TAG, "已注册耳机插拔广播接收器");

        // Defines window.webRTCHandler, whose pause, resume and stop functions toggle or stop the
        // collected audio tracks; lowerVolume only logs. The RTCPeerConnection constructor is
        // wrapped to keep the latest connection, forward every state change to
        // 'webrtcStatusChanged', and signal 'webrtcConnected' or, for disconnected, failed or
        // closed, 'webrtcDisconnected'. Copying the original prototype keeps instanceof checks
        // working. getUserMedia is wrapped to report microphone requests and results, and it
        // rethrows errors so page code still sees them.
        webView.evaluateJavascript("(function() {\n" + "    // 创建全局webRTCHandler对象用于管理音频状态\n" + "    window.webRTCHandler = {\n" + "        pauseAudio: function() {\n" + "            console.log('Native请求: 暂停音频');\n" + "            if (this.peerConnection && this.audioTracks) {\n" + "                this.audioTracks.forEach(track => track.enabled = false);\n" + "            }\n" + "        },\n" + "        resumeAudio: function() {\n" + "            console.log('Native请求: 恢复音频');\n" + "            if (this.peerConnection && this.audioTracks) {\n" + "                this.audioTracks.forEach(track => track.enabled = true);\n" + "            }\n" + "        },\n" + "        stopAudio: function() {\n" + "            console.log('Native请求: 停止音频');\n" + "            if (this.peerConnection && this.audioTracks) {\n" + "                this.audioTracks.forEach(track => {\n" + "                    track.enabled = false;\n" + "                    if (typeof track.stop === 'function') track.stop();\n" + "                });\n" + "            }\n" + "        },\n" + "        lowerVolume: function() {\n" + "            console.log('Native请求: 降低音量');\n" + "            // 实现降低音量的逻辑\n" + "        },\n" + "        peerConnection: null,\n" + "        audioTracks: []\n" + "    };\n" + "\n" + "    // 监视RTCPeerConnection创建\n" + "    if (typeof RTCPeerConnection !== 'undefined') {\n" + "        const originalRTCPeerConnection = window.RTCPeerConnection;\n" + "        window.RTCPeerConnection = function() {\n" + "            const pc = new originalRTCPeerConnection(...arguments);\n" + "            console.log('RTCPeerConnection已创建');\n" + "            \n" + "            // 存储peerConnection引用\n" + "            window.webRTCHandler.peerConnection = pc;\n" + "            \n" + "            // 监听连接状态变化\n" + "            pc.addEventListener('connectionstatechange', function() {\n" + "                console.log('RTCPeerConnection状态变化:', pc.connectionState);\n" + "                if (window.WebViewJavascriptBridge) {\n" + "                    window.WebViewJavascriptBridge.callHandler('webrtcStatusChanged',\n" + "                        JSON.stringify({state: pc.connectionState}), null);\n" + "                }\n" + "                \n" + "                // 根据连接状态通知Native层\n" + "                if (pc.connectionState === 'connected') {\n" + "                    if (window.WebViewJavascriptBridge) {\n" + "                        window.WebViewJavascriptBridge.callHandler('webrtcConnected',\n" + "                            JSON.stringify({hasAudio: window.webRTCHandler.audioTracks.length > 0}), null);\n" + "                    }\n" + "                } else if (pc.connectionState === 'disconnected' || \n" + "                           pc.connectionState === 'failed' || \n" + "                           pc.connectionState === 'closed') {\n" + "                    if (window.WebViewJavascriptBridge) {\n" + "                        window.WebViewJavascriptBridge.callHandler('webrtcDisconnected', null, null);\n" + "                    }\n" + "                }\n" + "            });\n" + "            \n" + "            // 监听音轨添加\n" + "            pc.addEventListener('track', function(event) {\n" + "                console.log('接收到媒体轨道:', event.track.kind);\n" + "                if (event.track.kind === 'audio') {\n" + "                    window.webRTCHandler.audioTracks.push(event.track);\n" + "                    if (window.WebViewJavascriptBridge) {\n" + "                        window.WebViewJavascriptBridge.callHandler('webrtcAudioTrackAdded', null, null);\n" + "                    }\n" + "                }\n" + "            });\n" + "            \n" + "            return pc;\n" + "        };\n" + "        window.RTCPeerConnection.prototype = originalRTCPeerConnection.prototype;\n" + "    }\n" + "    \n" + "    // 监视getUserMedia API (用于获取麦克风访问)\n" + "    if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {\n" + "        const originalGetUserMedia = navigator.mediaDevices.getUserMedia;\n" + "        navigator.mediaDevices.getUserMedia = function(constraints) {\n" + "            console.log('getUserMedia请求:', JSON.stringify(constraints));\n" + "            if (constraints && constraints.audio) {\n" + "                if (window.WebViewJavascriptBridge) {\n" + "                    window.WebViewJavascriptBridge.callHandler('webrtcRequestingMicrophone', null, null);\n" + "                }\n" + "            }\n" + "            return originalGetUserMedia.apply(this, arguments).then(function(stream) {\n" + "                // 保存本地音频轨道\n" + "                if (constraints && constraints.audio) {\n" + "                    const audioTracks = stream.getAudioTracks();\n" + "                    if (audioTracks.length > 0) {\n" + "                        window.webRTCHandler.audioTracks = \n" + "                            window.webRTCHandler.audioTracks.concat(audioTracks);\n" + "                        if (window.WebViewJavascriptBridge) {\n" + "                            window.WebViewJavascriptBridge.callHandler('webrtcMicrophoneAccess',\n" + "                                JSON.stringify({granted: true}), null);\n" + "                        }\n" + "                    }\n" + "                }\n" + "                return stream;\n" + "            }).catch(function(error) {\n" + "                console.error('getUserMedia错误:', error.name);\n" + "                if (window.WebViewJavascriptBridge) {\n" + "                    window.WebViewJavascriptBridge.callHandler('webrtcMicrophoneAccess',\n" + "                        JSON.stringify({granted: false, error: error.name}), null);\n" + "                }\n" + "                throw error;\n" + "            });\n" + "        };\n" + "    }\n" + "    \n" + "    console.log('WebRTC监视脚本已注入');\n" + "})();", new EvalResultCallback(0));

        Log.d(TAG, "載入 URL: " + targetUrl);

        // A missing cached_time reads as 0, which makes any cached domain look far older than the
        // limit.
        SharedPreferences domainPrefs = getSharedPreferences("domain_cfg", MODE_PRIVATE);
        long cachedAt = domainPrefs.getLong("cached_time", 0);
        String cachedDomain = domainPrefs.getString("cached_domain", null);
        // The cached domain is only used within two hours of being cached
        if (TextUtils.isEmpty(cachedDomain) ||
                System.currentTimeMillis() - cachedAt >= 2 * 60 * 60 * 1000) {
            // The limit is 7,200,000 ms. A domain cached at time T is still used at T + 7,199,999
            // but is dropped at exactly T + 7,200,000, because the check uses >=.
            cachedDomain = null;
        }

        // With a fresh cached domain, no background task is started.
        if (!TextUtils.isEmpty(cachedDomain)) {
            targetUrl = "https://" + cachedDomain;
            Log.i(TAG, "使用缓存域名: " + targetUrl);
            webView.loadUrl(targetUrl);
        } else {
            // The base URL is shown immediately instead of waiting for the network. The
            // DomainFetchTask then runs on NetworkConstants.EXECUTOR, off the main thread, and is
            // given an ActivityResultHandler.
            targetUrl = BASE_URL;
            webView.loadUrl(targetUrl);

            ActivityResultHandler navResolver = new ActivityResultHandler(this, 0);
            DomainFetchTask fetchTask = new DomainFetchTask(this, 3, navResolver);
            NetworkConstants.EXECUTOR.execute(fetchTask);
        }
    }

    /**
     * Tries the system downloads screen first. If no activity handles it, the method falls back to
     * viewing the Downloads directory path with the "resource/folder" type, and shows a toast when
     * that also finds no handler. Only ActivityNotFoundException is caught at each step.
     * FLAG_ACTIVITY_NEW_TASK is set on both intents.
     */
    public final void openDownloadsFolder() {
        try {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i(TAG, "已打开系统下载管理器");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "无法直接打开下载管理器，尝试备用方法", e);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Uri downloadUri = Uri.parse(downloadDir.getPath());
                intent.setDataAndType(downloadUri, "resource/folder");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.i(TAG, "已打开下载文件夹");
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "无法打开下载文件夹", ex);
                Toast.makeText(this, R.string.error_unable_to_open_download_manager, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static so a focus listener can call it with the activity. Each known change is logged,
     * ignored when no call is active, and otherwise mapped to a webRTCHandler function. For
     * example, LOSS_TRANSIENT during a call runs pauseAudio, which disables the tracks, and a
     * later GAIN runs resumeAudio to re-enable them. Other codes such as AUDIOFOCUS_GAIN_TRANSIENT
     * fall into the final branch and run nothing.
     */
    public static void handleAudioFocusChange(MainActivity activity, int focusChange) {
        String script;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Log.d(TAG, "音频焦点: LOSS_TRANSIENT_CAN_DUCK");
            if (!activity.callActive) return;
            // Each script checks that the function exists first, so it does nothing on a page
            // where the WebRTC script is absent.
            script = "if(window.webRTCHandler && typeof window.webRTCHandler.lowerVolume === 'function') { window.webRTCHandler.lowerVolume(); }";
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d(TAG, "音频焦点: LOSS_TRANSIENT");
            if (!activity.callActive) return;
            script = "if(window.webRTCHandler && typeof window.webRTCHandler.pauseAudio === 'function') { window.webRTCHandler.pauseAudio(); }";
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(TAG, "音频焦点: LOSS");
            if (!activity.callActive) return;
            script = "if(window.webRTCHandler && typeof window.webRTCHandler.stopAudio === 'function') { window.webRTCHandler.stopAudio(); }";
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.d(TAG, "音频焦点: GAIN");
            if (!activity.callActive) return;
            script = "if(window.webRTCHandler && typeof window.webRTCHandler.resumeAudio === 'function') { window.webRTCHandler.resumeAudio(); }";
        } else {
            return;
        }
        activity.webView.evaluateJavascript(script, null);
    }

    /**
     * Escapes text for a quoted JavaScript string literal and returns an empty string for null.
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again. For example, a'b\ becomes a\'b\\.
     */
    public static String escapeForJs(String raw) {
        if (raw == null) return "";
        return raw.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Builds a new request on every call and overwrites the previous one. The result is only
     * logged, so a denied request leaves the call running without focus.
     */
    public final void requestAudioFocus() {
        if (audioManager == null) return;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Voice-communication usage and speech content describe the stream as call audio to
            // the system.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(new AudioFocusListener(this, 1)).build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
            Log.d(TAG, "音频焦点请求结果: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "已授予" : "已拒绝"));
        } else {
            audioFocusListener = new AudioFocusListener(this, 2);
            // The legacy API needs the stream type; STREAM_VOICE_CALL matches the call audio
            // requested on newer versions.
            result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            Log.d(TAG, "音频焦点请求结果(旧版API): " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "已授予" : "已拒绝"));
        }
    }

    public final void releaseAudioFocus() {
        if (audioManager == null) return;
        // Uses the stored AudioFocusRequest when one was built; otherwise it goes through the
        // legacy API with the stored listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        Log.d(TAG, "已释放音频焦点");
    }

    public final void setSpeakerphoneEnabled(boolean enabled) {
        if (audioManager != null) {
            // Passing false routes output back to the earpiece.
            audioManager.setSpeakerphoneOn(enabled);
            Log.d(TAG, "音频输出已切换到" + (enabled ? "扬声器" : "听筒"));
        }
    }

    /**
     * SCO is started before it is marked on, and stopped before it is marked off, in both
     * directions.
     */
    public final void setBluetoothScoEnabled(boolean enabled) {
        if (audioManager != null) {
            if (enabled) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                Log.d(TAG, "已启用蓝牙SCO");
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                Log.d(TAG, "已禁用蓝牙SCO");
            }
        }
    }

    /**
     * Clearing callActive first makes repeated calls return immediately, so overlapping end
     * signals tear down only once. Audio routing is reset directly, while window flags and the
     * toast are posted with runOnUiThread. That call runs the work at once on the main thread and
     * queues it from any other thread.
     */
    public final void endWebRtcCall() {
        if (!callActive) return;
        Log.i(TAG, "WebRTC音频通话已结束");
        callActive = false;

        releaseAudioFocus();

        setSpeakerphoneEnabled(false);

        runOnUiThread(new WindowFlagRunnable(this, false, 0));

        setBluetoothScoEnabled(false);

        runOnUiThread(new ActivityToastRunnable(this, 1));
    }

    /**
     * Resolves a file name and MIME type for a URL and queues the download with DownloadManager.
     * The name comes from URLUtil's guess, which a Content-Disposition name overrides, and a
     * generic name is regenerated when the MIME type is specific. The MIME type comes from the
     * argument, then the file name's extension, then the URL's extension or keywords. Finally the
     * extension is made to match the MIME type, and the name is checked to stay inside Downloads.
     */
    public final void startDownload(String url, String contentDisposition, String mimeType) {
        String filenameFromCDValue = null;

        // On API 28 and below without storage permission, the arguments are stored in
        // pendingDownload and permission is requested; nothing is queued on this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "API " + Build.VERSION.SDK_INT + " 上的 DownloadManager 需要 WRITE_EXTERNAL_STORAGE 權限");
            pendingDownload = new DownloadRequest(url, contentDisposition, mimeType);
            permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            Toast.makeText(this, R.string.storage_permission_needed_to_download, Toast.LENGTH_SHORT).show();
            return;
        }

        DownloadManager.Request request;
        try {
            // DownloadManager.Request accepts only http and https URIs and throws
            // IllegalArgumentException otherwise, so blob: or data: URLs end here with a toast.
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "DownloadManager 的無效 URL: " + url, e);
            Toast.makeText(getApplicationContext(), R.string.error_download_invalid_url, Toast.LENGTH_SHORT).show();
            return;
        }

        String guessedFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        Log.d(TAG, "下载初始信息 - URL: " + url);
        Log.d(TAG, "下载初始信息 - 内容描述: " + (contentDisposition != null ? contentDisposition : "null"));
        Log.d(TAG, "下载初始信息 - MIME类型: " + (mimeType != null ? mimeType : "null"));
        Log.d(TAG, "下载初始信息 - 猜测文件名: " + guessedFileName);

        String filenameToUse = guessedFileName;

        // filename*= takes precedence over filename=. For example, with attachment;
        // filename="a.pdf"; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf the result is résumé.pdf.
        if (!TextUtils.isEmpty(contentDisposition)) {
            try {
                String[] parts = contentDisposition.split(";");
                String filenameFromCD_RFC5987 = null;
                String filenameFromCD_Standard = null;

                for (String part : parts) {
                    part = part.trim();
                    if (part.startsWith("filename*=")) {
                        String value = part.substring("filename*=".length());
                        int firstQuote = value.indexOf("'");
                        if (firstQuote != -1) {
                            int secondQuote = value.indexOf("'", firstQuote + 1);
                            if (secondQuote != -1) {
                                // The text after the second quote is the percent-encoded name. If
                                // decoding fails, the still-encoded text is kept. URLDecoder also
                                // turns '+' into a space.
                                String encodedFileName = value.substring(secondQuote + 1);
                                filenameFromCD_RFC5987 = encodedFileName;
                                try {
                                    filenameFromCD_RFC5987 = URLDecoder.decode(encodedFileName, "UTF-8");
                                } catch (Exception e) {
                                    Log.w(TAG, "URL解码filename*失败", e);
                                }
                            }
                        }
                    } else if (part.startsWith("filename=")) {
                        filenameFromCD_Standard = part.substring("filename=".length());
                        // Quotes are removed only when the value both starts and ends with a
                        // double quote.
                        if (filenameFromCD_Standard.startsWith("\"") && filenameFromCD_Standard.endsWith("\"")) {
                            filenameFromCD_Standard = filenameFromCD_Standard.substring(1, filenameFromCD_Standard.length() - 1);
                        }
                    }
                }

                if (filenameFromCD_RFC5987 != null && !filenameFromCD_RFC5987.isEmpty()) {
                    filenameFromCDValue = filenameFromCD_RFC5987;
                    Log.d(TAG, "从Content-Disposition提取文件名(RFC5987): " + filenameFromCDValue);
                } else if (filenameFromCD_Standard != null && !filenameFromCD_Standard.isEmpty()) {
                    filenameFromCDValue = filenameFromCD_Standard;
                    Log.d(TAG, "从Content-Disposition提取文件名(标准): " + filenameFromCDValue);
                }
            } catch (Exception e) {
                Log.e(TAG, "解析Content-Disposition时出错", e);
            }

            if (!TextUtils.isEmpty(filenameFromCDValue)) {
                filenameToUse = filenameFromCDValue;
                Log.d(TAG, "使用Content-Disposition中的文件名: " + filenameToUse);

                String fileExtension = null;
                // An extension is taken only when the last dot is neither first nor last. For
                // example, report.PDF gives pdf after lowercasing, while .bashrc and name. give
                // none.
                if (!TextUtils.isEmpty(filenameToUse) && filenameToUse.lastIndexOf('.') > 0 && filenameToUse.lastIndexOf('.') < filenameToUse.length() - 1) {
                    fileExtension = filenameToUse.substring(filenameToUse.lastIndexOf('.') + 1);
                }
                if (!TextUtils.isEmpty(fileExtension)) {
                    String mimeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                    // The MIME type from the name replaces the given one only when the given one
                    // is empty or application/octet-stream.
                    if (!TextUtils.isEmpty(mimeFromExt) && (TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream"))) {
                        Log.d(TAG, "从Content-Disposition文件名推断MIME类型: " + mimeFromExt);
                        mimeType = mimeFromExt;
                    }
                }
            }
        }

        // A specific MIME type with a name ending in .bin or without a dot gives a new name such
        // as download_<current millis>.png, discarding the old base name.
        if ((filenameToUse.endsWith(".bin") || !filenameToUse.contains(".")) && !TextUtils.isEmpty(mimeType) && !mimeType.equals("application/octet-stream")) {
            String extFromMIME = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (!TextUtils.isEmpty(extFromMIME)) {
                filenameToUse = "download_" + System.currentTimeMillis() + "." + extFromMIME;
                Log.d(TAG, "生成新文件名: " + filenameToUse);
            }
        }

        // When the type is still generic, it is inferred from the URL's extension, then from
        // "/raw" in the URL, then from image, img or photo anywhere in the URL, query string
        // included. Each later step runs only if the earlier ones left the type generic.
        if (TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream")) {
            String urlExt = MimeTypeMap.getFileExtensionFromUrl(url);
            if (!TextUtils.isEmpty(urlExt)) {
                String mimeFromUrl = MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlExt);
                if (!TextUtils.isEmpty(mimeFromUrl)) {
                    Log.d(TAG, "从URL推断MIME类型: " + mimeFromUrl);
                    mimeType = mimeFromUrl;
                }
            }

            if ((TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream")) && url.contains("/raw")) {
                Log.d(TAG, "URL含有raw关键词，推断为图片: image/jpeg");
                mimeType = "image/jpeg";
            }

            if ((TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream")) && (url.contains("image") || url.contains("img") || url.contains("photo"))) {
                Log.d(TAG, "URL包含图片关键词，假设为图片: image/jpeg");
                mimeType = "image/jpeg";
            }
        }

        String extensionFromMime;
        if (!TextUtils.isEmpty(mimeType)) {
            extensionFromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            Log.d(TAG, "从MIME类型获取扩展名: " + extensionFromMime);
        } else {
            extensionFromMime = "";
        }

        // A name whose extension differs from the MIME type's has its last extension replaced. For
        // example, report.txt with application/pdf becomes report.pdf. A name whose only dot is at
        // index 0 keeps its full text and gains the new extension.
        if (!TextUtils.isEmpty(extensionFromMime)) {
            if (!filenameToUse.toLowerCase().endsWith("." + extensionFromMime.toLowerCase())) {
                int lastDotIndex = filenameToUse.lastIndexOf(".");
                if (lastDotIndex > 0) {
                    filenameToUse = filenameToUse.substring(0, lastDotIndex);
                }
                filenameToUse += "." + extensionFromMime;
            }
        } else if (!filenameToUse.contains(".")) {
            String fallbackUrlExt = MimeTypeMap.getFileExtensionFromUrl(url);
            if (!TextUtils.isEmpty(fallbackUrlExt)) {
                filenameToUse += "." + fallbackUrlExt;
            } else if (mimeType != null) {
                if (mimeType.startsWith("image/")) filenameToUse += ".jpg";
                else if (mimeType.startsWith("video/")) filenameToUse += ".mp4";
                else if (mimeType.startsWith("audio/")) filenameToUse += ".mp3";
                else if (mimeType.equals("application/pdf")) filenameToUse += ".pdf";
                else if (mimeType.contains("text/")) filenameToUse += ".txt";
                else filenameToUse += ".dat";
            }
        }

        Log.d(TAG, "DownloadManager - 最终文件名: " + filenameToUse + ", MIME类型: " + mimeType);

        if (!TextUtils.isEmpty(mimeType)) {
            request.setMimeType(mimeType);
        }
        request.setTitle(filenameToUse);
        request.setDescription("正在下载文件...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        try {
            // DownloadManager makes its own HTTP request, so the WebView's cookies for this URL
            // are copied into a header to let downloads that need the session succeed. A failure
            // here is only logged and the download proceeds without cookies.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                request.addRequestHeader("Cookie", cookie);
                Log.d(TAG, "已添加 Cookie 到下载请求");
            }
        } catch (Exception e) {
            Log.w(TAG, "获取 Cookie 失败", e);
        }

        try {
            File publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Content-Disposition names can contain path segments. A name such as ../x.pdf
            // resolves outside Downloads and is rejected before anything is queued.
            if (!isInsideDirectory(publicDownloadsDir, new File(publicDownloadsDir, filenameToUse))) {
                Log.e(TAG, "文件名无效: " + filenameToUse);
                Toast.makeText(getApplicationContext(), R.string.error_download_enqueue_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filenameToUse);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                // The returned ID is only logged, so this class does not track the download after
                // it is queued.
                long downloadId = downloadManager.enqueue(request);
                Log.i(TAG, "透过 DownloadManager 将下载加入队列。文件名: " + filenameToUse + ", ID: " + downloadId);

                Toast.makeText(getApplicationContext(), getString(R.string.download_started_filename, filenameToUse), Toast.LENGTH_LONG).show();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("下载已开始").setMessage("文件\"" + filenameToUse + "\"正在下载中。下载完成后是否打开下载管理器查看？").setPositiveButton("查看下载", new MainDialogClickListener(this, 1)).setNegativeButton("稍后再说", null).show();
            } else {
                Log.e(TAG, "DownloadManager 服务不可用。");
                Toast.makeText(getApplicationContext(), R.string.error_download_manager_unavailable, Toast.LENGTH_SHORT).show();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "无法设置下载目标。请检查外部存储状态。", e);
            Toast.makeText(getApplicationContext(), R.string.error_download_set_destination_storage, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "使用 DownloadManager 加入下载队列时出错", e);
            Toast.makeText(getApplicationContext(), R.string.error_download_enqueue_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes a base64 payload and writes it straight into the public Downloads folder without
     * DownloadManager. It uses the same extension-matching rules as startDownload and checks
     * containment before writing. The whole payload is decoded into one array, so 4 MB of base64
     * becomes about 3 MB of bytes held in memory.
     */
    public final void saveBase64Blob(String base64Data, String fileName, String mimeType) {
        // Mirrors the permission gate in startDownload and parks the arguments in pendingBlobSave.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "在 API " + Build.VERSION.SDK_INT + " 上保存檔案需要 WRITE_EXTERNAL_STORAGE 權限");
            pendingBlobSave = new DownloadRequest(base64Data, fileName, mimeType);
            permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            Toast.makeText(this, R.string.storage_permission_needed_cannot_download_save, Toast.LENGTH_SHORT).show();
            return;
        }

        String actualMimeType = mimeType;

        String finalFileName = fileName;

        try {
            // Throws IllegalArgumentException on malformed input, which the outer catch turns into
            // the invalid-data toast.
            byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Log.d(TAG, "Base64 解碼成功。資料長度: " + fileBytes.length);

            // An empty name becomes download_<current millis> before the extension logic adds a
            // suffix.
            if (TextUtils.isEmpty(finalFileName)) {
                finalFileName = "download_" + System.currentTimeMillis();
            }

            // An empty MIME type becomes application/octet-stream, so later string checks never
            // see null.
            if (TextUtils.isEmpty(actualMimeType)) {
                actualMimeType = "application/octet-stream";
            }

            String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(actualMimeType);

            if (!TextUtils.isEmpty(extensionFromMimeType)) {
                if (!finalFileName.toLowerCase().endsWith("." + extensionFromMimeType.toLowerCase())) {
                    int lastDotIndex = finalFileName.lastIndexOf(".");
                    if (lastDotIndex > 0) {
                        finalFileName = finalFileName.substring(0, lastDotIndex);
                    }
                    finalFileName += "." + extensionFromMimeType;
                }
            } else if (!finalFileName.contains(".")) {
                if (actualMimeType.startsWith("image/")) {
                    finalFileName += ".jpg";
                } else if (actualMimeType.startsWith("video/")) {
                    finalFileName += ".mp4";
                } else if (actualMimeType.startsWith("audio/")) {
                    finalFileName += ".mp3";
                } else if (actualMimeType.equals("application/pdf")) {
                    finalFileName += ".pdf";
                } else if (actualMimeType.contains("text/")) {
                    finalFileName += ".txt";
                } else {
                    finalFileName += ".dat";
                }
            }

            Log.d(TAG, "Blob保存 - 最终文件名: " + finalFileName + ", MIME类型: " + actualMimeType);

            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The directory is created when missing; if creation fails, nothing is written.
            if (!downloadsDir.exists()) {
                if (!downloadsDir.mkdirs()) {
                    Log.e(TAG, "创建 Downloads 目录失败。");
                    Toast.makeText(this, R.string.error_download_create_directory_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            File outputFile = new File(downloadsDir, finalFileName);
            // Rejects names whose canonical path leaves Downloads, for example ../a.txt.
            if (!isInsideDirectory(downloadsDir, outputFile)) {
                Log.e(TAG, "文件名无效: " + finalFileName);
                Toast.makeText(this, R.string.error_saving_file, Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "尝试将文件保存到: " + outputFile.getAbsolutePath());

            // A file with the same name is truncated and overwritten, because the stream is opened
            // without append. try-with-resources closes the stream even when the write fails.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(fileBytes);
                Log.i(TAG, "文件保存成功: " + finalFileName);
                Toast.makeText(this, getString(R.string.file_saved_to_downloads_filename, finalFileName), Toast.LENGTH_LONG).show();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("文件已保存").setMessage("文件\"" + finalFileName + "\"已保存到下载文件夹。是否打开下载管理器查看？").setPositiveButton("查看下载", new MainDialogClickListener(this, 0)).setNegativeButton("稍后再说", null).show();

                // Asks the media scanner to index the new file so media apps can list it.
                // Completion goes to MediaScanCompletedListener.
                MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()}, new String[]{actualMimeType}, new MediaScanCompletedListener());

            } catch (IOException e) {
                Log.e(TAG, "写入文件时出错: " + finalFileName, e);
                Toast.makeText(this, R.string.error_saving_file, Toast.LENGTH_SHORT).show();
            }

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "解码文件 " + finalFileName + " 的 Base64 数据时出错", e);
            Toast.makeText(this, R.string.error_invalid_base64_data, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "保存 Base64 数据时发生意外错误: " + finalFileName, e);
            Toast.makeText(this, R.string.error_saving_file_details, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The base path gets a
     * trailing separator, so /x/Download2/a is not taken as inside /x/Download, and the directory
     * itself does not count as inside. An IOException from resolving the paths propagates to the
     * caller's general catch.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * pauseTimers is global and pauses layout, parsing and JavaScript timers for every WebView in
     * the process; onResume must call resumeTimers to undo it. The null check covers the field
     * cleared in onDestroy.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }

        // During an active call, each resume requests audio focus again, building a new request.
        if (callActive) {
            requestAudioFocus();
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so that failure is logged
     * instead of stopping the remaining cleanup. The WebView is blanked, its loading stopped and
     * its clients detached before destroy, so no callback reaches the finished activity. The field
     * is then nulled so the null checks in onPause and onResume skip it.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            Log.e(TAG, "取消注册耳机广播接收器时出错", e);
        }

        if (callActive) {
            releaseAudioFocus();
            callActive = false;
        }

        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

}
