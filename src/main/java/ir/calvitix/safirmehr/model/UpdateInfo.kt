package ir.calvitix.safirmehr.model

/**
 * مدل اطلاعات به‌روزرسانی برنامه
 * @property versionCode کد نسخه جدید
 * @property versionName نام نسخه جدید
 * @property downloadUrl لینک دانلود
 * @property updateMessage پیام به‌روزرسانی
 * @property isForceUpdate آیا به‌روزرسانی اجباری است
 * @property releaseNotes یادداشت‌های انتشار
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val updateMessage: String,
    val isForceUpdate: Boolean = false,
    val releaseNotes: String? = null
)
