/*
 * Creates each of the SDK's services on first use after initialize and hands out the same
 * instance from then on. The facade and the services read one another as plain properties here.
 * Given another application (a new process, or a new test), initialize starts a new graph.
 */
package pellevan.saykit.internal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.common.IdGenerator
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.platform.SystemInfo

object ServiceLocator {
    lateinit var application: Application
        private set

    private val services = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> single(create: () -> T) = ReadOnlyProperty<ServiceLocator, T> { _, property ->
        synchronized(services) { services.getOrPut(property.name, create) as T }
    }

    fun initialize(application: Application) {
        synchronized(services) {
            if (this::application.isInitialized && this.application === application) {
                return
            }
            this.application = application
            services.clear()
            SharedPrefs.load(preferences)
        }
    }

    val coroutineContexts by single { CoroutineContextsImpl() }
    val coroutineScopeLogic by single { CoroutineScope(SupervisorJob() + coroutineContexts.logic.value) }
    val currentDuration by single { CurrentDuration() }
    val currentDateTime by single { CurrentDateTime() }
    val timeDiffer by single { TimeDiffer(currentDuration) }
    val idGenerator by single { IdGenerator() }
    val appInfo by single { AppInfo(application) }
    val systemInfo by single { SystemInfo(application) }
    val activityTracker by single { ActivityTrackerImpl(this) }
    val logger by single { SdkLoggerImpl() }
    val preferences: SharedPreferences by single {
        application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE)
    }
    val storage by single { StorageImpl(this) }
    val gson by single { Gson() }
    val jsonConverter by single { JsonConverterImpl(this) }
    val interceptorHolder by single { InterceptorHolder() }
    val networkClient by single { NetworkClient(this) }
    val eventSender by single { EventSenderImpl(this) }

    // Device, app and platform

    // Analytics

    // Remote and local config

    // Localization and language
    val systemLanguageProvider by single { SystemLanguageProviderImpl(this) }
    val languageManager by single { LanguageManagerImpl(this) }
}
