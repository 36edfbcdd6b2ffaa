/*
 * Shows an UpdateInfo in an AlertDialog whose only content is a WebView that loads a bundled HTML
 * asset. Once the page finishes loading, the update fields are written into a script that calls
 * the page's setUpdateData function. The page calls back through an object registered as "Android"
 * to open the download link, copy text or close the dialog. The fields currentDialog and
 * onDismissCallback are shared between showUpdateDialog, the dialog's listeners and that object,
 * and each showUpdateDialog call overwrites both.
 */
package ir.calvitix.safirmehr.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.calvitix.safirmehr.model.UpdateInfo
import org.json.JSONObject

/**
 * دیالوگ نمایش اطلاعات به‌روزرسانی برنامه
 * از WebView برای نمایش زیبای اطلاعات استفاده می‌کند
 */
class UpdateDialog(private val context: Context) {
    
    /**
     * Holds the dialog from the latest showUpdateDialog call, so dismissUpdateDialog from the page
     * always closes the newest dialog, not an earlier one.
     */
    private var currentDialog: AlertDialog? = null
    /**
     * The listeners read this field when they fire rather than capturing it at creation, so a
     * later showUpdateDialog call replaces the callback for an earlier dialog too.
     */
    private var onDismissCallback: (() -> Unit)? = null
    
    /**
     * باز کردن لینک دانلود در مرورگر
     */
    private fun openDownloadPage(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }
    
    /**
     * نمایش دیالوگ به‌روزرسانی
     */
    fun showUpdateDialog(updateInfo: UpdateInfo, onDismissCallback: (() -> Unit)? = null) {
        // Stored in a field because the listeners run long after this method returns.
        this.onDismissCallback = onDismissCallback
        
        val webView = WebView(context)
        
        // تنظیمات WebView برای پشتیبانی کامل از JavaScript و HTML5
        webView.settings.apply {
            // JavaScript must be on because both the data hand-off in onPageFinished and the calls
            // through the "Android" interface run as page script.
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(false)
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        
        // Data is sent only after loading finishes, so the page's script is in place. A failing
        // setUpdateData call is caught inside the script and logged to the page console rather
        // than reaching Kotlin.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // JSONObject.quote turns each string into a valid JavaScript literal, for example
                // He said "hi" becomes "He said \"hi\"". A null releaseNotes is sent as "" and
                // isForceUpdate is inserted as a bare true or false.
                super.onPageFinished(view, url)
                
                // ارسال اطلاعات به JavaScript
                val script = """
                    try {
                        setUpdateData({
                            versionName: ${JSONObject.quote(updateInfo.versionName)},
                            updateMessage: ${JSONObject.quote(updateInfo.updateMessage)},
                            downloadUrl: ${JSONObject.quote(updateInfo.downloadUrl)},
                            isForceUpdate: ${updateInfo.isForceUpdate},
                            releaseNotes: ${JSONObject.quote(updateInfo.releaseNotes ?: "")}
                        });
                    } catch (e) {
                        console.error('خطا در تنظیم اطلاعات بروزرسانی:', e);
                    }
                """.trimIndent()
                
                webView.evaluateJavascript(script) { }
            }
        }
        
        // اضافه کردن interface برای ارتباط با JavaScript
        webView.addJavascriptInterface(UpdateWebInterface(), "Android")
        
        // بارگذاری فایل HTML از assets
        webView.loadUrl("file:///android_asset/update-available.html")

        // When isForceUpdate is true the dialog is not cancelable, so back presses and outside
        // touches do nothing. Within this class, only dismissUpdateDialog can then close it.
        currentDialog = AlertDialog.Builder(context)
            .setView(webView)
            .setCancelable(!updateInfo.isForceUpdate)
            .create()
            .apply {
                // A transparent window background means only the WebView's content is drawn,
                // without the default dialog background behind it.
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                // Cancelling also triggers dismiss, so the cancel listener clears the callback after
                // running it, and it fires once for one cancel.
                setOnDismissListener {
                    // فراخوانی callback هنگام بسته شدن دیالوگ
                    this@UpdateDialog.onDismissCallback?.invoke()
                }
                setOnCancelListener {
                    // فراخوانی callback هنگام لغو دیالوگ
                    this@UpdateDialog.onDismissCallback?.invoke()
                    this@UpdateDialog.onDismissCallback = null
                }
            }

        currentDialog?.show()
    }
    
    /**
     * Interface برای ارتباط JavaScript با Android
     */
    inner class UpdateWebInterface {
        
        /**
         * Methods with this annotation are the only ones the page can call, as
         * Android.openDownloadPage(url).
         */
        @JavascriptInterface
        fun openDownloadPage(downloadUrl: String) {
            try {
                // A blank URL such as "" or "   " is ignored without opening anything.
                if (downloadUrl.isBlank()) {
                    return
                }
                
                val uri = Uri.parse(downloadUrl)
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    
                    // بررسی وجود مرورگر برای باز کردن URL
                    val packageManager = context.packageManager
                    // This checks whether any activity can handle the intent. If none is found, a
                    // plain NEW_TASK intent is still tried, and if that throws, the URL is copied
                    // to the clipboard instead.
                    val activities = packageManager.queryIntentActivities(intent, 0)
                    
                    if (activities.isNotEmpty()) {
                        context.startActivity(intent)
                    } else {
                        // fallback به روش اصلی
                        try {
                            val fallbackIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            context.startActivity(fallbackIntent)
                        } catch (fallbackException: Exception) {
                            // کپی کردن لینک به clipboard
                            try {
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("Download URL", downloadUrl)
                                clipboard.setPrimaryClip(clip)
                            } catch (clipboardException: Exception) {
                            }
                        }
                    }
                }
                
            } catch (e: Exception) {
            }
        }
        
        /**
         * Any failure while copying is swallowed, so the page gets no sign of it.
         */
        @JavascriptInterface
        fun copyToClipboard(text: String) {
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Copied Text", text)
                clipboard.setPrimaryClip(clip)
            } catch (e: Exception) {
            }
        }
        
        @JavascriptInterface
        fun dismissUpdateDialog() {
            // Dismissing runs the dismiss listener, which invokes the stored callback. Nothing
            // happens if no dialog has been shown yet.
            currentDialog?.dismiss()
        }
    }
}
