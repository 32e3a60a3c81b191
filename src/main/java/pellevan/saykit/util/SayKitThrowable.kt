package pellevan.saykit.util

/**
 * An error that the SDK reports to the crash reporter with its own context in the message.
 */
class SayKitThrowable(message: String, cause: Throwable? = null) : Exception(message, cause)
