/*
 * Server and scheduling helpers. request makes one blocking HTTP call. send uploads stored rows as
 * one JSON body and deletes exactly those rows on success. The two sync functions feed it the
 * batstat and geopos tables, and TaskSyncServer runs both every PERIOD on an IO thread.
 * startGpsService picks the Google or Huawei service by gps_mode, and the alarm from
 * setAlarmStartForegroung fires AlarmReceiver, which calls it every PERIOD.
 */
package ru.alriza.hermes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    const val PERIOD = 5 * 60 * 1000L

    /**
     * Formats epoch milliseconds in the device's default time zone, to the second.
     */
    fun convertLongToTimeShort(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))

    //Запрос к серверу: POST с телом или GET без него; ответ не 200 - исключение
    fun request(url: String, body: JSONObject?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Any status other than exactly 200, including other 2xx codes, throws; reading
            // responseCode also completes the request.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}: $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    //Отправка строк на сервер; при ответе 200 отправленные строки удаляются
    private fun <T> send(ctx: Context, path: String, key: String, rows: List<T>, toJson: (T) -> JSONObject, delete: (List<T>) -> Unit) {
        if (rows.isEmpty()) return
        val pref = hSettings.getSettings(ctx)
        val array = JSONArray()
        for (row in rows) array.put(toJson(row))
        try {
            // The body has the shape {"imei": imei, key: [rows]}, so two stored fixes go to
            // server/gps as one object with a two-element "geo" array.
            request("${pref.server}/$path", JSONObject().put("imei", pref.imei).put(key, array))
            // Only the rows read before sending are deleted, so rows inserted meanwhile wait for
            // the next round; on any exception nothing is deleted and the same rows are sent again
            // later.
            delete(rows)
        } catch (e: Exception) {
            Log.e("Hermes", "sync $path: $e")
        }
    }

    fun sync_batteryStat(ctx: Context) {
        val dao = GeoPosRoomDatabase.getDatabase(ctx).GeoPosDao()
        send(ctx, "battery", "stats", dao.getStats(), {
            JSONObject().put("dt", it.dt).put("volt", it.volt).put("perc", it.perc)
                .put("ab_index", it.ab_index).put("charge_state", it.charge_state)
        }, dao::deleteStats)
    }

    fun sync_GPS(ctx: Context) {
        val dao = GeoPosRoomDatabase.getDatabase(ctx).GeoPosDao()
        send(ctx, "gps", "geo", dao.getAll(), {
            JSONObject().put("dt", it.dt).put("lat", it.lat).put("loc", it.loc)
                .put("accur", it.accur.toDouble()).put("mock", it.mock)
        }, dao::delete)
    }

    //Фоновая синхронизация сразу и затем каждые 5 минут
    fun TaskSyncServer(ctx: Context) {
        val app = ctx.applicationContext
        // Nothing cancels this loop; each call starts another one.
        GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                sync_batteryStat(app)
                sync_GPS(app)
                delay(PERIOD)
            }
        }
    }

    //Запуск GPS сервиса по сохраненному режиму: 1 - Google, 2 - Huawei
    fun startGpsService(ctx: Context) {
        // Any mode other than 2, including 1, starts the Google service.
        if (hSettings.getSettings(ctx).gps_mode == 2) hForegroundService.startService(ctx)
        else ForegroundService.startService(ctx)
    }

    //Повторяющийся будильник, который поднимает GPS сервис
    fun setAlarmStartForegroung(ctx: Context) {
        val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same request code and intent give the same PendingIntent, so setting the alarm again
        // replaces it instead of adding one.
        val pending = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, AlarmReceiver::class.java), 0)
        // The alarm first fires one PERIOD from now, then every PERIOD; since API 19, repeating
        // alarms are inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PERIOD, PERIOD, pending)
    }
}

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Utils.startGpsService(context)
    }
}
