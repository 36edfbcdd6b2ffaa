/*
 * Checks LocationTrackingService and the page's location requests. START_GPS makes the service go
 * foreground with a waiting text, request GPS updates only when fine location is granted, and pass
 * each fix to the running MainActivity page as receiveLocation; STOP_GPS stops it, after which
 * fixes no longer reach the page. A sticky restart with a null intent must resume tracking as if
 * started. The last test drives requestLocationFromApp on the page's Android bridge through its
 * three answers: no permission, no known fix, and a fix.
 */
package ir.calvitix.safirmehr

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    /**
     * Foreground notification text expected while no fix has arrived.
     */
    private val waiting = "در حال دریافت موقعیت GPS..."

    /**
     * Builds a GPS-provider fix stamped with the current time.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    /**
     * Starts the service with the given action as the first start (flags 0, start id 1), as the
     * system would.
     */
    private fun service(action: String) = Robolectric.buildService(
        LocationTrackingService::class.java, Intent(app, LocationTrackingService::class.java).setAction(action)
    ).create().startCommand(0, 1)

    /**
     * single() also asserts that the service keeps exactly one notification.
     */
    private fun trackingText() = app.getSystemService(NotificationManager::class.java).activeNotifications
        .single().notification.extras.getString(NotificationCompat.EXTRA_TEXT)

    @Before
    fun setUp() = resetNetworkUtils()

    @Test
    fun fixesReachThePageUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val webView = startMainActivity().get().webView
        val controller = service(LocationTrackingService.ACTION_START)
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(waiting, foreground.extras.getString(NotificationCompat.EXTRA_TEXT))

        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4))
        idle()
        // Coordinates reach the page unformatted, as the Double values 35.7 and 51.4.
        assertEquals("javascript:receiveLocation(35.7, 51.4)", shadowOf(webView).lastEvaluatedJavascript)
        // After the first fix the notification text changes from the waiting text.
        assertEquals("GPS فعال", trackingText())

        // Stop is sent as a second start command (id 2) to the same instance, which must stop
        // itself.
        controller.withIntent(Intent(app, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        shadowOf(locationManager).simulateLocation(fix(36.3, 59.6))
        idle()
        // The page still shows the first fix, so the fix sent after stopping was not delivered.
        assertEquals("javascript:receiveLocation(35.7, 51.4)", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun withoutLocationPermissionNoUpdatesAreRequested() {
        val controller = service(LocationTrackingService.ACTION_START)
        assertEquals(waiting, shadowOf(controller.get()).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // Without fine location the service still goes foreground but registers no GPS listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun stickyRestartWithoutIntentResumesTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // onStartCommand is called directly below, with a null intent as after a sticky restart.
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        // Before Android 12 the system lets a restarted service go foreground.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to Android 11 (R) and restored in finally, so later tests see the real
        // level even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(waiting, shadowOf(service).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // A listener is registered, so a restart without an intent resumes tracking.
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun pageAsksForLocation() {
        val webView = startMainActivity().get().webView
        val bridge = webView.bridge
        bridge.requestLocationFromApp()
        idle()
        // Without fine location the bridge answers with a permission error.
        assertEquals("javascript:receiveLocationError('Permission Denied')", shadowOf(webView).lastEvaluatedJavascript)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.requestLocationFromApp()
        idle()
        // With permission but no fix known yet, it answers that no location could be got.
        assertEquals("javascript:receiveLocationError('Could not get location')", shadowOf(webView).lastEvaluatedJavascript)

        // The simulated fix becomes the last known location, which the next request returns.
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4))
        bridge.requestLocationFromApp()
        idle()
        assertEquals("javascript:receiveLocation(35.7, 51.4)", shadowOf(webView).lastEvaluatedJavascript)
    }
}
