package pellevan.saykit.core

private class CallRemoteConfigUpdatedCallback() {
    suspend fun run() {
        with (RemoteConfigManager.updatedCallback) {
            val message = "[RemoteConfigManager][callRemoteConfigUpdatedCallback] hasCallback=${this != null}"
            ServiceLocator.logger.value.i(message)
            // A null callback is only logged. A throwing callback is logged, tracked and recorded,
            // and the exception is not rethrown.
            try {
                this?.invoke()
            } catch (e: Throwable) {
                ServiceLocator.logger.value.e(message, e)
                ServiceLocator.eventTracker.value.track("sk_exception", details = message, error = e.message)
                (ServiceLocator.crashReporter.value as FirebaseCrashReporter).crashlytics.recordException(e)
            }
        }
    }
}
