/*
 * Backs the main screen: it exposes three settings values as LiveData, samples the battery into
 * batstat every PERIOD, and reads or clears the stored tables. readdb and readgeo fill db_list and
 * db_geopos synchronously, so callers can read those fields right after the call.
 */
package ru.alriza.hermes

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ViewModelHermes(application: Application) : AndroidViewModel(application) {

    private val pref = hSettings.getSettings(application)
    private val dao = GeoPosRoomDatabase.getDatabase(application).GeoPosDao()

    val live_owner: LiveData<String> = pref.owner_live
    val live_sv: LiveData<String> = pref.sv_live
    val live_hvos: LiveData<String> = pref.hermes_version_on_server_live

    var db_list: List<BatStat> = emptyList()
    var db_geopos: List<GeoPos> = emptyList()

    //Запись статистики батареи сразу и затем каждые 5 минут
    fun TaskBatUpdater() {
        // Dispatchers.Main makes each insert a main-thread query; GlobalScope is not tied to the
        // ViewModel, so clearing the ViewModel leaves the loop running.
        GlobalScope.launch(Dispatchers.Main) {
            while (true) {
                saveBatStat()
                delay(Utils.PERIOD)
            }
        }
    }

    private fun saveBatStat() {
        // A null receiver just returns the last sticky battery intent; if there is none, no row is
        // written this round.
        val battery = getApplication<Application>().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val volt = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        // Integer percent: level 80 on scale 200 gives 80*100/200 = 40.
        val perc = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val state = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        dao.insertStat(BatStat(0, Utils.convertLongToTimeShort(System.currentTimeMillis()), volt, perc, pref.LvlByVolt(volt), state))
        pref.saveLastVolt(volt)
    }

    fun readdb() {
        db_list = dao.getStats()
    }

    fun readgeo() {
        db_geopos = dao.getAll()
    }

    fun cleandb() {
        dao.deleteStats()
    }

    fun StartForegroundService() {
        Utils.startGpsService(getApplication())
    }
}
