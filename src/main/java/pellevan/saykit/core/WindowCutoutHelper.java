/*
 * Lets a window draw into the display cutout area, choosing the mode by Android version.
 */
package pellevan.saykit.core;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public abstract class WindowCutoutHelper {
    /**
     * Android 11 and later use ALWAYS, 9 and 10 use SHORT_EDGES, and older versions are left
     * unchanged; the LayoutParams object returned by getAttributes is modified in place.
     */
    public static final void enableDisplayCutout(Window window) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.R) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (sdkInt >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
