/*
 * Puts the engine service in the foreground with notification id 1, showing the given
 * notification.
 */
package unnamed;

import android.app.Notification;

import com.galbevex.fnb.tablet.EngineService;

public abstract class ForegroundNotifier
{
    public static void startForegroundNotification(EngineService service, Notification notification)
    {
        // 1073741824 is the specialUse foreground service type.
        service.startForeground(1, notification, 1073741824);
    }
}
