package pellevan.saykit.internal

import okio.BufferedSource

/**
 * An answer read in full: its headers, names in lower case, and its body.
 */
class NetworkResponse(val headers: List<Pair<String, String>>, val body: BufferedSource?)
