/*
 * Makes ids: each call returns a new random UUID as text.
 */
package pellevan.shared.common

import java.util.UUID

class IdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
