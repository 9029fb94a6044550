/*
 * Fetches this device's settings from the server's /settings endpoint on an IO thread and saves
 * the JSON reply into the settings store on the main thread.
 */
package ru.alriza.hermes

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.URLEncoder

class ViewModelSimple(application: Application) : AndroidViewModel(application) {

    //Загрузка настроек устройства с сервера
    fun launchDataLoad() {
        val pref = hSettings.getSettings(getApplication())
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A non-200 reply or unparsable JSON throws and is only logged, leaving the stored
                // settings as they were.
                val settings = JSONObject(Utils.request("${pref.server}/settings?imei=${URLEncoder.encode(pref.imei, "UTF-8")}", null))
                withContext(Dispatchers.Main) {
                    pref.saveGPSSettings(settings)
                    pref.saveBatterySettings(settings)
                }
            } catch (e: Exception) {
                Log.e("Hermes", "settings: $e")
            }
        }
    }
}
