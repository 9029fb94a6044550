// Stand-in for Huawei's location kit (com.huawei.hms.location), which no registry here serves:
// only the members that Hermes calls, handing on to android.location.LocationManager's GPS provider.
package com.huawei.hms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class LocationRequest {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 3600000L
    var fastestInterval = 600000L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

class LocationResult(val lastLocation: Location)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationSettingsRequest(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        fun addLocationRequest(request: LocationRequest): Builder = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests)
    }
}

// Answers whether the GPS provider that the requests need is on.
class SettingsClient(private val manager: LocationManager) {
    /**
     * Returns a Boolean at once, where Huawei's client returns a Task.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Boolean =
        request.requests.isEmpty() || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

class FusedLocationProviderClient(private val manager: LocationManager) {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Uses only the GPS provider at request.interval, ignoring priority and fastestInterval, and
     * returns nothing; Huawei's fused client honours both settings and returns a Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
            looper ?: Looper.getMainLooper())
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}

object LocationServices {
    private fun manager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(manager(context))
    fun getSettingsClient(context: Context) = SettingsClient(manager(context))
}
