/*
 * Puts the engine service in the foreground with notification id 1, showing the given
 * notification.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.galbevex.fnb.tablet.EngineService;

public abstract class ForegroundNotifier
{
    public static void startForegroundNotification(EngineService service, Notification notification)
    {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
