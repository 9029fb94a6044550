/*
 * Huawei counterpart of ForegroundService: the same GpsService notification, lifecycle and store
 * path, with requests made through Huawei's location client; gps_mode 2 selects it in
 * Utils.startGpsService.
 */
package ru.alriza.hermes

import android.content.Context
import android.content.Intent
import android.os.Looper

import androidx.core.content.ContextCompat

import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices

class hForegroundService : GpsService() {

    private var client: FusedLocationProviderClient? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            store(locationResult.lastLocation)
        }
    }

    override fun startUpdates() {
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        request.interval = 60000
        // Same rates as the Google service: about one fix a minute, and none delivered faster than
        // every 30 seconds.
        request.fastestInterval = 30000
        client = LocationServices.getFusedLocationProviderClient(this)
        client!!.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    override fun stopUpdates() {
        // Removes only the request made with this callback; does nothing if startUpdates never
        // ran.
        client?.removeLocationUpdates(callback)
    }

    companion object {
        fun startService(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, hForegroundService::class.java))
        fun stopService(ctx: Context) = ctx.stopService(Intent(ctx, hForegroundService::class.java))
    }
}
