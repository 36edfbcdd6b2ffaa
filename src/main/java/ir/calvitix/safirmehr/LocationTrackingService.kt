/*
 * Runs a foreground service that asks the fused location provider for high-accuracy fixes while it
 * is started. It passes each fix to in-process receivers and refreshes its ongoing notification.
 * onCreate builds the client, request, callback and channel once. onStartCommand calls
 * startForeground before subscribing, and both ACTION_STOP and onDestroy unsubscribe. isTracking
 * prevents a second subscription and becomes true only after the permission check passes. Fixes
 * arrive on the main looper and go through the callback to sendLocationUpdate, which broadcasts
 * the Location and replaces the notification.
 */
package ir.calvitix.safirmehr

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationTrackingService : Service() {

    companion object {
        const val TAG = "GPSService"
        const val ACTION_START = "START_GPS"
        const val ACTION_STOP = "STOP_GPS"
        /**
         * Receivers must register with LocalBroadcastManager for this action string; each
         * broadcast carries the Location as a parcelable under EXTRA_LOCATION.
         */
        const val ACTION_LOCATION_UPDATE = "ir.calvitix.safirmehr.LOCATION_UPDATE"
        const val EXTRA_LOCATION = "location"
        private const val CHANNEL_ID = "gps_channel"
        /**
         * startForeground and notify in sendLocationUpdate use the same ID, so each fix replaces
         * the foreground notification instead of adding a new one.
         */
        private const val NOTIFICATION_ID = 12345
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationRequest: LocationRequest
    /**
     * This is true only between a successful requestLocationUpdates and removeLocationUpdates, so
     * a repeated ACTION_START does not register the callback twice.
     */
    private var isTracking = false

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Both lateinit fields must be set here, before any onStartCommand, because
        // startLocationUpdates reads them.
        setupLocationRequest()
        setupLocationCallback()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed comes with a null intent. It counts as START
        // before Android 12; from then on the system refuses startForeground to a restart from the
        // background, so the service waits for a new ACTION_START.
        when (intent?.action ?: if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) ACTION_START else null) {
            ACTION_START -> {
                // If permission was missing, isTracking stays false, so a later ACTION_START calls
                // startForeground again and retries the subscription.
                if (!isTracking) {
                    // No location is passed here, so the notification first shows the waiting text
                    // until the first fix arrives.
                    startForeground(NOTIFICATION_ID, createNotification())
                    startLocationUpdates()
                }
            }
            ACTION_STOP -> {
                stopLocationUpdates()
                // stopSelf eventually leads to onDestroy, whose second stopLocationUpdates does
                // nothing because isTracking is already false.
                stopSelf()
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the when
        // above handles.
        return START_STICKY // اطمینان از ادامه کار
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun setupLocationRequest() {
        locationRequest =
                LocationRequest.Builder(
                                Priority.PRIORITY_HIGH_ACCURACY,
                                10000 // زمان بین هر بروزرسانی - 10 ثانیه
                                )
                        .apply {
                            setMinUpdateIntervalMillis(5000) // حداقل زمان بین بروزرسانی‌ها - 5 ثانیه
                        }
                        .build()
    }

    private fun setupLocationCallback() {
        locationCallback =
                object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        // Only the newest fix in a batch is forwarded, and a result with no
                        // location is dropped.
                        locationResult.lastLocation?.let { location ->
                            sendLocationUpdate(location)
                        }
                    }
                }
    }

    private fun startLocationUpdates() {
        // Only fine location is checked. Without it the method returns quietly and updates never
        // start.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
        )
        isTracking = true
    }

    private fun stopLocationUpdates() {
        if (isTracking) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
            isTracking = false
        }
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel =
                    NotificationChannel(
                            CHANNEL_ID,
                            "GPS Tracking",
                            NotificationManager.IMPORTANCE_LOW
                    )
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Any non-null location gives the "active" text, and coordinates are never shown, so every fix
     * after the first posts the same text again.
     */
    private fun createNotification(location: Location? = null): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        val contentText =
                if (location != null) {
                    "GPS فعال"
                } else {
                    "در حال دریافت موقعیت GPS..."
                }
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("سفیر مهر")
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSilent(true) // حذف صدای نوتیفیکیشن
                .build()
    }

    private fun sendLocationUpdate(location: Location) {
        val intent =
                Intent(ACTION_LOCATION_UPDATE).apply { putExtra(EXTRA_LOCATION, location) }
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, createNotification(location))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribes when the service is destroyed without ACTION_STOP; if isTracking is false
        // this does nothing.
        stopLocationUpdates()
    }
}
