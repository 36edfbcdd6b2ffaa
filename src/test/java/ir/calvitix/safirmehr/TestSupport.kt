package ir.calvitix.safirmehr

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** NetworkUtils is a process-wide singleton; each test starts it afresh on its own application. */
fun resetNetworkUtils() {
    NetworkUtils::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(NetworkUtils, false)
}

/** Gives the default network INTERNET, and VALIDATED when asked. */
fun setNetwork(validated: Boolean) {
    val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Starts MainActivity as Android does and lets the splash delay pass. */
fun startMainActivity(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle(1200)
    return controller
}

val MainActivity.webView: WebView get() = findViewById(R.id.main_webview)

/** The `Android` object the page sees. */
val WebView.bridge get() = shadowOf(this).getJavascriptInterface("Android") as MainActivity.WebAppInterface
