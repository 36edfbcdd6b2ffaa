/*
 * Checks the update flow in two parts. UpdateCheckerService asks a local UpdateServer stub for
 * release JSON and returns UpdateInfo only for a newer version, and null for the installed or an
 * older version, server errors, empty or non-JSON bodies and a server that is gone. UpdateDialog
 * shows the update page in a WebView inside an AlertDialog, fills it once the page finishes
 * loading, and answers the page's Android bridge: opening the download URL, copying it and
 * dismissing the dialog. The dialog is cancelable unless the update is forced.
 */
package ir.calvitix.safirmehr

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.webkit.WebView
import ir.calvitix.safirmehr.model.UpdateInfo
import ir.calvitix.safirmehr.service.UpdateCheckerService
import ir.calvitix.safirmehr.ui.UpdateDialog
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reference value: version code 2, name "2.0", download URL, message, not forced, release
     * notes; it is compared with equals on the parsed result.
     */
    private val info = UpdateInfo(2, "2.0", "https://portal.example/app.apk", "نسخه جدید آماده است", false, "رفع اشکال")

    /**
     * Builds the server body with the capitalized keys the checker parses, taking the values from
     * info so a parsed result can equal it.
     */
    private fun release(versionCode: Int) = JSONObject()
        .put("VersionCode", versionCode).put("VersionName", "2.0").put("DownloadUrl", info.downloadUrl)
        .put("UpdateMessage", info.updateMessage).put("IsForceUpdate", false).put("ReleaseNotes", info.releaseNotes)
        .toString()

    /**
     * checkForUpdate is a suspending call, so runBlocking waits for its result.
     */
    private fun check(server: UpdateServer): UpdateInfo? =
        runBlocking { UpdateCheckerService(app).checkForUpdate(server.baseUrl) }

    @Test
    fun newerVersionGivesUpdateInfo() {
        UpdateServer(200, release(2)).use { server ->
            assertEquals(info, check(server))
            // The request headers recorded by the stub show what the checker sends.
            assertEquals("ExampleApp-Android", server.requestHeaders?.getFirst("User-Agent"))
            assertEquals("application/json", server.requestHeaders?.getFirst("Accept"))
        }
    }

    @Test
    fun installedOrOlderVersionAndFailuresGiveNull() {
        // use closes each server after its check; version 1 gives null while version 2 gives info.
        assertNull(UpdateServer(200, release(1)).use(::check))
        assertNull(UpdateServer(500, release(2)).use(::check))
        assertNull(UpdateServer(200, "").use(::check))
        assertNull(UpdateServer(200, "not json").use(::check))
        // The server is closed before the check, so the connection fails and null is returned
        // without an exception.
        assertNull(check(UpdateServer(200, release(2)).apply { close() }))
    }

    @Test
    fun dialogShowsPageAndAnswersItsButtons() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var dismissed = 0
        UpdateDialog(activity).showUpdateDialog(info) { dismissed++ }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Not forced, so the user can cancel the dialog.
        assertTrue(shadowOf(dialog).isCancelable)
        val webView = shadowOf(dialog).view as WebView
        assertEquals("file:///android_asset/update-available.html", shadowOf(webView).lastLoadedUrl)

        // The data is only injected once the page reports finished loading.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The script is passed as the failure message; the URL is expected in its JSON-quoted
        // form.
        assertTrue(script, script.contains("setUpdateData") && script.contains("\"2.0\"") && script.contains(JSONObject.quote(info.downloadUrl)) &&
            script.contains("isForceUpdate: false") && script.contains(info.releaseNotes!!))

        val bridge = shadowOf(webView).getJavascriptInterface("Android") as UpdateDialog.UpdateWebInterface
        bridge.openDownloadPage(info.downloadUrl)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(info.downloadUrl, view.dataString)
        bridge.copyToClipboard(info.downloadUrl)
        assertEquals(info.downloadUrl, app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text)
        bridge.dismissUpdateDialog()
        // The dismissal takes effect only after the main looper runs.
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(1, dismissed)

        UpdateDialog(activity).showUpdateDialog(info) { dismissed++ }
        // Cancelling, as with the back key, must call the dismiss callback too, raising the count
        // from 1 to 2.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertEquals(2, dismissed)
    }

    @Test
    fun forcedUpdateCannotBeCancelled() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No callback is passed, so the check is only that a forced update cannot be cancelled.
        UpdateDialog(activity).showUpdateDialog(info.copy(isForceUpdate = true))
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable)
    }
}
