/*
 * Pads a view by the system bar insets each time insets are applied.
 */
package app.webview;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The activity draws edge to edge: keep its content clear of the system bars
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // This replaces any padding the view had from its layout; each call sets it anew, so
        // changes in the bars are followed.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // Returned unconsumed, so child views still get the same insets.
        return insets;
    }
}
