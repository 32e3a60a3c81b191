package pellevan.saykit.core;

/**
 * sayKitDebug starts false and debugEnabled starts true. log writes through the shared SayKit
 * logger.
 */
public abstract class DebugFlags {
    public static boolean sayKitDebug;
    public static final String DEBUG_FLAG_KEY;
    public static boolean debugEnabled;

    static {
        SayKitServices services = SayKitServices.INSTANCE;
        DEBUG_FLAG_KEY = "sayKitDebugFlag";
        debugEnabled = true;
    }

    public static void log(String str) {
        ((LoggerImpl) (Logger) SayKitServices.logger.getValue()).log(str);
    }
}
