package ir.calvitix.safirmehr

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

object NetworkUtils {
    private lateinit var connectivityManager: ConnectivityManager
    private var isInitialized = false
    /**
     * Each caller key maps to the single callback registered for it.
     */
    private val activeNetworkCallbacks = mutableMapOf<Any, ConnectivityManager.NetworkCallback>()

    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("NetworkUtils must be initialized by calling init() before use.")
        }
    }

    private fun isLegacyNetworkConnected(): Boolean {
        val networkInfo = connectivityManager.activeNetworkInfo
        @Suppress("DEPRECATION")
        return networkInfo != null && networkInfo.isConnected
    }

    fun init(context: Context) {
        // Only the first call takes effect. The application context is kept so no Activity is held
        // by this singleton.
        if (isInitialized) return
        connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isInitialized = true
    }

    /**
     * Checks for a validated internet connection. Returns true only if the system has confirmed
     * actual internet access. Requires Android M (API 23) or higher.
     */
    fun isNetworkAvailableStrict(): Boolean {
        checkInitialized()
        val network = connectivityManager.activeNetwork
        // With no active network, the capabilities are null and the result is false.
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val hasInternetCapability =
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        val isValidated =
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
        // INTERNET alone only means the network claims internet access. VALIDATED means the
        // system's connectivity check passed, so a captive portal yields false.
        return hasInternetCapability && isValidated
    }

    /**
     * Registers a callback for network changes using a unique key.
     * @param key A unique key to associate with this callback (e.g., the calling component).
     * @param onNetworkChanged A lambda that receives a boolean: true if connected, false if disconnected.
     */
    fun registerNetworkCallback(key: Any, onNetworkChanged: (isConnected: Boolean) -> Unit) {
        checkInitialized()

        // Re-registering a key first removes its earlier callback, so each key keeps at most one
        // callback.
        unregisterNetworkCallback(key)

        val callback =
                object : ConnectivityManager.NetworkCallback() {
                    private val availableNetworks = mutableSetOf<Network>()

                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        // These callbacks run on a ConnectivityManager thread, not the main
                        // thread. They fire per matching network, so a loss reports false only
                        // when no other network is still up.
                        availableNetworks += network
                        onNetworkChanged(true)
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        availableNetworks -= network
                        onNetworkChanged(availableNetworks.isNotEmpty())
                    }
                }

        // Only INTERNET is required here, not VALIDATED. This can report true where
        // isNetworkAvailableStrict returns false.
        val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

        connectivityManager.registerNetworkCallback(request, callback)
        activeNetworkCallbacks[key] = callback
    }

    /**
     * Unregisters a network callback.
     * @param key The unique key used to register the callback.
     */
    fun unregisterNetworkCallback(key: Any) {
        checkInitialized()
        // An unknown key does nothing. If unregistering throws, the entry stays in the map.
        activeNetworkCallbacks[key]?.let { callback ->
            try {
                connectivityManager.unregisterNetworkCallback(callback)
                activeNetworkCallbacks.remove(key)
            } catch (e: Exception) {}
        }
    }
}
