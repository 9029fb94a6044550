/*
 * Runs location tracking as a foreground service and saves each reported fix as a geopos row.
 * GpsService owns the lifecycle it shares with hForegroundService: onCreate shows the notification
 * and then calls startUpdates, onDestroy calls stopUpdates, and store writes a fix when
 * gps_collect is 1. ForegroundService implements the two update methods with Google's fused
 * location client, whose callback hands each result's last location to store.
 */
package ru.alriza.hermes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

//Общее для фоновых GPS сервисов Google и Huawei: уведомление и запись позиций в базу
abstract class GpsService : Service() {

    abstract fun startUpdates()
    abstract fun stopUpdates()

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel("gps", "GPS", NotificationManager.IMPORTANCE_LOW))
        }
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens in onCreate before location work begins; the notification id must not be 0.
        startForeground(1, NotificationCompat.Builder(this, "gps")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Гермес: GPS").build())
        startUpdates()
    }

    override fun onDestroy() {
        stopUpdates()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    //gps_collect 0: позиции собирает GPS Logger
    fun store(location: Location) {
        // Checked for every fix, so any value other than 1, not only 0, drops it.
        if (hSettings.getSettings(this).gps_collect != 1) return
        // Id 0 lets Room generate the key; dt is the fix's own time, not the time of storing.
        GeoPosRoomDatabase.getDatabase(this).GeoPosDao().insert(GeoPos(0, Utils.convertLongToTimeShort(location.time),
            location.latitude, location.longitude, location.accuracy, location.isFromMockProvider))
    }
}

class ForegroundService : GpsService() {

    private var client: FusedLocationProviderClient? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            store(locationResult.lastLocation)
        }
    }

    override fun startUpdates() {
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // About one fix a minute, accepting fixes as often as every 30 seconds when they are
        // available sooner.
        request.interval = 60000
        request.fastestInterval = 30000
        client = LocationServices.getFusedLocationProviderClient(this)
        client!!.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    override fun stopUpdates() {
        client?.removeLocationUpdates(callback)
    }

    companion object {
        fun startService(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, ForegroundService::class.java))
        fun stopService(ctx: Context) = ctx.stopService(Intent(ctx, ForegroundService::class.java))
    }
}
