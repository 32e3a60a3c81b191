/*
 * Reads an Okio source to its end into a buffer, closes the source and decodes the bytes as UTF-8.
 */
package pellevan.saykit.core

import kotlin.io.use
import okio.Buffer
import okio.Source
import pellevan.shared.util.checkIsActive

object OkioSources {
    suspend fun readAllBytes(source: Source): ByteArray = source.use {
        Buffer().use { buffer ->
            do {
                // Checks cancellation before each read of up to 8192 bytes. The loop ends when
                // read returns -1 at the end of the source.
                checkIsActive()
            } while (source.read(buffer, 8192L) > 0L)
            buffer
        }
    }.readByteArray()

    suspend fun readString(source: Source): String = readAllBytes(source).decodeToString()
}
