package tv.vhx.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Tells whether the device draws an on-screen navigation bar.
 */
public class NavigationBarHelper {

    /** The system's own setting ("config_showNavigationBar"); false where it has none. */
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the resource is missing, so the check avoids a
        // Resources.NotFoundException.
        return id > 0 && resources.getBoolean(id);
    }
}
