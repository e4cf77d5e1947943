/*
 * Returns the app-specific external media directories for the given Context.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public abstract class MediaDirs {

    public static File[] externalMediaDirs(Context c) {
        return c.getExternalMediaDirs();
    }
}
