package pellevan.shared.manager

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The shared module's advertising id, asked of Play services once (a blocking call, so on the io
 * dispatcher) and kept from then on. A device that gives none yields an empty string.
 */
class AdvertisingIdManager(private val context: Context) {
    private var value: String? = null

    suspend fun getOrLoad(): String = value ?: withContext(Dispatchers.IO) {
        AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty()
    }.also { value = it }
}
