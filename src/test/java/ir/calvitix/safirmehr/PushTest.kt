/*
 * Checks how push messages from Firebase reach the user and the page. Each test builds
 * MyFirebaseMessagingService through Robolectric and calls its callbacks directly, then reads what
 * it posted from NotificationManager and, where MainActivity is running, what its WebView loaded
 * and evaluated. Messages are raw RemoteMessage bundles, so one test can cover both data-only and
 * notification payloads. Tokens reported through onNewToken are held until a page that is not the
 * login page finishes, and are then handed to the page once. NetworkUtils and FirebaseApp are
 * reset before every test, because both keep process-wide state.
 */
package ir.calvitix.safirmehr

import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONArray
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Both are getters, so each read fetches the current application and its current list of
     * active notifications.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications

    /**
     * Only create() runs, so onCreate has happened but no start command; the tests call the
     * messaging callbacks on the returned instance themselves.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Each pair becomes a string extra of the bundle that RemoteMessage wraps, just as keys arrive
     * from Firebase.
     */
    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { (key, value) -> putString(key, value) } })

    @Before
    fun setUp() {
        // Clearing the initialized flag lets this test's application, not a previous test's, back
        // NetworkUtils; a validated network keeps MainActivity off the offline page.
        resetNetworkUtils()
        setNetwork(validated = true)
        // Android starts Firebase through the manifest's FirebaseInitProvider.
        FirebaseApp.clearInstancesForTest()
        // FirebaseApp keeps its instances statically, so they are cleared first, and setting up
        // the provider then creates the default app again for this test.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ir.calvitix.safirmehr.firebaseinitprovider")
    }

    @Test
    fun dataMessagePostsNotificationAndReachesPage() {
        // The activity has to be running before the message arrives, because the test expects the
        // message to reach its page.
        val webView = startMainActivity().get().webView
        val body = "سفارش شما ثبت شد و به زودی برای ارسال آماده می‌شود؛ جزئیات را ببینید."
        service().onMessageReceived(message("title" to "سفارش", "body" to body, "click_action" to "/orders/5", "notification_id" to "7"))

        // single() also asserts that exactly one notification was posted.
        val posted = notifications.single()
        // The id comes from the notification_id string "7", not from a counter.
        assertEquals(7, posted.id)
        assertEquals("سفارش", posted.notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(body, posted.notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The long body is also set as big text, so the expanded notification shows it in full.
        assertEquals(body, posted.notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
        // savedIntent is the Intent wrapped by the tap's PendingIntent, which must open
        // MainActivity and carry click_action.
        val tap = shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/orders/5", tap.getStringExtra("click_action"))

        // Let the main looper run so the activity acts on the message; "/orders/5" is joined to
        // the portal origin to give the URL checked below.
        idle()
        assertEquals("https://portal.example/orders/5", shadowOf(webView).lastLoadedUrl)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The argument is a JavaScript string literal; wrapping it in brackets and parsing it as a
        // JSON array unescapes it, and getString(0) yields the JSON object text.
        val literal = script.removePrefix("javascript:window.receiveNotificationData(").removeSuffix(")")
        val data = JSONObject(JSONArray("[$literal]").getString(0))
        assertEquals("7", data.getString("notification_id"))
        assertEquals("/orders/5", data.getString("click_action"))
    }

    @Test
    fun notificationPayloadPostsOneNotification() {
        // These keys mark the bundle as a notification payload with a body but no title, so the
        // default title is expected.
        service().onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "سلام"))
        val posted = notifications.single()
        assertEquals("پیام جدید", posted.notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("سلام", posted.notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // Unlike the data message above, no big-text extra is set here.
        assertFalse(posted.notification.extras.containsKey(NotificationCompat.EXTRA_BIG_TEXT))

        // Cancelling the first notification lets single() below see only the second one.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // This message carries both notification keys and data keys; one notification must result,
        // with the data keys still reaching its tap intent.
        service().onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "سفارش", "gcm.n.body" to "سلام", "click_action" to "/orders/5", "notification_id" to "7"))
        val both = notifications.single()
        assertEquals("سفارش", both.notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("/orders/5", shadowOf(both.notification.contentIntent).savedIntent.getStringExtra("click_action"))
    }

    @Test
    fun newTokenIsRegisteredOnTheNextPageThatIsNotLogin() {
        val webView = startMainActivity().get().webView
        val client = shadowOf(webView).webViewClient
        // The token arrives before any page has loaded, so it has to be kept until a page
        // qualifies.
        service().onNewToken("token-1")
        idle()

        // Neither the splash asset nor the AndroidLogin page triggers registration.
        client.onPageFinished(webView, "file:///android_asset/splash.html")
        client.onPageFinished(webView, "https://portal.example/AndroidLogin")
        idle()
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("registerFCMTokenWithServer"))
        client.onPageFinished(webView, "https://portal.example/dashboard")
        idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The script is passed as the failure message so a mismatch shows what was evaluated.
        assertTrue(script, script.contains("window.registerFCMTokenWithServer('token-1', {") && script.contains("\"deviceType\":\"phone\""))
        client.onPageFinished(webView, "https://portal.example/orders")
        // Once registered, another page, even after a further second of looper time, must not
        // register the token again.
        idle(1000)
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("registerFCMTokenWithServer"))
    }

    @Test
    fun withoutCachedTokenFirebaseIsAskedAndFailureIsSurvived() {
        val activity = startMainActivity().get()
        val webView = activity.webView
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://portal.example/dashboard")
        val token = FirebaseMessaging.getInstance().token
        // Waits at most 200 × 50 ms = 10 s for the token request, which is expected to fail under
        // the test environment.
        repeat(200) { if (!token.isComplete) Thread.sleep(50) }
        assertFalse(token.isSuccessful)
        idle()
        // The failed token request must not finish the activity or produce a registration script.
        assertFalse(activity.isFinishing)
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("registerFCMTokenWithServer"))
    }
}
