/*
 * Keeps up to three dictionaries of translations and answers key lookups from them.
 * loadInitialLocalizations fills them from files in the remote config directory, or else from
 * bundled assets that are then copied there. fetchRemoteLocalizations asks the server for a
 * compressed binary table, replaces the dictionaries whose languages it contains and writes them
 * back to those files. publishStoredFiles then emits the paths of the files that exist.
 * refreshLocalizations runs the three in that order, and the dictionaries are plain vars shared
 * between these suspend calls and get.
 */
package pellevan.saykit.internal

import com.github.luben.zstd.ZstdInputStream
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.BufferedSource
import okio.GzipSource
import okio.buffer
import okio.source
import org.brotli.dec.BrotliInputStream
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.core.CompressionType
import pellevan.saykit.core.RequestParamsBuilder
import pellevan.saykit.util.NetworkError
import pellevan.saykit.util.SayKitThrowable
import pellevan.shared.util.trimOrNullIfBlank

class LocalizationManagerImpl(val dependencies: ServiceLocator) {

    companion object {
        /**
         * The bundled asset for a language, e.g. "en" gives saykit_localization_en.json.
         */
        private fun assetFileName(language: String) =
            "saykit_localization_$language.json"

        /**
         * Reads a big-endian 4-byte id and maps it through CompressionType.fromId; an id it does
         * not know ends the read with IllegalStateException.
         */
        @Throws(IOException::class)
        private fun BufferedSource.readCompressionType() =
            readInt().let { value ->
                CompressionType.fromId(value) ?: throw IllegalStateException("Unknown compression type ($value)")
            }

        /**
         * Each of p1 to p5 that is not null replaces only the first literal occurrence of its own
         * placeholder, in order 1 to 5; e.g. "{1} of {2}" with "3" and "5" gives "3 of 5", while
         * with p2 null it gives "3 of {2}".
         */
        private fun formatPlaceholders(
            translation: String,
            p1: String?,
            p2: String?,
            p3: String?,
            p4: String?,
            p5: String?
        ): String = translation
            .let {
                p1?.let { value ->
                    it.replaceFirst("{1}", value)
                } ?: it
            }
            .let {
                p2?.let { value ->
                    it.replaceFirst("{2}", value)
                } ?: it
            }
            .let {
                p3?.let { value ->
                    it.replaceFirst("{3}", value)
                } ?: it
            }
            .let {
                p4?.let { value ->
                    it.replaceFirst("{4}", value)
                } ?: it
            }
            .let {
                p5?.let { value ->
                    it.replaceFirst("{5}", value)
                } ?: it
            }

        /**
         * Maps each language to its version for the load event, e.g. an en and a fr dictionary
         * give one property for en and one for fr; dictionaries without a version are left out.
         */
        private fun fillJsonObject(localizations: List<LocalizationData>, jsonObject: JsonObject) {
            localizations.forEach { localization ->
                val version = localization.version ?: return@forEach
                // A second dictionary of the same language overwrites the version the first one
                // put here.
                jsonObject.addProperty(localization.language, version)
            }
        }
    }

    // Read on each use, so a load after an override follows the new language.
    private val languageConfig get() = dependencies.languageManager.config()
    /**
     * Computed once at construction from the language manager's default locale, English, so this
     * is "en"; unlike languageConfig it does not follow overrides.
     */
    private val defaultLanguage = languageConfigSource().defaultLocale().language
    /**
     * A set, so repeats collapse: with SDK language "fr" and system and default language both
     * "en", it holds "fr" and "en", in that order.
     */
    val prioritizedLanguages get() = setOf(languageConfig.sdkLanguage, languageConfig.primaryLanguage, defaultLanguage)

    /**
     * Loaded for languageConfig.primaryLanguage, which the language manager fills with the system
     * language.
     */
    private var currentLocalization: LocalizationData? = null
    /**
     * Loaded for fallbackLanguage, which the language manager fills with the SDK's current
     * language, and only while it differs from the primary one; get consults it first.
     */
    private var fallbackLocalization: LocalizationData? = null
    /**
     * Loaded for the default language only while the primary one differs from it.
     */
    private var defaultLocalization: LocalizationData? = null
    /**
     * Read-only views of the three dictionaries above.
     */
    val primaryDictionary get() = currentLocalization
    val secondaryDictionary get() = fallbackLocalization
    val fallbackDictionary get() = defaultLocalization

    private val coroutineContexts get() = dependencies.coroutineContexts
    private fun languageConfigSource() = dependencies.languageManager
    private fun networkClient() = dependencies.networkClient
    private fun tracker() = dependencies.eventSender
    /**
     * Errors go to the logger's exception, not out as events, even though the helper hangs off the
     * event sender.
     */
    private fun EventSenderImpl.logError(message: String, throwable: Throwable) = dependencies.logger.exception(message, throwable)
    /**
     * A tracker event with the duration in int1, value in extra1 and info in extra2.
     */
    private fun EventSenderImpl.trackEvent(key: String, value: String? = null, info: String? = null, duration: Long = 0) =
        logEvent(key, int1 = duration, extra1 = value, extra2 = info)
    private fun crashReporter() = dependencies.crashlytics.crashlytics
    private fun FirebaseCrashlytics.record(throwable: Throwable) = recordException(throwable)

    // The last paths stay for a collector that comes later.
    val localizationPaths = MutableSharedFlow<Set<String>>(replay = 1)

    /**
     * A failed request leaves the dictionaries as they are, but a table that cannot be decoded
     * throws out of this method from readLocalizationTable.
     */
    suspend fun fetchRemoteLocalizations() {
        val appKey = dependencies.appKey.value
        val url: HttpUrl = HttpUrl.Builder()
            .scheme("https")
            .host("app.vendor.example")
            .addPathSegment("localization")
            .addPathSegment(appKey)
            .build()

        // Tells the server which versions are already held, keyed by language; dictionaries of the
        // same language share one entry, the later one winning.
        val params = mutableMapOf<String, String?>()
        currentLocalization?.let {
            params[it.language] = it.version
        }
        fallbackLocalization?.let {
            params[it.language] = it.version
        }
        defaultLocalization?.let {
            params[it.language] = it.version
        }

        val json = RequestParamsBuilder(dependencies).buildJson(params)
        // The load event's duration runs from here, so it covers both the request and the
        // decoding.
        val startedAt = dependencies.currentDuration.value
        withContext(coroutineContexts.io) {
            // use closes the response source after decoding, also when decoding throws.
            requestJson(url, json)?.use { it.readLocalizationTable() }
        }?.let { localizations ->
            localizations.find { it.language == languageConfig.primaryLanguage }?.let { localization ->
                currentLocalization = localization
                storeLocalization(localization)
            }
            // A fallback language equal to the primary one is not kept twice; the primary
            // dictionary already holds it.
            if (languageConfig.primaryLanguage != languageConfig.fallbackLanguage) {
                localizations.find { it.language == languageConfig.fallbackLanguage }?.let { localization ->
                    fallbackLocalization = localization
                    storeLocalization(localization)
                }
            }
            // Likewise the default dictionary is only replaced while it is a language of its own.
            if (languageConfig.primaryLanguage != defaultLanguage) {
                localizations.find { it.language == defaultLanguage }?.let { localization ->
                    defaultLocalization = localization
                    storeLocalization(localization)
                }
            }
            // Logged with every language the server sent, matched or not.
            logLoadEvent(dependencies.currentDuration.value - startedAt, localizations)
        }
    }

    /**
     * A dictionary that fails to serialize stays in memory only, and its file keeps its old
     * content.
     */
    private suspend fun storeLocalization(localization: LocalizationData) {
        val json = serializeLocalization(localization) ?: return
        withContext(coroutineContexts.io) {
            writeFileToStorage(localizationFile(localization.language), json)
        }
    }

    /**
     * Returns null on malformed JSON after logging it and recording it, with the whole JSON text,
     * to the crash reporter, so loadLocalization can fall back to the asset.
     */
    private fun deserializeLocalization(json: String, source: String): LocalizationData? {
        return try {
            dependencies.gson.fromJson(json, LocalizationData::class.java)
        } catch (throwable: Throwable) {
            tracker().logError(
                "deserializeLocalization: source=$source jsonLength=${json.length}",
                throwable
            )
            crashReporter().record(
                throwable = SayKitThrowable(
                    message = "[LocalizationManager][deserializeLocalization] source=$source " +
                        " jsonLength=${json.length} json=$json",
                    cause = throwable
                )
            )
            null
        }
    }

    /**
     * One file per language, e.g. localization_en.json, in the directory the remote config
     * directory holds at the time of the call.
     */
    private fun localizationFile(language: String): File {
        return File(dependencies.remoteConfigDirectory.directory.value, "localization_$language.json")
    }

    /**
     * Storage wins over the asset: the asset is read only when the file is missing, unreadable or
     * does not decode, and is copied to storage only when it decodes, so the next load finds it
     * there.
     */
    private suspend fun loadLocalization(language: String): LocalizationData? {
        val file = localizationFile(language)
        return readFileFromStorage(file)?.let { json ->
            deserializeLocalization(json, source = "storage")
        } ?: readFileFromAssets(assetFileName(language))?.let { json ->
            deserializeLocalization(json, source = "assets")?.also {
                writeFileToStorage(file, json)
            }
        }
    }

    /**
     * Runs the loads one after another on the io context; a language found nowhere leaves its
     * dictionary null rather than failing the load.
     */
    suspend fun loadInitialLocalizations() {
        currentLocalization = withContext(coroutineContexts.io) {
            loadLocalization(languageConfig.primaryLanguage)
        }

        if (languageConfig.fallbackLanguage != languageConfig.primaryLanguage) {
            fallbackLocalization = withContext(coroutineContexts.io) {
                loadLocalization(languageConfig.fallbackLanguage)
            }
        } else {
            // The language may have changed since the last load: a dictionary not loaded again
            // is dropped.
            fallbackLocalization = null
        }
        if (languageConfig.primaryLanguage != defaultLanguage) {
            defaultLocalization = withContext(coroutineContexts.io) {
                loadLocalization(defaultLanguage)
            }
        } else {
            defaultLocalization = null
        }

        // Throws IllegalStateException only when no language could be loaded from storage or
        // assets; one dictionary is enough.
        check(
            currentLocalization != null ||
                fallbackLocalization != null ||
                defaultLocalization != null
        ) {
            "Localizations is empty"
        }
    }

    /**
     * Loading first lets the fetch send the versions now held, and publishing last makes the
     * emitted paths include files the fetch has just written.
     */
    suspend fun refreshLocalizations() {
        loadInitialLocalizations()
        fetchRemoteLocalizations()
        publishStoredFiles()
    }

    suspend fun publishStoredFiles() {
        // Only files that exist are listed, so a language with neither a stored file nor fetched
        // data is absent from the emitted set.
        val changedFiles = prioritizedLanguages.mapNotNull { language ->
            localizationFile(language)
                .takeIf {
                    it.exists()
                }
        }

        this.localizationPaths.emit(changedFiles.map { it.path }.toSet())
    }

    private suspend fun readFileFromAssets(name: String): String? {
        // Lists the asset root and opens the file only when its name is there, so a missing asset
        // gives null without an exception or an event.
        return if (dependencies.application.assets.list("")?.contains(name) == true) {
            try {
                dependencies.application.assets.open(name).bufferedReader().use { it.readText() }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                tracker().trackEvent(
                    key = "sk_exception",
                    value = "sk_localization_error",
                    info = throwable.message,
                )
                crashReporter().record(
                    SayKitThrowable(
                        message = "[LocalizationManager][readFileFromAssets] name=$name",
                        cause = throwable
                    )
                )
                null
            }
        } else {
            null
        }
    }

    /**
     * Loads like loadLocalization and throws IllegalStateException when the stored or bundled data
     * names a language other than the one asked for.
     */
    private suspend fun getLocalizationForLanguage(language: String): LocalizationData? {
        return loadLocalization(language)?.also { localization ->
            check(localization.language == language) {
                "Languages are not equal (${localization.language}, $language)"
            }
        }
    }

    /**
     * A missing file gives null quietly; a read failure gives null after an event and a crash
     * report.
     */
    private fun readFileFromStorage(file: File): String? {
        return try {
            file.takeIf { it.exists() }?.readText()
        } catch (throwable: Throwable) {
            tracker().trackEvent(
                key = "sk_exception",
                value = "sk_localization_error",
                info = throwable.message,
            )
            crashReporter().record(
                SayKitThrowable(
                    message = "[LocalizationManager][readFileFromStorage] file=$file",
                    cause = throwable
                )
            )
            null
        }
    }

    /**
     * Failures are reported and swallowed, so the caller goes on with the dictionary it holds in
     * memory.
     */
    private fun writeFileToStorage(file: File, json: String) {
        try {
            file.writeText(json)
        } catch (throwable: Throwable) {
            tracker().trackEvent(
                key = "sk_exception",
                value = "sk_localization_error",
                info = throwable.message,
            )
            crashReporter().record(
                SayKitThrowable(
                    message = "[LocalizationManager][writeFileToStorage] file=$file, json=" +
                        json,
                    cause = throwable
                )
            )
        }
    }

    /**
     * Waits at most five seconds. Every failure gives null after an event; only a NetworkError is
     * also recorded to the crash reporter, with the request JSON.
     */
    private fun requestJson(url: HttpUrl, json: String?) : BufferedSource? {
        return try {
            networkClient().request(
                timeout = 5.seconds,
                json = json,
                url = url
            )
        } catch (throwable: Throwable) {
            tracker().trackEvent(
                key = "sk_exception",
                value = "sk_localization_error",
                info = throwable.message,
            )
            when(throwable) {
                is NetworkError -> {
                    crashReporter().record(
                        SayKitThrowable(
                            message = "[LocalizationManager][loadBufferedSource] url=$url, " +
                                "json=$json",
                            cause = throwable
                        )
                    )
                }
            }
            null
        }
    }

    private fun serializeLocalization(localization: LocalizationData): String? {
        return try {
            dependencies.gson.toJson(localization)
        } catch (throwable: Throwable) {
            tracker().trackEvent(
                key = "sk_exception",
                value = "sk_localization_error",
                info = throwable.message,
            )
            crashReporter().record(
                SayKitThrowable(
                    message = "[LocalizationManager][serializeLocalization] " +
                        "localization=$localization",
                    cause = throwable
                )
            )
            null
        }
    }

    private fun logLoadEvent(
        duration: Duration,
        localizations: List<LocalizationData>
    ) {
        // Nothing is logged when the server sent no languages.
        if (localizations.isEmpty()) return

        val infoJson = JsonObject().also {
            fillJsonObject(localizations, it)
        }.toString()

        tracker().trackEvent(
            key = "sk_localization_load",
            duration = duration.inWholeMilliseconds,
            value = infoJson,
        )
    }

    /**
     * Looks the key up in the SDK's current language, then the system's, then the default one; the
     * first two give Translated and the default gives Default, each with placeholders filled, and
     * NotFound comes back when none has a usable entry. An entry that trimOrNullIfBlank turns into
     * null counts as absent, so the search goes on to the next dictionary.
     */
    fun get(key: String, p1: String?, p2: String?, p3: String?, p4: String?, p5: String?): SayKitLocalization {
        fallbackLocalization?.translations?.get(key)?.trimOrNullIfBlank()?.let { fallbackTranslation ->
            return SayKitLocalization.Translated(
                key = key,
                translation = formatPlaceholders(
                    translation = fallbackTranslation,
                    p1 = p1,
                    p2 = p2,
                    p3 = p3,
                    p4 = p4,
                    p5 = p5
                )
            )
        }

        currentLocalization?.translations?.get(key)?.trimOrNullIfBlank()?.let { currentTranslation ->
            return SayKitLocalization.Translated(
                key = key,
                translation = formatPlaceholders(
                    translation = currentTranslation,
                    p1 = p1,
                    p2 = p2,
                    p3 = p3,
                    p4 = p4,
                    p5 = p5
                )
            )
        }

        defaultLocalization?.translations?.get(key)?.trimOrNullIfBlank()?.let { defaultTranslation ->
            return SayKitLocalization.Default(
                key = key,
                translation = formatPlaceholders(
                    translation = defaultTranslation,
                    p1 = p1,
                    p2 = p2,
                    p3 = p3,
                    p4 = p4,
                    p5 = p5
                )
            )
        }

        return SayKitLocalization.NotFound(
            key = key
        )
    }

    /**
     * The table opens with a flag byte, and zero gives an empty list. Otherwise one compression
     * id, read next, applies to the key list and to every translation list that follows.
     */
    @Throws(IOException::class)
    private fun BufferedSource.readLocalizationTable(): List<LocalizationData> {
        val isExists = readByte().toInt() != 0
        if (!isExists) return emptyList()

        val compressionType = readCompressionType()
        val keys = readStringList(compressionType)

        // Both checks throw IllegalStateException, which leaves this manager through
        // fetchRemoteLocalizations.
        check(keys.isNotEmpty()) { "Keys is empty" }

        val localizations = readTranslations(compressionType, keys)

        check(localizations.isNotEmpty()) { "Localizations is empty" }

        return localizations
    }

    /**
     * A list is a big-endian 4-byte size, that many compressed bytes, and after decompression a
     * run of length-prefixed strings.
     */
    @Throws(IOException::class)
    private fun BufferedSource.readStringList(compression: CompressionType): List<String> {
        val size = readInt()
        val compressedBytes = readByteArray(size.toLong())
        // The when is an expression, so it has to cover every CompressionType; a new type needs
        // its own branch here.
        val decompressedBytes = when (compression) {
            CompressionType.GZIP -> {
                GzipSource(ByteArrayInputStream(compressedBytes).source()).buffer().use { it.readByteArray() }
            }
            CompressionType.BROTLI -> {
                BrotliInputStream(ByteArrayInputStream(compressedBytes)).source().buffer().use { it.readByteArray() }
            }
            CompressionType.ZSTD -> {
                ZstdInputStream(ByteArrayInputStream(compressedBytes)).source().buffer().use { it.readByteArray() }
            }
        }
        // Each string is prefixed with its unsigned 16-bit byte length
        return ByteArrayInputStream(decompressedBytes).source().buffer().use { strings ->
            buildList {
                while (!strings.exhausted()) {
                    try {
                        // The mask reads the length as unsigned, so a prefix of 0xFFFF means 65535
                        // bytes, not -1.
                        add(strings.readString((strings.readShort().toInt() and 0xffff).toLong(), Charsets.UTF_8))
                    } catch (e: Exception) {
                        // Any failure, including data that ends in the middle of a string, becomes
                        // IllegalStateException.
                        throw IllegalStateException(
                            "Corrupted data: failed to read complete string from prefixed length",
                            e
                        )
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun BufferedSource.readTranslations(
        compression: CompressionType,
        keys: List<String>
    ): List<LocalizationData> {
        val localizations = mutableListOf<LocalizationData>()

        // Each entry is a one-byte language length, that many UTF-8 bytes of language, a string
        // list as above and an 8-byte version.
        while (true) {
            // A missing length byte marks the end of the table
            val language = ByteArray(1)
                .takeIf { read(it) >= 1 }
                ?.let {
                    readUtf8(it[0].toLong())
                } ?: break

            val translations = readStringList(compression)

            check(translations.isNotEmpty()) { "Translations is empty ($language)" }
            // Keys and translations pair by position, so every language needs exactly as many
            // translations as there are keys; e.g. 120 keys need 120 translations in each
            // language.
            check(keys.size == translations.size) {
                "Keys size != translations size (${language}, ${keys.size}, ${translations.size})"
            }

            // The version is read as exactly 8 UTF-8 bytes.
            val version = readUtf8(8)

            localizations += LocalizationData(
                version = version,
                language = language,
                translations = keys.zip(translations).toMap()
            )
        }

        return localizations
    }
}
