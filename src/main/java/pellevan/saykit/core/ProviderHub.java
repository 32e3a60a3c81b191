/*
 * Bundles logging, exception handling, the device id provider, and the service client together
 * with its config.
 */
package pellevan.saykit.core;

public interface ProviderHub {
    Logger getLogger();

    ExceptionHandler getExceptionHandler();

    WinsDeviceIdProvider getWinsDeviceIdProvider();

    ServiceClient getServiceClient();

    ServiceConfig getServiceConfig();
}
