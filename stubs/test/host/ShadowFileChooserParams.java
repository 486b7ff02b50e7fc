/*
 * Stand-in for a piece of the Android host that Robolectric lacks: with no WebView provider,
 * WebChromeClient.FileChooserParams.parseResult throws. This shadow reads the picked file from
 * the chooser's result intent. Given to a test with @Config(shadows = ShadowFileChooserParams.class).
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
