/*
 * Stand-in for the fused location provider of the Google Play services app, which no Robolectric
 * device has: a Robolectric shadow of LocationServices whose clients hand on to Android's own
 * LocationManager (GPS provider), with only the members the app calls. Robolectric's
 * ShadowLocationManager.simulateLocation plays the satellite. Applied to every run through
 * robolectric.properties.
 */
package stubs

import android.app.Activity
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @Implementation
        @JvmStatic
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client(context)

        @Implementation
        @JvmStatic
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client(activity)

        private fun client(context: Context): FusedLocationProviderClient {
            val locationManager = context.getSystemService(LocationManager::class.java)
            val listeners = mutableMapOf<LocationCallback, LocationListener>()
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)
            ) { _, method, args ->
                when {
                    // Only the request's interval reaches LocationManager, with a fixed minimum
                    // distance of 0; the priority, minimum distance and other request settings are
                    // dropped, which the real fused client honors. The task returned below is
                    // already complete, where the real client's task completes later.
                    method.name == "requestLocationUpdates" && args[1] is LocationCallback -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        val request = args[0] as LocationRequest
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, args[2] as Looper
                        )
                        Tasks.forResult<Void>(null)
                    }
                    method.name == "removeLocationUpdates" && args[0] is LocationCallback -> {
                        listeners.remove(args[0])?.let { locationManager.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    method.name == "getLastLocation" && args.isNullOrEmpty() ->
                        Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    else -> throw UnsupportedOperationException("not in the stand-in: $method")
                }
            } as FusedLocationProviderClient
        }
    }
}
