package pellevan.saykit.core

import pellevan.saykit.internal.SdkLoggerImpl

/**
 * Writes a log line marked with the class and the method it comes from, with the throwable if
 * there is one.
 */
internal object Log {
    fun log(logger: SdkLoggerImpl, tag: String, method: String, message: String, throwable: Throwable? = null) {
        if (throwable == null) {
            logger.log("[$tag][$method] $message")
        } else {
            logger.exception("[$tag][$method] $message", throwable)
        }
    }
}
