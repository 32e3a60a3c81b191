package pellevan.saykit.core;

import android.os.Build;
import android.view.Window;

public abstract class WindowCutoutHelper {
    /**
     * Changes the window attributes in place. Below API 28 the window is left untouched.
     */
    public static final void enableDisplayCutout(Window window) {
        int i = Build.VERSION.SDK_INT;
        // 3 = LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, 1 = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        if (i >= 30) {
            window.getAttributes().layoutInDisplayCutoutMode = 3;
        } else if (i >= 28) {
            window.getAttributes().layoutInDisplayCutoutMode = 1;
        }
    }
}
