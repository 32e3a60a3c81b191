/*
 * Logger that writes to Android logcat at debug, warn and error levels, but only while the public
 * enabled flag is true. The flag starts false, so nothing is logged until a caller sets it.
 */
package pellevan.saykit.internal;

import android.util.Log;

import pellevan.saykit.core.Logger;

public final class SdkLoggerImpl implements Logger {
    public boolean enabled;

    /**
     * The tag carries the calling thread's name, for example "[SayKit][main]" on the main thread,
     * so each line shows which thread logged it.
     */
    public static String getTag() {
        return "[SayKit][" + Thread.currentThread().getName() + "]";
    }

    @Override
    public final void debug(String message) {
        if (!this.enabled) {
            return;
        }
        Log.d(getTag(), message);
    }

    public final void log(String message) {
        debug(message);
    }

    @Override
    public final void exception(String message, Throwable throwable) {
        if (!this.enabled) {
            return;
        }
        Log.e(getTag(), message, throwable);
    }

    @Override
    public final void error(String message) {
        if (!this.enabled) {
            return;
        }
        Log.e(getTag(), message);
    }

    @Override
    public final void warn(String message) {
        if (!this.enabled) {
            return;
        }
        Log.w(getTag(), message);
    }
}
