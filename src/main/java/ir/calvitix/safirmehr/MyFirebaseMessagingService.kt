/*
 * Turns Firebase Cloud Messaging messages and token refreshes into system notifications and
 * in-process broadcasts. onCreate prepares NotificationHelper and its channel before any callback
 * uses them. For each message, the data pairs are broadcast under ACTION_NOTIFICATION_RECEIVED. A
 * notification is then built from the notification payload if there is one, and otherwise from the
 * title and body keys in the data. New tokens are broadcast under ACTION_FCM_TOKEN_UPDATED.
 */
package ir.calvitix.safirmehr

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val ACTION_FCM_TOKEN_UPDATED = "ir.calvitix.safirmehr.FCM_TOKEN_UPDATED"
        const val ACTION_NOTIFICATION_RECEIVED = "ir.calvitix.safirmehr.NOTIFICATION_RECEIVED"
        const val EXTRA_FCM_TOKEN = "fcm_token"
        const val EXTRA_NOTIFICATION_DATA = "notification_data"
    }

    private lateinit var notificationHelper: NotificationHelper
    private val TAG = "FCM_Service_Debug"

    override fun onCreate() {
        super.onCreate()
        // showNotification reads this lateinit helper, so it must be set before the first message
        // arrives.
        notificationHelper = NotificationHelper(this)
        notificationHelper.createNotificationChannel()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // When a message carries both data and a notification payload, only the block below posts
        // a notification, with the data pairs as its extras.
        remoteMessage.data.let { data ->
            if (data.isNotEmpty()) {
                // Only data-only messages go through handleDataMessage, so a message with both
                // payloads does not produce two notifications.
                if (remoteMessage.notification == null) handleDataMessage(remoteMessage.data)
                // The broadcast happens for any non-empty data, whether or not a notification
                // payload is present.
                sendNotificationDataToMainActivity(remoteMessage.data)
            }
        }
        remoteMessage.notification?.let { notification ->
            showNotification(
                    title = notification.title ?: "پیام جدید",
                    body = notification.body ?: "",
                    data = remoteMessage.data
            )
        }
    }

    private fun sendNotificationDataToMainActivity(data: Map<String, String>) {
        try {
            val intent = Intent(ACTION_NOTIFICATION_RECEIVED)
            // Each pair becomes a top-level string extra, so receivers read the values by their
            // original keys.
            for ((key, value) in data) {
                intent.putExtra(key, value)
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } catch (e: Exception) {}
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val intent =
                Intent(ACTION_FCM_TOKEN_UPDATED).apply { putExtra(EXTRA_FCM_TOKEN, token) }
        // Only receivers registered at this moment get the token; this method does not store it
        // anywhere.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun handleDataMessage(data: Map<String, String>) {
        val title = data["title"] ?: "پیام جدید"
        val body = data["body"] ?: ""
        val clickAction = data["click_action"]
        val notificationId =
                data["notification_id"]?.toIntOrNull() ?: System.currentTimeMillis().toInt()
        showNotification(
                title = title,
                body = body,
                data = data,
                id = notificationId,
                clickAction = clickAction
        )
    }

    private fun showNotification(
            title: String,
            body: String,
            data: Map<String, String> = emptyMap(),
            id: Int = System.currentTimeMillis().toInt(),
            clickAction: String? = null
    ) {
        val notificationManager = notificationHelper.getNotificationManager()
        val intent =
                Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP brings an existing MainActivity forward instead of stacking
                    // another one, and NEW_TASK lets a service start it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
        for ((key, value) in data) {
            intent.putExtra(key, value)
        }
        if (clickAction != null) {
            intent.putExtra("click_action", clickAction)
        }
        val pendingIntent =
                PendingIntent.getActivity(
                        this,
                        id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        val builder =
                NotificationCompat.Builder(this, notificationHelper.getChannelId())
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // These defaults and the priority apply before Android 8; from then on the channel
        // settings decide sound and vibration.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        // Bodies longer than 50 characters get BigTextStyle, so a 60-character body can be read in
        // full when expanded.
        if (body.length > 50) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }
        notificationManager.notify(id, builder.build())
    }
}
