/*
 * Stand-in for the Google Play services app on the device, which no Robolectric device has:
 * a Robolectric shadow of GoogleApiAvailability that reports the services present (SUCCESS),
 * unless a test sets an error code. Applied to every run through robolectric.properties.
 */
package stubs

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = connectionResult

    companion object {
        /** What the device's Play services answer: SUCCESS, or a ConnectionResult error code. */
        @JvmStatic
        var connectionResult = ConnectionResult.SUCCESS
    }
}
