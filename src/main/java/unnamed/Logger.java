/*
 * Writes a warning with a message and the object it concerns to the log.
 */
package unnamed;

import android.util.Log;

public abstract class Logger
{
    public static void log(String message, Object subject)
    {
        Log.w("Galbevex", message + subject);
    }
}
