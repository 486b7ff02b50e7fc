/*
 * Handles WebView download requests in one of three ways, chosen by URL scheme. A blob: URL only
 * resolves inside the page that created it. So a script is injected that fetches the blob there,
 * reads it as a data URL, and passes the base64 part to the AndroidBlobDownloader interface,
 * falling back to the jsbridge saveBlobData handler. http and https URLs get a guessed MIME type
 * and go to MainActivity.startDownload. Any other scheme is offered to the system through an
 * ACTION_VIEW intent.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import cc.telteno.chat.MainActivity;
import cc.telteno.chat.R;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String extension;
        Log.d("MainActivity", "触发 onDownloadStart。 URL: " + url + ", MIME: " + mimeType + ", Disposition: " + contentDisposition + ", Length: " + contentLength);
        // The blob check runs first, so blob: URLs never reach the network or intent paths below.
        boolean isBlob = url.startsWith("blob:");
        MainActivity mainActivity = this.activity;
        if (isBlob) {
            Log.i("MainActivity", "处理 blob: URL 下载请求。");
            // The name is built from the URL, the Content-Disposition value and the MIME type.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // For an empty guess, a timestamped name is used: millis 1000 with "image/png" gives
            // "download_1000.png". An unknown MIME type gives no extension.
            if (TextUtils.isEmpty(fileName)) {
                String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                fileName = "download_" + System.currentTimeMillis() + (extensionFromMimeType != null ? "." + extensionFromMimeType : "");
            }
            // A name with no dot gets an extension when MimeTypeMap knows the type: "photo" with
            // "image/png" becomes "photo.png". A name that already has a dot is left as it is.
            if (!fileName.contains(".") && !TextUtils.isEmpty(mimeType) && (extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)) != null && !TextUtils.isEmpty(extension)) {
                fileName = fileName + "." + extension;
            }
            // Untyped blobs whose URL hints at an image are saved as JPEG
            if (TextUtils.isEmpty(mimeType) || mimeType.equals("application/octet-stream")) {
                // These keyword checks are case-sensitive and look at the whole URL.
                if (url.contains("image") || url.contains("img") || url.contains("photo")) {
                    if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".jpeg")) {
                        // The last extension is swapped: "file.bin" becomes "file.jpg", and "pic"
                        // becomes "pic.jpg".
                        fileName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg" : fileName.concat(".jpg");
                    }
                    // The MIME type is forced to JPEG even when the name already ended in .jpg or
                    // .jpeg.
                    mimeType = "image/jpeg";
                }
            }
            Log.d("MainActivity", "Blob 下载 - 确定的文件名: " + fileName + ", MIME类型: " + mimeType);
            // Each value is spliced into a single-quoted JavaScript string literal in the script
            // below, so each goes through MainActivity.escapeForJs first.
            final String escapedUrl = MainActivity.escapeForJs(url);
            final String escapedFileName = MainActivity.escapeForJs(fileName);
            // Inside the script the blob's own type wins. This MIME type is used only when
            // blob.type is empty. The base64 sent on is the text after the first comma of the data
            // URL.
            final String escapedMimeType = MainActivity.escapeForJs(mimeType);
            // Fetches the blob in the page, reads it as base64 and hands it to the native side
            final String scriptContent = "javascript:(function() {\n"
                    + "    console.log('正在获取blob: " + escapedUrl + "');\n"
                    + "    console.log('WebViewJavascriptBridge状态: ' + (typeof window.WebViewJavascriptBridge));\n"
                    + "    try {\n"
                    + "        fetch('" + escapedUrl + "').then(function(response) {\n"
                    + "            console.log('fetch响应状态: ' + response.status + ' ' + response.statusText);\n"
                    + "            if (!response.ok) {\n"
                    + "                throw new Error('网络响应不正常: ' + response.statusText);\n"
                    + "            }\n"
                    + "            return response.blob();\n"
                    + "        }).then(function(blob) {\n"
                    + "            console.log('获取到blob, 类型: ' + blob.type + ', 大小: ' + blob.size);\n"
                    + "            \n"
                    + "            // 处理文件名和MIME类型\n"
                    + "            let detectedMimeType = blob.type || '" + escapedMimeType + "';\n"
                    + "            let finalFileName = '" + escapedFileName + "';\n"
                    + "            \n"
                    + "            // 读取为Data URL\n"
                    + "            var reader = new FileReader();\n"
                    + "            reader.onloadend = function() {\n"
                    + "                console.log('FileReader onloadend触发, readyState: ' + reader.readyState);\n"
                    + "                if (reader.error) {\n"
                    + "                    console.error('FileReader错误:', reader.error);\n"
                    + "                    if (window.WebViewJavascriptBridge) {\n"
                    + "                        window.WebViewJavascriptBridge.callHandler('blobDownloadError', \n"
                    + "                            JSON.stringify({error: 'FileReader错误: ' + reader.error.message}), null);\n"
                    + "                    }\n"
                    + "                    return;\n"
                    + "                }\n"
                    + "                \n"
                    + "                let base64data = reader.result;\n"
                    + "                console.log('Base64数据长度: ' + (base64data ? base64data.length : 0));\n"
                    + "                // 提取base64部分\n"
                    + "                if (base64data && base64data.includes(',')) {\n"
                    + "                    base64data = base64data.substring(base64data.indexOf(',') + 1);\n"
                    + "                }\n"
                    + "                \n"
                    + "                // 发送到原生层 - 使用 AndroidBlobDownloader 接口（绕过jsbridge大小限制）\n"
                    + "                console.log('准备调用AndroidBlobDownloader, 接口存在: ' + !!window.AndroidBlobDownloader);\n"
                    + "                console.log('Base64数据长度(处理后): ' + (base64data ? base64data.length : 0));\n"
                    + "                if (window.AndroidBlobDownloader) {\n"
                    + "                    try {\n"
                    + "                        window.AndroidBlobDownloader.saveBase64Data(base64data, finalFileName, detectedMimeType);\n"
                    + "                        console.log('AndroidBlobDownloader.saveBase64Data调用已发送');\n"
                    + "                    } catch(err) {\n"
                    + "                        console.error('调用AndroidBlobDownloader错误:', err.message || err);\n"
                    + "                        window.AndroidBlobDownloader.reportError('调用错误: ' + (err.message || String(err)));\n"
                    + "                    }\n"
                    + "                } else {\n"
                    + "                    console.error('AndroidBlobDownloader接口不存在!');\n"
                    + "                    // 回退到jsbridge\n"
                    + "                    if (window.WebViewJavascriptBridge) {\n"
                    + "                        try {\n"
                    + "                            var payload = JSON.stringify({\n"
                    + "                                base64: base64data,\n"
                    + "                                filename: finalFileName,\n"
                    + "                                mimeType: detectedMimeType\n"
                    + "                            });\n"
                    + "                            window.WebViewJavascriptBridge.callHandler('saveBlobData', payload, null);\n"
                    + "                        } catch(e) { console.error('jsbridge回退也失败:', e); }\n"
                    + "                    }\n"
                    + "                }\n"
                    + "            };\n"
                    + "            \n"
                    + "            reader.onerror = function(e) {\n"
                    + "                console.error('FileReader.readAsDataURL错误:', e);\n"
                    + "                if (window.WebViewJavascriptBridge) {\n"
                    + "                    window.WebViewJavascriptBridge.callHandler('blobDownloadError', \n"
                    + "                        JSON.stringify({error: 'FileReader.readAsDataURL失败'}), null);\n"
                    + "                }\n"
                    + "            };\n"
                    + "            \n"
                    + "            console.log('开始读取blob为DataURL...');\n"
                    + "            reader.readAsDataURL(blob);\n"
                    + "        }).catch(function(error) {\n"
                    + "            console.error('获取或处理blob时出错:', error.message || error);\n"
                    + "            if (window.WebViewJavascriptBridge) {\n"
                    + "                window.WebViewJavascriptBridge.callHandler('blobDownloadError', \n"
                    + "                    JSON.stringify({error: '获取/处理错误: ' + (error.message || String(error))}), null);\n"
                    + "            }\n"
                    + "        });\n"
                    + "    } catch (e) {\n"
                    + "        console.error('执行blob下载脚本出错:', e.message || e);\n"
                    + "        if (window.WebViewJavascriptBridge) {\n"
                    + "            window.WebViewJavascriptBridge.callHandler('blobDownloadError', \n"
                    + "                JSON.stringify({error: '脚本错误: ' + (e.message || String(e))}), null);\n"
                    + "        }\n"
                    + "    }\n"
                    + "})();";
            // The function returns nothing and its work continues after fetch resolves, so the
            // callback gets only an empty immediate value. The saved file arrives later through
            // saveBase64Data. Errors arrive through reportError or the jsbridge blobDownloadError
            // handler.
            mainActivity.webView.evaluateJavascript(scriptContent, new EvalResultCallback(1));
            return;
        }
        // Only http and https URLs pass this check.
        if (URLUtil.isNetworkUrl(url)) {
            Log.i("MainActivity", "处理标准网络 URL 下载请求。");
            // Only an empty or octet-stream type is replaced. Any type the server gave is kept.
            String resolvedMimeType = mimeType;
            if (TextUtils.isEmpty(resolvedMimeType) || resolvedMimeType.equals("application/octet-stream")) {
                String lowerCase = url.toLowerCase();
                // Order matters and matching is by substring anywhere in the lowercased URL.
                // "a.jpg.png" resolves to image/jpeg, and "x?f=b.PNG" to image/png.
                if (lowerCase.contains(".jpg") || lowerCase.contains(".jpeg")) {
                    resolvedMimeType = "image/jpeg";
                } else if (lowerCase.contains(".png")) {
                    resolvedMimeType = "image/png";
                } else if (lowerCase.contains(".gif")) {
                    resolvedMimeType = "image/gif";
                } else if (lowerCase.contains(".webp")) {
                    resolvedMimeType = "image/webp";
                } else if (lowerCase.contains("image") || lowerCase.contains("img") || lowerCase.contains("photo")) {
                    resolvedMimeType = "image/jpeg";
                }
            }
            if (url.contains("/raw") && (resolvedMimeType == null || resolvedMimeType.equals("application/octet-stream"))) {
                resolvedMimeType = "image/jpeg";
            }
            Log.i("MainActivity", "预处理后的MIME类型: " + resolvedMimeType);
            // Passes the raw Content-Disposition value in the second position, not a guessed file
            // name.
            mainActivity.startDownload(url, contentDisposition, resolvedMimeType);
            return;
        }
        // Reached for any scheme other than blob, http or https, such as "mailto:".
        Log.w("MainActivity", "不支持的下载 URL 协议: ".concat(url));
        try {
            // Schemes other than http/https are handed to the system. Any failure, such as no app
            // for the scheme, ends in a toast instead of a crash.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when the call is made with an Activity context that may not be in the
            // foreground task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "无法处理非标准 URL: ".concat(url), e);
            Toast.makeText(mainActivity, R.string.error_no_app_for_download, Toast.LENGTH_SHORT).show();
        }
    }
}
