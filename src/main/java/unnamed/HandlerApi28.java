/*
 * Handler creation that needs API 28.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerApi28
{
    /** A Handler whose messages are asynchronous, so sync barriers do not hold them back. */
    public static Handler createAsync(Looper looper)
    {
        return Handler.createAsync(looper);
    }
}
