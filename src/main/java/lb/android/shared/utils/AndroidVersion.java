package lb.android.shared.utils;

import android.os.Build;

/**
 * Helpers for checking the Android version of the device.
 */
public class AndroidVersion {
    /**
     * True on API level 14 and above; older devices return false.
     */
    public static boolean hasIceCream() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
