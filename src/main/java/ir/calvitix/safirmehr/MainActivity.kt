/*
 * Runs the portal's web app in a full-screen WebView and links it to device services: location
 * tracking, push messaging, a stored login session and an update check. onCreate first checks that
 * GPS and Play Services are available. It then builds the WebView, shows a bundled splash page
 * and, after 1.2 seconds, chooses between the dashboard, the login page and a bundled offline
 * page. The isOfflineMode flag is shared by the network callback, the WebView client and onResume,
 * and each switches pages only when connectivity and that flag disagree. Pages call the app
 * through window.Android, and the app answers by evaluating page functions such as receiveLocation
 * and registerFCMTokenWithServer.
 */
package ir.calvitix.safirmehr

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.firebase.messaging.FirebaseMessaging
import ir.calvitix.safirmehr.model.UpdateInfo
import ir.calvitix.safirmehr.service.UpdateCheckerService
import ir.calvitix.safirmehr.ui.UpdateDialog
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Start page for anyone without a valid stored session. It is loaded again after a logout.
     */
    private val webAppUrl = "https://portal.example/AndroidLogin"
    private val baseUrl = "https://portal.example"
    /**
     * Filled either by fcmTokenReceiver or by the Firebase token request in getAndSendFcmToken.
     * Pages read it back through WebAppInterface.getFCMToken.
     */
    private var currentFcmToken: String? = null
    private val allowedHosts = listOf("portal.example")
    private val OFFLINE_PAGE_URL = "file:///android_asset/offline.html"
    private val SPLASH_PAGE_URL = "file:///android_asset/splash.html"
    private val JS_INTERFACE_NAME = "Android"
    /**
     * True from the moment loadOfflinePage is called until checkNetworkAndLoadContent finds a
     * strict network connection. While true, shouldOverrideUrlLoading blocks every page
     * navigation.
     */
    private var isOfflineMode = false

    // Session Management
    private lateinit var sessionPrefs: SharedPreferences
    /**
     * A cached flag set from preferences at start-up. It is paired with hasValidSession, which
     * re-reads the stored timestamp, so a session that expires while the app runs is still
     * rejected.
     */
    private var isUserLoggedIn = false

    // Update Checker
    private lateinit var updateCheckerService: UpdateCheckerService
    private lateinit var updateDialog: UpdateDialog

    /**
     * This launcher serves both requests. The foreground request passes fine location (plus
     * notifications on Android 13+), and the follow-up request passes only background location.
     */
    private val requestMultiplePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val locationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            val notificationsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions[Manifest.permission.POST_NOTIFICATIONS] ?: false else true
            if (locationGranted) {
                startGPSService()
                requestBackgroundLocationIfNeeded()
            }
        }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView. When GPS is off or Play Services are missing, the activity
        // closes before webView is ever assigned.
        if (!performInitialChecks()) { finish(); return }
        setContentView(R.layout.activity_main)

        initializeComponents()
        setupWebView()
        // Registered only after setupWebView, because its callback loads pages into webView.
        setupNetworkMonitoring()

        // شروع با نمایش صفحه اسپلش
        webView.loadUrl(SPLASH_PAGE_URL)

        // پس از یک تاخیر کوتاه، به جای مستقیم به سایت اصلی، وضعیت شبکه را چک کرده
        // و مسیر حرکت کاربر را به درستی تعیین می کنیم.
        Handler(Looper.getMainLooper()).postDelayed({
            // The notification intent is handled after the first real page load is started. This
            // way a click_action URL from a notification replaces the dashboard or login page
            // instead of the splash.
            checkNetworkAndLoadContent()
            handleNotificationIntent(intent)
            // Check for app updates after splash screen
            checkForAppUpdate()
        }, 1200)
    }

    private fun initializeComponents() {
        setupSystemUI()
        // Must run before checkNetworkAndLoadContent and setupNetworkMonitoring, which both use
        // NetworkUtils.
        NetworkUtils.init(this)
        // Loads isUserLoggedIn, and deletes an expired stored session, before the first page is
        // chosen.
        initializeSessionManagement()
        initializeUpdateChecker()
        askForPermissions()
        setupBroadcastReceivers()
    }

    private fun initializeSessionManagement() {
        // Every session key lives in this one private file, so clearSession can wipe it with a
        // single clear().
        sessionPrefs = getSharedPreferences("user_session", MODE_PRIVATE)
        checkExistingSession()
    }

    private fun initializeUpdateChecker() {
        updateCheckerService = UpdateCheckerService(this)
        updateDialog = UpdateDialog(this)
    }

    private val gpsStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Registered only between onResume and onPause, so GPS being turned off is caught only
            // while the activity is in the foreground. Turning GPS on does nothing here.
            if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                if (!isGpsEnabled()) {
                    val gpsActivityIntent = Intent(this@MainActivity, GPSEnableActivity::class.java)
                    startActivity(gpsActivityIntent)
                    // Finishing here means GPSEnableActivity is responsible for starting the app
                    // again once GPS is restored.
                    finish()
                }
            }
        }
    }

    private val locationUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // The location is extracted with the key LocationTrackingService writes. A
                // broadcast without a location is ignored.
                val location = it.getParcelableExtra<Location>(LocationTrackingService.EXTRA_LOCATION)
                location?.let { loc ->
                    webView.post { webView.evaluateJavascript("javascript:receiveLocation(${loc.latitude}, ${loc.longitude})", null) }
                }
            }
        }
    }

    private val fcmTokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getStringExtra(MyFirebaseMessagingService.EXTRA_FCM_TOKEN)?.let { token ->
                currentFcmToken = token
            }
        }
    }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // All extras of the broadcast are forwarded, and a click_action entry among them also
            // triggers navigation.
            handleNotificationData(intent?.extras)
        }
    }

    private fun setupBroadcastReceivers() {
        // These are local broadcasts sent from within the app's own process. onDestroy unregisters
        // all three.
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmTokenReceiver, IntentFilter(MyFirebaseMessagingService.ACTION_FCM_TOKEN_UPDATED))
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, IntentFilter(MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED))
        LocalBroadcastManager.getInstance(this).registerReceiver(locationUpdateReceiver, IntentFilter(LocationTrackingService.ACTION_LOCATION_UPDATE))
    }

    private fun setupSystemUI() {
        // On Android 11+ the window draws behind the bars and hides them. A swipe shows them
        // briefly and they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { insetsController ->
                insetsController.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                insetsController.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again each time the window regains focus, for example after a dialog or
        // the permission prompt closes.
        if (hasFocus) setupSystemUI()
    }

    // --- Base WebView Logic ---
    private fun setupWebView() {
        webView = findViewById(R.id.main_webview)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            // The pages' cache headers decide whether a cached copy is used.
            cacheMode = WebSettings.LOAD_DEFAULT
            // Blocks http subresources on https pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            builtInZoomControls = true
            displayZoomControls = false
        }
        // Every method marked @JavascriptInterface becomes callable from any page in this WebView
        // as window.Android.<name>.
        webView.addJavascriptInterface(WebAppInterface(), JS_INTERFACE_NAME)
        webView.webViewClient = AppWebViewClient()
        webView.webChromeClient = AppWebChromeClient()
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // The WebView keeps both first-party and third-party cookies, and clearWebViewSession
            // deletes them all on logout.
            setAcceptThirdPartyCookies(webView, true)
        }
    }

    private fun setupNetworkMonitoring() {
        NetworkUtils.registerNetworkCallback(this) { isConnected ->
            runOnUiThread {
                // Acts only on a change. A connection that returns while offline reloads the real
                // content, and a connection lost while online shows the offline page. The other
                // two combinations are ignored, so repeated callbacks do not reload.
                if (isConnected && isOfflineMode) {
                    checkNetworkAndLoadContent()
                } else if (!isConnected && !isOfflineMode) {
                    loadOfflinePage()
                }
            }
        }
    }

    /**
     * این تابع مسئول تصمیم‌گیری برای لود کردن صفحه وب است.
     */
    private fun checkNetworkAndLoadContent() {
        // Chooses between three pages. With a network and a stored session younger than 24 hours,
        // it loads /dashboard. With a network but no valid session, it loads the login page.
        // Without a network, it shows the offline page.
        if (NetworkUtils.isNetworkAvailableStrict()) {
            isOfflineMode = false

            // اگر کاربر لاگین کرده و session معتبر داره، به dashboard یا صفحه اصلی بره
            // در غیر این صورت به صفحه لاگین بره
            if (isUserLoggedIn && hasValidSession()) {
                webView.loadUrl("$baseUrl/dashboard")
            } else {
                webView.loadUrl(webAppUrl)
            }
        } else {
            loadOfflinePage()
        }
    }

    private fun loadOfflinePage() {
        // Skips the reload only when the flag is already set and the offline page is already
        // showing. The first call after going offline always loads the page.
        if (!isOfflineMode || webView.url != OFFLINE_PAGE_URL) {
            isOfflineMode = true
            // The flag is set at once, but the load is posted. Callers on WebView callbacks, the
            // network callback and the JS bridge can then all use this method.
            webView.post { webView.loadUrl(OFFLINE_PAGE_URL) }
        }
    }

    inner class AppWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The bridge is injected on every page except the offline one, and that includes the
            // splash. Each new page starts with a fresh window object, so the injection's own
            // guard does not stop it from running again.
            if (url != OFFLINE_PAGE_URL) {
                injectJsBridge()
                // فقط اگر در صفحه لاگین یا اسپلش نباشیم FCM token رو بفرست
                if (!isLoginUrl(url ?: "") && url != SPLASH_PAGE_URL) {
                    getAndSendFcmToken()
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Returning true cancels the navigation. The offline page cannot navigate anywhere;
            // only retryConnection or the network callback can leave it.
            if (isOfflineMode) {
                return true
            }

            val urlString = url.toString()

            // بررسی logout
            if (isLogoutUrl(urlString)) {
                clearWebViewSession()
                clearSession()
                webView.post { webView.loadUrl(webAppUrl) } // بازگشت به صفحه لاگین
                return true
            }

            // اگر دامنه مجاز است و https، اجازه بده WebView خودش مدیریت کنه
            return !isAllowedNavigationUrl(urlString)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource failures such as images or scripts are ignored. Only a failed main
            // document switches to the offline page.
            if (request.isForMainFrame) {
                loadOfflinePage()
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Any HTTP error status on the main document, for example 404 or 500, also shows the
            // offline page.
            if (request.isForMainFrame) {
                loadOfflinePage()
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The request with the certificate error is cancelled, never continued, and the user
            // sees the offline page.
            handler.cancel()
            loadOfflinePage()
        }
    }

    /**
     * بررسی اینکه آیا URL مربوط به صفحه لاگین است یا نه
     */
    private fun isLoginUrl(url: String): Boolean {
        return try {
            val urlLower = url.lowercase()
            urlLower.contains("/androidlogin") ||
                    urlLower.endsWith("/login") ||
                    urlLower.contains("/account/login")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * بررسی اینکه آیا URL مربوط به عمل logout است یا نه
     */
    private fun isLogoutUrl(url: String): Boolean {
        return try {
            val urlLower = url.lowercase()
            // Matches anywhere in the lowercased URL, including the query string. A link like
            // /Account/SignOut therefore counts as a logout.
            urlLower.contains("/logout") ||
                    urlLower.contains("signout")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * پاک کردن session وب‌ویو وقتی logout می‌شود
     */
    private fun clearWebViewSession() {
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Cookie removal runs asynchronously with an empty completion callback. flush then
            // writes the cookie store to disk.
            cookieManager.removeAllCookies { }
            cookieManager.flush()

            // Removes web storage for all origins, and the calls below drop the HTTP cache, saved
            // form data and back history. Any exception is swallowed, so a partial wipe goes
            // unnoticed.
            WebStorage.getInstance().deleteAllData()
            webView.clearCache(true)
            webView.clearFormData()
            webView.clearHistory()
        } catch (e: Exception) {
            // Silent handling
        }
    }

    inner class AppWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Grants geolocation to whichever origin asks, without remembering the choice. The
            // next request therefore comes back to this method.
            callback.invoke(origin, true, false)
        }
    }

    inner class WebAppInterface {
        /**
         * Bridge methods are called on a WebView background thread, not the main thread. That is
         * why the methods below that touch webView or the session hop to the UI thread.
         */
        @JavascriptInterface
        fun getFCMToken(): String? = currentFcmToken

        @JavascriptInterface
        fun getDeviceInfo(): String = getDeviceInfoJson()

        @JavascriptInterface
        fun requestLocationFromApp() {
            runOnUiThread {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getCurrentLocation()
                } else {
                    webView.post { webView.evaluateJavascript("javascript:receiveLocationError('Permission Denied')", null) }
                }
            }
        }

        @JavascriptInterface
        fun exitApp() {
            try {
                val gpsServiceIntent = Intent(this@MainActivity, LocationTrackingService::class.java)
                gpsServiceIntent.action = LocationTrackingService.ACTION_STOP
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The stop request goes through the same start call as the start request. The
                    // service receives ACTION_STOP as an ordinary command.
                    ContextCompat.startForegroundService(this@MainActivity, gpsServiceIntent)
                } else {
                    startService(gpsServiceIntent)
                }
            } catch (e: Exception) { /* ignore */ }
            // Closes the activity and removes it from the recent-apps list, even when stopping the
            // service failed.
            finishAndRemoveTask()
        }

        @JavascriptInterface
        fun retryConnection() {
            runOnUiThread {
                // Lets the offline page's retry button run the same network check and page choice
                // as start-up.
                checkNetworkAndLoadContent()
            }
        }

        // Session Management Bridge Functions
        @JavascriptInterface
        fun saveSession(sessionToken: String) {
            runOnUiThread {
                // Stores the token with the current time as login_time, which starts a new 24-hour
                // window.
                saveUserSession(sessionToken)
            }
        }

        @JavascriptInterface
        fun isLoggedIn(): Boolean {
            // Reads the preferences straight from the bridge thread and returns synchronously to
            // the page.
            return isUserLoggedIn && hasValidSession()
        }

        @JavascriptInterface
        fun refreshSession() {
            runOnUiThread {
                // Slides the 24-hour window forward only when a session is already marked as
                // logged in.
                this@MainActivity.refreshSession()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Uses the last known fix instead of requesting a new one. It is null when the device has
        // no cached location, and the page then receives 'Could not get location'.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    webView.post { webView.evaluateJavascript("javascript:receiveLocation(${location.latitude}, ${location.longitude})", null) }
                } else {
                    webView.post { webView.evaluateJavascript("javascript:receiveLocationError('Could not get location')", null) }
                }
            }.addOnFailureListener { e ->
                webView.post { webView.evaluateJavascript("javascript:receiveLocationError(${JSONObject.quote("${e.message}")})", null) }
            }
    }

    private fun getAndSendFcmToken() {
        // After a send, this flag blocks further sends for 5 seconds. Several quick page loads
        // therefore register the token only once.
        if (isRegisteringFCM) return
        if (currentFcmToken != null) {
            sendFcmTokenViaJavascript(currentFcmToken!!)
            return
        }
        // Asks Firebase only when no token is cached. A failed request is dropped without retry,
        // and the next page load tries again.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            currentFcmToken = task.result
            sendFcmTokenViaJavascript(currentFcmToken!!)
        }
    }

    /**
     * Set by sendFcmTokenViaJavascript and reset by a 5-second timer posted to the main looper.
     */
    private var isRegisteringFCM = false
    private fun sendFcmTokenViaJavascript(token: String) {
        isRegisteringFCM = true
        val script = """
        (function() {
            if (typeof window.registerFCMTokenWithServer === 'function') {
                console.log('JS: Calling registerFCMTokenWithServer from Android...');
                window.registerFCMTokenWithServer('$token', ${getDeviceInfoJson()});
            } else {
                console.error('JS: function registerFCMTokenWithServer not found on the page.');
            }
        })();
    """.trimIndent()
        webView.post {
            try {
                webView.evaluateJavascript(script, null)
            } catch (e: Exception) {
                /* ignore */
            } finally {
                // The reset is scheduled even when evaluateJavascript throws, so the gate always
                // opens again after 5 seconds.
                Handler(Looper.getMainLooper()).postDelayed({ isRegisteringFCM = false }, 5000)
            }
        }
    }

    private fun getDeviceInfoJson(): String {
        return try {
            JSONObject().apply {
                // Includes the settings-provided device ID, model, maker, OS and SDK versions, and
                // the app's versionName. Any failure, such as a missing package info, makes the
                // result "{}".
                put("deviceId", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                put("deviceName", Build.MODEL)
                put("manufacturer", Build.MANUFACTURER)
                put("osVersion", Build.VERSION.RELEASE)
                put("sdkVersion", Build.VERSION.SDK_INT)
                put("appVersion", packageManager.getPackageInfo(packageName, 0).versionName)
                // Only the size bits of screenLayout are compared. LARGE and XLARGE screens report
                // tablet, while SMALL and NORMAL report phone.
                put("deviceType", if ((resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone")
            }.toString()
        } catch (e: Exception) {
            "{}"
        }
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // Called both for the launch intent and from onNewIntent. A launch with no extras does
        // nothing.
        intent?.extras?.let { handleNotificationData(it) }
    }

    private fun handleNotificationData(extras: Bundle?) {
        extras?.let { bundle ->
            val clickAction = bundle.getString("click_action")
            // The data is delivered first, and then click_action, if present, starts a page load.
            sendNotificationDataToWebView(bundle)
            clickAction?.let { navigateToPageInWebView(it) }
        }
    }

    private fun sendNotificationDataToWebView(extras: Bundle) {
        try {
            val json = JSONObject()
            // Every extra key is copied, not only notification fields. An exception from any value
            // drops the whole delivery.
            for (key in extras.keySet()) {
                json.put(key, extras.get(key))
            }
            // The JSON text is passed as an escaped JS string literal
            val script = "javascript:window.receiveNotificationData(${JSONObject.quote(json.toString())})"
            webView.post { webView.evaluateJavascript(script, null) }
        } catch (e: Exception) { /* ignore */ }
    }

    private fun navigateToPageInWebView(path: String) {
        val finalUrl = if (path.startsWith("http")) path else if (path.startsWith("/")) "$baseUrl$path" else path
        if (!isAllowedNavigationUrl(finalUrl)) return
        webView.post { webView.loadUrl(finalUrl) }
    }

    private fun isAllowedNavigationUrl(url: String): Boolean {
        val uri = try { Uri.parse(url) } catch (e: Exception) { return false }
        val scheme = uri.scheme?.lowercase()
        // Only https with an exact allowed host passes. A null scheme or a null host fails.
        return scheme == "https" && uri.host in allowedHosts
    }

    private fun isGpsEnabled(): Boolean {
        val locationManager = ContextCompat.getSystemService(this, LocationManager::class.java)
        // Without a LocationManager the result is false, which onCreate treats the same as GPS
        // being switched off.
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // A fixable problem shows Google's resolution dialog with request code 2404. The
                // method still returns false in that case.
                googleAPI.getErrorDialog(this, result, 2404)?.show()
            }
            return false
        }
        return true
    }

    private fun performInitialChecks(): Boolean {
        // GPS is checked first. Only when it is on are Play Services checked, so at most one of
        // the two screens appears.
        if (!isGpsEnabled()) {
            startActivity(Intent(this, GPSEnableActivity::class.java))
            return false
        }
        if (!isGooglePlayServicesAvailable()) {
            return false
        }
        return true
    }

    private fun askForPermissions() {
        val permissionsToRequest = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest += Manifest.permission.ACCESS_FINE_LOCATION
        }
        // Notification permission exists only on Android 13+. On older versions only location is
        // ever requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest += Manifest.permission.POST_NOTIFICATIONS
        }
        if (permissionsToRequest.isNotEmpty()) {
            requestMultiplePermissionsLauncher.launch(permissionsToRequest.toTypedArray())
        } else {
            // Everything is already granted, so the method goes straight to what the permission
            // callback would do: start tracking, then ask for background location.
            startGPSService()
            requestBackgroundLocationIfNeeded()
        }
    }

    private fun requestBackgroundLocationIfNeeded() {
        // Android 10+ needs background location as a separate request, and that request is made
        // only after fine location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestMultiplePermissionsLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        }
    }

    private fun startGPSService() {
        val serviceIntent = Intent(this, LocationTrackingService::class.java)
        serviceIntent.action = LocationTrackingService.ACTION_START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8+ needs startForegroundService for a service started while the app may move
            // to the background.
            ContextCompat.startForegroundService(this, serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    override fun onBackPressed() {
        // Back first walks the WebView history. Only when the history is empty does it close the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the network on return from the background, in case the connection came back
        // while the network callback did not fire.
        if (isOfflineMode) checkNetworkAndLoadContent()
        setupSystemUI()
        // Paired with unregisterReceiver in onPause. Registering twice without that pairing would
        // leave duplicate receivers.
        registerReceiver(gpsStateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(gpsStateReceiver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the newest notification.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmTokenReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdateReceiver)
            // Throws when onCreate finished early, before NetworkUtils.init ran.
            NetworkUtils.unregisterNetworkCallback(this)
        } catch (e: Exception) { /* ignore */ }
    }

    private fun injectJsBridge() {
        val script = """
        (function() {
            if (window.AndroidBridgeInjected) return;
            console.log('Injecting Android JS Bridge...');
            window.receiveFcmTokenAndDeviceInfo = function(token, deviceInfo) {
                console.log('JS: receiveFcmTokenAndDeviceInfo called.');
                // Web developer should implement logic here, e.g., call their API.
            };
            window.receiveNotificationData = function(data) {
                console.log('JS: receiveNotificationData called.');
                // Web developer should implement logic to handle notification data.
            };
            
            // Session management functions
            window.saveUserSession = function(sessionToken) {
                if (window.Android && window.Android.saveSession) {
                    window.Android.saveSession(sessionToken);
                }
            };
            
            window.isUserLoggedIn = function() {
                if (window.Android && window.Android.isLoggedIn) {
                    return window.Android.isLoggedIn();
                }
                return false;
            };
            
            window.refreshUserSession = function() {
                if (window.Android && window.Android.refreshSession) {
                    window.Android.refreshSession();
                }
            };
            
            window.AndroidBridgeInjected = true;
            console.log('Android JS Bridge injected with session management.');
        })();
    """.trimIndent()
        // This call is not posted, because it runs inside onPageFinished, which is already on the
        // WebView's thread.
        webView.evaluateJavascript(script, null)
    }

    // Session Management Functions
    private fun checkExistingSession() {
        val sessionToken = sessionPrefs.getString("session_token", null)
        // A missing timestamp defaults to 0, so the elapsed time is enormous and the session
        // counts as expired.
        val loginTime = sessionPrefs.getLong("login_time", 0)
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an Int, which is widened to Long in
        // the comparison.
        val sessionDuration = 24 * 60 * 60 * 1000 // 24 ساعت به میلی‌ثانیه

        if (sessionToken != null && (System.currentTimeMillis() - loginTime) < sessionDuration) {
            isUserLoggedIn = true
            // Session معتبر است
        } else {
            isUserLoggedIn = false
            // در صورت وجود session، پاک کن
            if (sessionToken != null) {
                // An expired token is wiped at start-up. A missing token leaves the preferences
                // untouched.
                clearSession()
            }
        }
    }

    private fun hasValidSession(): Boolean {
        val sessionToken = sessionPrefs.getString("session_token", null)
        val loginTime = sessionPrefs.getLong("login_time", 0)
        val sessionDuration = 24 * 60 * 60 * 1000 // 24 ساعت

        // Uses the same rule as checkExistingSession but does not clear anything. For example, a
        // login_time 25 hours old gives 90,000,000 ms, which is not below 86,400,000, so the
        // result is false.
        return sessionToken != null && (System.currentTimeMillis() - loginTime) < sessionDuration
    }

    fun saveUserSession(sessionToken: String) {
        sessionPrefs.edit().apply {
            putString("session_token", sessionToken)
            putLong("login_time", System.currentTimeMillis())
            putBoolean("is_logged_in", true)
            apply()
        }
        isUserLoggedIn = true
    }

    fun clearSession() {
        // Deletes every key in user_session, not only the token.
        sessionPrefs.edit().clear().apply()
        isUserLoggedIn = false
    }

    fun refreshSession() {
        if (isUserLoggedIn) {
            val currentTime = System.currentTimeMillis()
            // Only login_time changes, so the stored token stays the same while its 24-hour window
            // restarts.
            sessionPrefs.edit().putLong("login_time", currentTime).apply()
        }
    }

    // --- Update Checker Methods ---

    /**
     * بررسی به‌روزرسانی‌های جدید اپلیکیشن
     */
    private fun checkForAppUpdate() {
        // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed first.
        // Any error is ignored and the user sees nothing.
        lifecycleScope.launch {
            try {
                val updateInfo = updateCheckerService.checkForUpdate(baseUrl)
                if (updateInfo != null) {
                    showUpdateDialog(updateInfo)
                } else {
                    Log.i(TAG, "بروزرسانی موجود نیست - برنامه به‌روز است")
                }
            } catch (e: Exception) { /* ignore */ }
        }
    }

    /**
     * نمایش دیالوگ به‌روزرسانی
     */
    private fun showUpdateDialog(updateInfo: UpdateInfo) {
        // The dialog is shown with an empty callback, so nothing in this activity reacts to the
        // user's choice.
        updateDialog.showUpdateDialog(updateInfo) { }
    }


    companion object {
        private const val TAG = "SafirMehrApp"
    }
}
