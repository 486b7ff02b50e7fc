/*
 * Checks that back steps through web history before closing the activity, and that system-bar
 * insets become padding on the root view.
 */
package cc.telteno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

public class WindowTest extends AppTestBase {
    @Test
    public void backGoesThroughWebHistoryThenLeaves() {
        start();
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, back calls goBack once and the activity stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The count stays at 1, which proves that back with no history does not call goBack but
        // finishes the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarsPadTheRootView() {
        start();
        View root = activity.findViewById(R.id.main);
        // Top and bottom insets of 63 and 126 are given, so the padding must equal them exactly.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build());
        assertEquals(63, root.getPaddingTop());
        assertEquals(126, root.getPaddingBottom());
    }
}
