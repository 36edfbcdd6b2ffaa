/*
 * Checks how MainActivity's WebView handles failures, navigation, session and the page bridge.
 * Main-frame load, HTTP and SSL errors and the loss of the last network switch to the offline
 * asset, which stays until retryConnection, a returning network or a resume reloads the login
 * page. Navigation stays in the app only for https on the portal host; a logout URL clears the
 * saved session, cookies and cache. Sessions kept in the user_session preferences expire by
 * login_time; the bridge is injected into portal pages but not into assets; notification taps load
 * click_action only on the portal origin, while the data still reaches the page.
 */
package ir.calvitix.safirmehr

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class WebFlowsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val login = "https://portal.example/AndroidLogin"
    private val offline = "file:///android_asset/offline.html"
    private val prefs get() = app.getSharedPreferences("user_session", 0)

    /**
     * A minimal request: only the URL and whether it is for the main frame vary; the rest is
     * fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS lookup failure, as when the device has no connection.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Before
    fun setUp() {
        resetNetworkUtils()
        setNetwork(validated = true)
    }

    @Test
    fun loadErrorsShowOfflinePageUntilRetry() {
        val activity = startMainActivity().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        val bridge = webView.bridge
        // Each failure kind is run in turn against the login page, and each must end on the
        // offline page.
        val failures = listOf<() -> Unit>(
            { client.onReceivedError(webView, request(login), error) },
            { client.onReceivedHttpError(webView, request(login), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null)) },
            { client.onReceivedSslError(webView, object : SslErrorHandler() {}, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, login)) },
        )

        // A failing subresource, not the main frame, must leave the login page in place.
        client.onReceivedError(webView, request("https://portal.example/logo.png", mainFrame = false), error)
        idle()
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        for (fail in failures) {
            fail()
            idle()
            assertEquals(offline, shadowOf(webView).lastLoadedUrl)
            // While offline, navigating to a portal page is taken over rather than let through.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/orders")))
            // retryConnection reloads the login page at once, before any looper time passes, ready
            // for the next failure kind.
            bridge.retryConnection()
            assertEquals(login, shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun networkLossShowsOfflinePageAndReturnReloads() {
        val controller = startMainActivity()
        val webView = controller.get().webView
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        // MainActivity registers exactly one network callback.
        val callback = shadowOf(connectivityManager).networkCallbacks.single()
        val network = connectivityManager.activeNetwork!!
        // A second network with its own id, so one can be lost while the other is still up.
        val cellular = ShadowNetwork.newInstance(42)

        callback.onAvailable(cellular)
        callback.onLost(network)
        idle()
        // Losing one network while the other remains does not count as offline.
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        callback.onLost(cellular)
        idle()
        assertEquals(offline, shadowOf(webView).lastLoadedUrl)
        callback.onAvailable(network)
        // A returning network reloads the login page at once, without looper time.
        assertEquals(login, shadowOf(webView).lastLoadedUrl)

        callback.onLost(network)
        idle()
        assertEquals(offline, shadowOf(webView).lastLoadedUrl)
        // Resuming while offline also reloads the login page.
        controller.pause().resume()
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun navigationPolicyLogoutAndBack() {
        val activity = startMainActivity().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        // Only https on portal.example stays in the WebView; another host, plain http and
        // localhost are taken over.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/orders")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://portal.example/orders")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://localhost/")))

        activity.saveUserSession("token")
        CookieManager.getInstance().setCookie("https://portal.example", "session=1")
        webView.loadUrl("https://portal.example/orders")
        // The logout URL is taken over, and the app logs out itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/Account/Logout")))
        idle()
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
        assertNull(prefs.getString("session_token", null))
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"))
        // Logout clears the saved token, the portal's cookies and the WebView cache, and returns
        // to the login page.
        assertTrue(shadowOf(webView).wasClearCacheCalled())

        shadowOf(webView).setCanGoBack(true)
        // With history to go back to, back goes back one page instead of finishing the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun sessionIsSavedRefreshedAndExpires() {
        val bridge = startMainActivity().get().webView.bridge
        assertFalse(bridge.isLoggedIn())
        bridge.saveSession("token")
        assertEquals("token", prefs.getString("session_token", null))
        assertTrue(bridge.isLoggedIn())
        // A login time of 1000 ms after the epoch is long past any limit, so the session counts as
        // expired.
        prefs.edit().putLong("login_time", 1000).commit()
        assertFalse(bridge.isLoggedIn())
        // refreshSession sets login_time to now, which makes the same token valid again.
        bridge.refreshSession()
        assertTrue(System.currentTimeMillis() - prefs.getLong("login_time", 0) < 60_000)
        assertTrue(bridge.isLoggedIn())

        // 25 hours ago (90,000,000 ms) is expired, while one hour is valid in StartTest, so the
        // limit lies between.
        prefs.edit().putLong("login_time", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        val restarted = startMainActivity().get()
        // On start, the expired session is removed and the login page is loaded.
        assertNull(prefs.getString("session_token", null))
        assertEquals(login, shadowOf(restarted.webView).lastLoadedUrl)
        assertFalse(restarted.webView.bridge.isLoggedIn())
    }

    @Test
    fun bridgeIsInjectedAndAnswers() {
        val activity = startMainActivity().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        val bridge = webView.bridge
        client.onPageFinished(webView, offline)
        // The offline asset gets no injected script.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        client.onPageFinished(webView, login)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.AndroidBridgeInjected = true"))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val info = JSONObject(bridge.getDeviceInfo())
        assertEquals("a1b2c3", info.getString("deviceId"))
        // sdkVersion is the SDK level the test runs at.
        assertEquals(35, info.getInt("sdkVersion"))
        assertEquals("1.0", info.getString("appVersion"))
        assertEquals("phone", info.getString("deviceType"))
        assertTrue(info.has("deviceName") && info.has("manufacturer") && info.has("osVersion"))

        // exitApp stops tracking with STOP_GPS and finishes the activity.
        bridge.exitApp()
        val stop = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, stop.component?.className)
        assertEquals("STOP_GPS", stop.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationTapReachesPageAndOpensClickAction() {
        // Tap intents carry the message data as extras, as built by the messaging service.
        val intent = Intent(app, MainActivity::class.java).putExtra("title", "سفارش").putExtra("click_action", "/orders/5")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val webView = controller.get().webView
        idle(1200)
        assertEquals("https://portal.example/orders/5", shadowOf(webView).lastLoadedUrl)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("javascript:window.receiveNotificationData(") && script.contains("orders"))

        // For a foreign host, plain http or a loopback address the page must not be navigated, yet
        // the data, including the target's host, still reaches the page.
        for (target in listOf("https://elsewhere.example/x", "http://portal.example/x", "https://127.0.0.1/x")) {
            controller.newIntent(Intent(app, MainActivity::class.java).putExtra("click_action", target))
            idle()
            assertEquals("https://portal.example/orders/5", shadowOf(webView).lastLoadedUrl)
            assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(Uri.parse(target).host!!))
        }
    }
}
