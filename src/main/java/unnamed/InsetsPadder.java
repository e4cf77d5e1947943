/*
 * Applies system-bar insets as view padding. For example, a 24px status bar and a 48px navigation
 * bar give top padding 24 and bottom padding 48.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPadder implements View.OnApplyWindowInsetsListener
{
    // Pads the view by the system-bar insets so its content sits between the bars.
    @Override public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
    {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
