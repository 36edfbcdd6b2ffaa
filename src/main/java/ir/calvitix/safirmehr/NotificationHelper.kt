/*
 * Defines the high-importance message channel and supplies its ID and the system
 * NotificationManager to callers. On Android 8 and later, createNotificationChannel must run
 * before anything is posted with getChannelId.
 */
package ir.calvitix.safirmehr

import android.content.Context
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.provider.Settings

class NotificationHelper(private val context: Context) {

    private val TAG = "NotificationHelper"
    private val CHANNEL_ID = "safirmehr_notifications"
    private val CHANNEL_NAME = "SafirMehr Notifications"
    private val CHANNEL_DESCRIPTION = "Notifications from SafirMehr application"

    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            channel.description = CHANNEL_DESCRIPTION
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setShowBadge(true)
            val soundUri = Settings.System.DEFAULT_NOTIFICATION_URI
            // Passing null attributes keeps the default audio attributes with the system default
            // notification sound.
            channel.setSound(soundUri, null)
            val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as
                            NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun getChannelId(): String {
        return CHANNEL_ID
    }

    fun getNotificationManager(): NotificationManager {
        // The manager is looked up again on each call rather than cached.
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
