/*
 * Installs a process-wide uncaught-exception handler that chains onto whichever default handler
 * was installed before it.
 */
package pellevan.saykit.core;

import kotlin.jvm.functions.Function1;

public final class UncaughtHandler implements ExceptionHandlerHook {
    public static final void dispatch(Function1 callback, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, Thread thread, Throwable throwable) {
        // The callback runs first. If it throws, the earlier handler is never reached. A null
        // earlier handler means nothing more happens.
        callback.invoke(throwable);
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    // Reports the crash to the callback, then hands it on to the previously installed handler.
    public final void install(Function1 callback) {
        // Captured before replacement so the chain keeps it; installing twice makes the second
        // wrapper call the first one.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> dispatch(callback, defaultUncaughtExceptionHandler,
                thread, throwable));
    }
}
