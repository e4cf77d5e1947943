/*
 * Window calls of API 30: the app draws behind the system bars and pads for them itself.
 */
package unnamed;

import android.view.Window;

public abstract class WindowDecor
{
    public static void disableDecorFit(Window window)
    {
        window.setDecorFitsSystemWindows(false);
    }
}
