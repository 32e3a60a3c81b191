/*
 * Keeps isConnected current: it starts from a reading taken when the monitor is built, and the
 * default-network callback registered in init then overwrites it.
 */
package pellevan.saykit.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Whether the device has a network, as the system's default-network callbacks report it.
 */
class ConnectivityMonitor(val dependencies: ServiceLocator) {
    private val connectivityManager = dependencies.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A missing active network counts as not connected.
     */
    @Suppress("DEPRECATION")
    val isConnected = MutableStateFlow(connectivityManager.activeNetworkInfo?.isConnected == true)

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // A new default network, including a switch from another one, sets true.
            override fun onAvailable(network: Network) {
                isConnected.value = true
            }

            override fun onLost(network: Network) {
                isConnected.value = false
            }
        })
    }
}
