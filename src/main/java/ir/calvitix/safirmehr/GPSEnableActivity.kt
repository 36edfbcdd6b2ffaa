package ir.calvitix.safirmehr

import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Shown while GPS is off. The user turns it on in the location settings, and on coming back to
 * the front with GPS on, MainActivity is opened again.
 */
class GPSEnableActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps_enable)
        findViewById<Button>(R.id.enable_gps_button).setOnClickListener {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    override fun onResume() {
        super.onResume()
        val locationManager = ContextCompat.getSystemService(this, LocationManager::class.java)
        if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
