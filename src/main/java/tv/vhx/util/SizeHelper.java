package tv.vhx.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes: whether the device is a tablet, and its dimensions in pixels.
 */
public class SizeHelper {

    /**
     * This is the same 600dp threshold as Device.type. Keep them equal so both agree on what a
     * tablet is.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /** The shorter side of the screen, in pixels. */
    public static int getSmallerScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is the same in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** The height of a 16:9 picture as wide as the screen, in pixels. */
    public static int getWideScreenHeight(Context context) {
        // The multiplication comes first in integer arithmetic: 1080 px wide gives 9720 / 16 = 607
        // px, rounded down.
        return context.getResources().getDisplayMetrics().widthPixels * 9 / 16;
    }

    /** dp in pixels. */
    public static int getPixels(Context context, int dp) {
        // For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The longer side of the screen, in pixels. */
    public static int getBiggerScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
