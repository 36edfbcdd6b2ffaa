package ir.calvitix.safirmehr.service

import android.content.Context
import android.content.pm.PackageManager
import ir.calvitix.safirmehr.model.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * سرویس بررسی به‌روزرسانی برنامه
 * مسئول ارتباط با سرور و بررسی نسخه‌های جدید برنامه
 */
class UpdateCheckerService(private val context: Context) {
    
    companion object {
        private const val TAG = "UpdateCheckerService"
        private const val TIMEOUT_SECONDS = 30L
    }
    
    private val httpClient: OkHttpClient
    
    init {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        httpClient = builder.build()
    }
    
    /**
     * بررسی وجود نسخه جدید
     * @param baseUrl آدرس پایه سرور
     * @return UpdateInfo یا null در صورت عدم وجود نسخه جدید یا خطا
     */
    suspend fun checkForUpdate(baseUrl: String): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // دریافت اطلاعات نسخه فعلی برنامه
            val currentVersionCode = getCurrentVersionCode()
            // Read but not sent with the request or used in the result.
            val currentVersionName = getCurrentVersionName()

            val endpoint = "$baseUrl/api/CheckUpdate"
            
            // ساخت درخواست
            val requestBuilder = Request.Builder()
            // The endpoint is plain concatenation; a baseUrl ending in "/" produces a double
            // slash.
            requestBuilder.url(endpoint)
            // header() checks names and values, so an illegal header fails here and is caught
            // below.
            requestBuilder.header("User-Agent", "ExampleApp-Android")
            requestBuilder.header("Accept", "application/json")
            val request = requestBuilder.build()
            
            // ارسال درخواست
            val call = httpClient.newCall(request)
            // execute blocks; this is why the body runs on Dispatchers.IO.
            val response = call.execute()

            // Any status outside 200..299 is treated as "no update", so a server error and an
            // up-to-date app look the same to the caller.
            if (response.code in 200..299) {
                val responseBody = response.body?.string()
                
                // A missing or empty body also yields null rather than an exception.
                if (responseBody.isNullOrEmpty()) {
                    null
                } else {
                    val jsonResponse = JSONObject(responseBody)
                    
                    // استخراج اطلاعات از پاسخ
                    val serverVersionCode = jsonResponse.getInt("VersionCode")
                    val serverVersionName = jsonResponse.getString("VersionName")
                    
                    // بررسی نیاز به به‌روزرسانی
                    if (serverVersionCode > currentVersionCode) {
                        UpdateInfo(
                            versionCode = serverVersionCode,
                            versionName = serverVersionName,
                            downloadUrl = jsonResponse.getString("DownloadUrl"),
                            updateMessage = jsonResponse.getString("UpdateMessage"),
                            isForceUpdate = jsonResponse.optBoolean("IsForceUpdate", false),
                            releaseNotes = jsonResponse.optString("ReleaseNotes", null)
                        )
                    } else {
                        null
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * دریافت کد نسخه فعلی برنامه
     * @return کد نسخه فعلی یا 0 در صورت خطا
     */
    private fun getCurrentVersionCode(): Int {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // The long code is narrowed to Int; values above Int.MAX_VALUE wrap, which would break
            // the comparison with the server code.
            packageInfo.longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            // Zero makes any positive server code look newer, so a lookup failure always offers
            // the update.
            0
        }
    }
    
    /**
     * دریافت نام نسخه فعلی برنامه
     * @return نام نسخه فعلی یا "Unknown" در صورت خطا
     */
    fun getCurrentVersionName(): String {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }
}
