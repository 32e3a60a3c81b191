/*
 * Encrypts event bodies with AES-GCM into a framed byte array and reads them back, and also hashes
 * parameter lists with SHA-256 and Base64-encodes a fixed endpoint string. cipher writes the frame
 * and decipher parses it, and both use the fixed key from createKey, so output from one instance
 * decodes in any other. Any failure is logged, sent to the crash reporter and returned as null.
 */
package pellevan.saykit.core

import android.util.Base64

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import pellevan.saykit.internal.ServiceLocator

/**
 * Ciphers the stored event bodies and names the events endpoint.
 */
internal class AnalyticsCipher(val dependencies: ServiceLocator) {
    /**
     * These are getters, so each use reads the current logger or crash reporter from the service
     * locator.
     */
    private val logger get() = dependencies.logger
    private val crashReporter get() = dependencies.crashlytics.crashlytics

    fun getEndpointName(): String {
        val bytes = "sayendpoint_SayKitEvents".toByteArray(charset = Charsets.UTF_8)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun hashParams(params: ArrayList<Any>): String {
        // Elements go through toString, so [1, "a"] hashes "1,a" and an empty list hashes the
        // empty string.
        val input = params.joinToString(separator = ",")
        val md = MessageDigest.getInstance("SHA-256")
        val digestBytes = md.digest(input.toByteArray())
        // Each byte prints as unsigned two-digit lowercase hex, so -1 becomes "ff" and the 32-byte
        // digest becomes 64 characters.
        return digestBytes.joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
    }

    private val random = SecureRandom()

    // Layout: 16-byte MD5 of the plain body, 4-byte IV length, IV, ciphertext
    fun decipher(body: ByteArray): String? {
        try {
            val byteBuffer = ByteBuffer.wrap(body)
            val md5 = ByteArray(16)
            byteBuffer.get(md5)
            // The length is read as a 4-byte big-endian int. A body shorter than 20 bytes throws
            // here or above and ends in the catch.
            val ivLen = byteBuffer.int
            // Only lengths from 12 to 15 are accepted; cipher always writes 12.
            if (12 <= ivLen && ivLen < 16) {
                val iv = ByteArray(ivLen)
                byteBuffer.get(iv)
                val cipherText = ByteArray(byteBuffer.remaining())
                byteBuffer.get(cipherText)
                val secretKeySpec = createKey()
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, GCMParameterSpec(128, iv))
                // doFinal checks the 128-bit GCM tag at the end of the ciphertext and throws if
                // the key, nonce or data differ.
                val plainByteArray = cipher.doFinal(cipherText)
                val md5Digest = MessageDigest.getInstance("MD5")
                md5Digest.update(plainByteArray)
                val actualMd5 = md5Digest.digest()
                // A mismatch throws IllegalStateException, which the catch turns into a null
                // result.
                check(md5.contentEquals(actualMd5)) { "Body digests should be equal" }
                return String(plainByteArray, Charsets.UTF_8)
            } else {
                throw IllegalArgumentException("Invalid IV length")
            }
        } catch (e: Exception) {
            logger.exception("[AnalyticsCipher][decipher]", e)
            crashReporter.log("[AnalyticsCipher][decipher]")
            crashReporter.recordException(e)
            return null
        }
    }

    fun cipher(body: String): ByteArray? {
        try {
            // A fresh 12-byte nonce on each call, so equal bodies encrypt differently.
            val nonce = ByteArray(12)
            random.nextBytes(nonce)
            val secretKeySpec = AnalyticsCipher.createKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, GCMParameterSpec(128, nonce))
            val plainByteArray = body.toByteArray(Charsets.UTF_8)
            val cipheredByteArray = cipher.doFinal(plainByteArray)
            // The 32 extra bytes hold the 16-byte MD5, the 4-byte length and the 12-byte nonce;
            // doFinal's output already includes the tag.
            val byteBuffer = ByteBuffer.allocate(cipheredByteArray.size + 32)
            val md5Digest = MessageDigest.getInstance("MD5")
            md5Digest.update(plainByteArray)
            byteBuffer.put(md5Digest.digest())
            byteBuffer.putInt(nonce.size)
            byteBuffer.put(nonce)
            byteBuffer.put(cipheredByteArray)
            return byteBuffer.array()
        } catch (e: Exception) {
            logger.exception("[AnalyticsCipher][cipher] body=$body", e)
            crashReporter.log("[AnalyticsCipher][cipher]")
            crashReporter.recordException(e)
            return null
        }
    }

    private companion object {
        // The AES key is the XOR of both strings
        fun createKey(): SecretKeySpec {
            val key1 = "\"E#&@p,<,u+eE(]r(:(c`&h[88Z'u\$4;"
            val key2 = "p'N[)sy3Vh9h4K(VazA7_w#BmA?e!D4j"
            return SecretKeySpec(
                key1.toByteArray().mapIndexed { i, byte -> (byte.toInt() xor key2[i].toInt()).toByte() }
                    .toByteArray(), "AES"
            )
        }
    }
}
