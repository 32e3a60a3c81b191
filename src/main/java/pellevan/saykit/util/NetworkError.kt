package pellevan.saykit.util

import java.io.IOException

/**
 * A request that got no answer, or an answer other than 2xx.
 */
class NetworkError(message: String, cause: Throwable? = null) : IOException(message, cause)
