/*
 * Static helpers that cast a plain Object to android.graphics.drawable.Icon and return its
 * resource id, resource package, type or Uri. A non-Icon argument throws ClassCastException, and
 * the Icon getters are called exactly as given.
 */
package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

public abstract class IconAccessor {

    public static int getResId(Object obj) {
        // obj is of type android.graphics.drawable.Icon
        return ((Icon) obj).getResId();
    }

    public static String getResPackage(Object obj) {
        // obj is of type android.graphics.drawable.Icon
        return ((Icon) obj).getResPackage();
    }

    public static int getType(Object obj) {
        // obj is of type android.graphics.drawable.Icon
        return ((Icon) obj).getType();
    }

    public static Uri getUri(Object obj) {
        // obj is of type android.graphics.drawable.Icon
        return ((Icon) obj).getUri();
    }
}
