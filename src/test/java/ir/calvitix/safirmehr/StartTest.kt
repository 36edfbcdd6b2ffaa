/*
 * Checks how MainActivity starts up and reacts to its surroundings: splash then login or
 * dashboard, the offline page, permission requests, starting LocationTrackingService, sending the
 * user to GPSEnableActivity while GPS is off and back once it is on, and closing when Play
 * Services are missing. The last two tests cover NetworkUtils on its own: the strict availability
 * check and one network callback per key. NetworkUtils is reset before each test, and the Play
 * Services result, a static on the shadow, is put back to SUCCESS after each so later tests start
 * normally.
 */
package ir.calvitix.safirmehr

import android.Manifest
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.webkit.WebSettings
import android.widget.Button
import com.google.android.gms.common.ConnectionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ShadowGoogleApiAvailability

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun setUp() = resetNetworkUtils()

    @After
    fun tearDown() {
        // The result is static on the shadow, so without this a SERVICE_MISSING set by one test
        // would close MainActivity in the tests after it.
        ShadowGoogleApiAvailability.connectionResult = ConnectionResult.SUCCESS
    }

    @Test
    fun showsSplashThenLoginWhenOnlineAndAsksForPermissions() {
        setNetwork(validated = true)
        // setup() runs the whole start-up through resume, but no looper time passes, so the splash
        // is still showing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView
        assertEquals("file:///android_asset/splash.html", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        // After the 1200 ms splash delay the login page replaces the splash.
        idle(1200)
        assertEquals("https://portal.example/AndroidLogin", shadowOf(webView).lastLoadedUrl)
        // Location permission is not granted by default, so the activity is expected to ask for
        // it.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun showsOfflinePageAndStartsTrackingWithLocationGranted() {
        // With both permissions already granted, no request is needed and tracking can start at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // INTERNET without VALIDATED counts as offline, so the offline asset is loaded instead of
        // the portal.
        setNetwork(validated = false)
        val activity = startMainActivity().get()
        assertEquals("file:///android_asset/offline.html", shadowOf(activity.webView).lastLoadedUrl)
        val service = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, service.component?.className)
        // The service is told to start by the START_GPS action.
        assertEquals("START_GPS", service.action)
    }

    @Test
    fun loadsDashboardWithValidSession() {
        setNetwork(validated = true)
        // A login time one hour (3,600,000 ms) ago still counts as a valid session, so the
        // dashboard is opened rather than the login page.
        app.getSharedPreferences("user_session", 0).edit()
            .putString("session_token", "t").putLong("login_time", System.currentTimeMillis() - 3_600_000).commit()
        val activity = startMainActivity().get()
        assertEquals("https://portal.example/dashboard", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun gpsOffAtStartOpensGpsScreenWhichReturnsOnceGpsIsOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Only create() runs, because the activity finishes there while GPS is off.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(controller.get().isFinishing)
        assertEquals(GPSEnableActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        controller.destroy()

        // GPSEnableActivity stays open until GPS is on; its button only opens the location
        // settings screen.
        val gpsController = Robolectric.buildActivity(GPSEnableActivity::class.java).setup()
        val gpsScreen = gpsController.get()
        assertFalse(gpsScreen.isFinishing)
        gpsScreen.findViewById<Button>(R.id.enable_gps_button).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Pausing and resuming reruns onResume, which now sees GPS on, opens MainActivity and
        // finishes.
        gpsController.pause().resume()
        assertTrue(gpsScreen.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun gpsSwitchedOffInFrontOpensGpsScreen() {
        val activity = startMainActivity().get()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // The activity reacts to GPS being switched off while it is in front once the looper
        // delivers the change.
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(GPSEnableActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun playServicesMissingShowsResolutionAndCloses() {
        ShadowGoogleApiAvailability.connectionResult = ConnectionResult.SERVICE_MISSING
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(controller.get().isFinishing)
        // A resolution dialog is shown even though the activity is already finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        controller.destroy()
    }

    @Test
    fun strictCheckNeedsInternetAndValidated() {
        // Right after the reset in setUp, NetworkUtils is not initialized, and the strict check
        // throws.
        assertThrows(IllegalStateException::class.java) { NetworkUtils.isNetworkAvailableStrict() }
        NetworkUtils.init(app)
        setNetwork(validated = false)
        // The strict check needs both INTERNET and VALIDATED; INTERNET alone gives false.
        assertFalse(NetworkUtils.isNetworkAvailableStrict())
        setNetwork(validated = true)
        assertTrue(NetworkUtils.isNetworkAvailableStrict())
    }

    @Test
    fun keepsOneNetworkCallbackPerKey() {
        NetworkUtils.init(app)
        val connectivityManager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        NetworkUtils.registerNetworkCallback("key") {}
        // Registering the same key again must not add a second system callback.
        NetworkUtils.registerNetworkCallback("key") {}
        assertEquals(1, connectivityManager.networkCallbacks.size)
        NetworkUtils.unregisterNetworkCallback("key")
        assertEquals(0, connectivityManager.networkCallbacks.size)
    }
}
