/*
 * The localization answer of the local server, built from server/localization.json (language ->
 * version and translations). The request names the languages it wants: those in its "hash"
 * (language -> version it has) and its "lng". Each of them whose version differs from the one in
 * the hash is sent; when none is, the answer is a single 0 byte. The table: u8 1, i32
 * compression (1, gzip), the keys as one block, then per language its u8-long name, its
 * translations as one block in the keys' order ("" where it has none) and its 8-byte version.
 * A block is an i32 length and the gzip of strings, each an u16 byte length and UTF-8.
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.GZIPOutputStream
import pellevan.saykit.core.CompressionType

object LocalizationTable {
    fun answer(request: LocalServer.Request): ByteArray {
        val languages = LocalizationTable::class.java.getResourceAsStream("/server/localization.json")!!
            .reader().use { JsonParser.parseReader(it).asJsonObject }
        val body = JsonParser.parseString(request.body).asJsonObject
        val known = body.getAsJsonObject("hash") ?: JsonObject()
        val wanted = known.keySet() + listOfNotNull(body.get("lng")?.asString)
        val changed = languages.entrySet().filter { (language, data) ->
            language in wanted && known.get(language)?.asString != data.asJsonObject.get("version").asString
        }
        val table = ByteArrayOutputStream()
        val out = DataOutputStream(table)
        if (changed.isEmpty()) {
            out.writeByte(0)
            return table.toByteArray()
        }
        val keys = changed.flatMap { (_, data) -> data.asJsonObject.getAsJsonObject("translations").keySet() }.distinct()
        out.writeByte(1)
        out.writeInt(CompressionType.GZIP.id)
        out.writeBlock(keys)
        for ((language, data) in changed) {
            val translations = data.asJsonObject.getAsJsonObject("translations")
            val name = language.encodeToByteArray()
            out.writeByte(name.size)
            out.write(name)
            out.writeBlock(keys.map { translations.get(it)?.asString ?: "" })
            out.write(data.asJsonObject.get("version").asString.encodeToByteArray())
        }
        return table.toByteArray()
    }

    private fun DataOutputStream.writeBlock(strings: List<String>) {
        val compressed = ByteArrayOutputStream()
        DataOutputStream(GZIPOutputStream(compressed)).use { block ->
            for (string in strings) {
                val bytes = string.encodeToByteArray()
                block.writeShort(bytes.size)
                block.write(bytes)
            }
        }
        writeInt(compressed.size())
        write(compressed.toByteArray())
    }
}
