/*
 * Finds the device's position and delivers it once through a callback that takes a location and an
 * exception. getLocation first asks the platform LocationManager for the best enabled provider
 * matching a coarse, cost-free criteria. It uses that provider's last known fix if there is one.
 * Otherwise it falls back to the fused provider's last location and, failing that, to a fresh
 * single fix. Permission lint checks are suppressed, so the caller must already hold location
 * permission.
 */
package app.helpers

import android.annotation.SuppressLint
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

class LocationHelper {
    companion object {
        /**
         * Only coarse accuracy is asked for, with no speed, altitude or bearing and no paid
         * providers. This lets getBestProvider accept network-based providers.
         */
        val criteria: Criteria by lazy {
            Criteria().apply {
                isSpeedRequired = false
                isAltitudeRequired = false
                isBearingRequired = false
                isCostAllowed = false
                accuracy = Criteria.ACCURACY_COARSE
            }
        }


        @SuppressLint("MissingPermission")
        private fun requestLocation(activity: AppCompatActivity, callback: (Location?, Exception?) -> Unit) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
            // lastLocation can complete successfully with a null result when no fix is cached.
            fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                onLocationTask(callback, task)
            }
        }

        private fun onLocationTask(
            callback: (Location?, Exception?) -> Unit,
            task: Task<Location>
        ) {
            if (task.isSuccessful) {
                // A successful task with no location yields (null, null), which getLocation treats
                // as a request for a fresh fix.
                callback(task.result, null)
            } else {
                callback(null, Exception("Posizione non disponibile"))
            }
        }

        @SuppressLint("MissingPermission")
        fun getLocation(activity: AppCompatActivity, callback: (Location?, Exception?) -> Unit) {
            try {
                val locationManager = activity.getSystemService(AppCompatActivity.LOCATION_SERVICE) as LocationManager
                // With enabledOnly set to true, this returns null when no enabled provider meets
                // the criteria. The fused provider is then the only source.
                val provider = locationManager.getBestProvider(criteria, true)

                if (provider == null) {
                    requestLocation(activity, callback)
                }  else {
                    val lastKnownLoc = locationManager.getLastKnownLocation(provider)
                    if (lastKnownLoc != null) {
                        callback(lastKnownLoc, null)
                    } else {
                        requestLocation(activity) { location, e ->
                            if (e != null) {
                                callback(null, e)
                            } else if (location != null) {
                                callback(location, null)
                            } else {
                                // getCurrentLocation exists only from API 30. Older versions use
                                // requestSingleUpdate on the main looper. Either way the result
                                // may still be null.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    locationManager.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(activity)) { l : Location? ->
                                        callback(l, null)
                                    }
                                } else {
                                        locationManager.requestSingleUpdate(provider, { l : Location? ->
                                            callback(l, null)
                                        }, Looper.getMainLooper())
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // This catches only exceptions thrown before the asynchronous steps start, such as
                // a missing permission. Failures inside later callbacks are not caught here.
                callback(null, e)
            }
        }
    }
}
