package pellevan.saykit.core;

/**
 * Reading INDEX is inlined as a compile-time constant, so it does not run this initializer.
 */
public abstract class Constants {
    public static final int INDEX = 0;

    static {
        // touches the registry so that it is initialised
        ServiceRegistry registry = ServiceRegistry.INSTANCE;
    }
}
