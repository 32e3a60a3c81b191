/*
 * Holds global debug switches and a log helper that forwards messages to the service locator's
 * logger.
 */
package pellevan.saykit.core;

import pellevan.saykit.internal.ServiceLocator;

public abstract class DebugFlags {
    public static boolean sayKitDebug;
    public static final String DEBUG_FLAG_KEY;
    public static boolean debugEnabled;

    static {
        DEBUG_FLAG_KEY = "sayKitDebugFlag";
        // debugEnabled starts out true, while sayKitDebug keeps the default false.
        debugEnabled = true;
    }

    public static void log(String str) {
        ServiceLocator.INSTANCE.getLogger().log(str);
    }
}
