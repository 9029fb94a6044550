/*
 * Keeps app settings in one SharedPreferences file and mirrors each value in a public field loaded
 * once in init. Each save method writes its keys with a blocking commit and then updates the
 * matching field, so readers of the fields see what was stored. The twelve AB_l thresholds feed
 * LvlByVolt, which maps a voltage reading to a level from 0 to 12. saveGPSSettings also pushes
 * owner, supervisor and server version into LiveData so observers can react.
 */
package ru.alriza.hermes

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import org.json.JSONObject

class hSettings(ctx: Context) {

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully built instance.
         */
        @Volatile
        private var INSTANCE: hSettings? = null

        fun getSettings(context: Context) : hSettings {
            // Double-checked: the fast path reads INSTANCE without locking, and the second check
            // inside the lock stops two threads from both building one. Only the first caller's
            // context is used; later contexts are ignored.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: hSettings(context)
                INSTANCE = instance
                instance
            }
        }
    }

    private val prefs: SharedPreferences = ctx.getSharedPreferences("PREFS_FILENAME", Context.MODE_PRIVATE)

    public var AlterBattery:        Boolean
    /**
     * Thresholds for LvlByVolt; the top-down scan there gives sensible levels only while AB_l0 to
     * AB_l11 stay ascending, as the defaults are.
     */
    public var AB_l0:               Int
    public var AB_l1:               Int
    public var AB_l2:               Int
    public var AB_l3:               Int
    public var AB_l4:               Int
    public var AB_l5:               Int
    public var AB_l6:               Int
    public var AB_l7:               Int
    public var AB_l8:               Int
    public var AB_l9:               Int
    public var AB_l10:              Int
    public var AB_l11:              Int


    public var imei:                    String
    public var gps_collect:             Int
    public var gps_mode:                Int
    public var hermes_version_on_server: String
    public var LastVolt:          Int
    public var server:                  String


    /**
     * These start with no value; only saveGPSSettings sets them, so observers get nothing until it
     * runs.
     */
    public var owner_live : MutableLiveData<String> =           MutableLiveData()
    public var sv_live : MutableLiveData<String> =              MutableLiveData()
    public var hermes_version_on_server_live : MutableLiveData<String> = MutableLiveData()

    public var owner : String                               = ""
    public var supervisor : String                          = ""

    /**
     * Each key falls back to its default when absent from the preferences file.
     */
    init {
        AlterBattery         = prefs.getBoolean("AlterBattery", false)
        AB_l0               = prefs.getInt("AB_l0", 3580)
        AB_l1               = prefs.getInt("AB_l1", 3615)
        AB_l2               = prefs.getInt("AB_l2", 3650)
        AB_l3               = prefs.getInt("AB_l3", 3685)
        AB_l4               = prefs.getInt("AB_l4", 3720)
        AB_l5               = prefs.getInt("AB_l5", 3755)
        AB_l6               = prefs.getInt("AB_l6", 3800)
        AB_l7               = prefs.getInt("AB_l7", 3825)
        AB_l8               = prefs.getInt("AB_l8", 3860)
        AB_l9               = prefs.getInt("AB_l9", 3900)
        AB_l10              = prefs.getInt("AB_l10", 3970)
        AB_l11              = prefs.getInt("AB_l11", 4050)

        imei                 = prefs.getString("imei", "no_imei") ?: "impos"
        gps_collect         = prefs.getInt("gps_collect", 1)
        gps_mode            = prefs.getInt("gps_mode", 1)
        hermes_version_on_server        = prefs.getString("hermes_version_on_server", "") ?: ""
        // The default 5000 lies above the default AB_l11 of 4050, so LvlByVolt on it returns 12.
        LastVolt          = prefs.getInt("LastVolt", 5000)
        server              = prefs.getString("server", "http://updates.example/hermes") ?: ""

        owner                   = prefs.getString("owner", "no_owner") ?: "no_owner"
        supervisor              = prefs.getString("supervisor", "no_supervisor") ?: "no_supervisor"
    }

    fun change(status: Boolean){
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putBoolean("AlterBattery", status)
        edit.commit()
        AlterBattery = status
    }

    fun save_gps_collect(newSettings:Int){
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putInt("gps_collect", newSettings)
        edit.commit()
        gps_collect = newSettings
    }

    fun save_gps_mode(newSettings:Int){
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putInt("gps_mode", newSettings)
        edit.commit()
        gps_mode = newSettings
    }

    /**
     * Scans from the highest threshold down with strict >, returning the first one exceeded.
     * Example with defaults: 3700 is not above AB_l4 (3720) but is above AB_l3 (3685), so it
     * returns 4; exactly 3720 also gives 4.
     */
    fun LvlByVolt(volt:Int):Int{
    /*
    0 - шал - 0-3580
    1 - пс - 3580-3615
    2 - 10 - 3615-3650
    3 - 20 - 3650-3685
    4 - 30 - 3685-3720
    5 - 40 - 3720-3755
    6 - 50 - 3755-3800
    7 - 60 - 3800-3825
    8 - 70 - 3825-3860
    9 - 80 - 3860-3900
    10 - 90 - 3900-3970
    11 - 100 - 3970-4050
    12 - чидори - 4050-макс
    */
        if( volt > AB_l11) return 12
        if( volt > AB_l10) return 11
        if( volt > AB_l9 ) return 10
        if( volt > AB_l8 ) return 9
        if( volt > AB_l7 ) return 8
        if( volt > AB_l6 ) return 7
        if( volt > AB_l5 ) return 6
        if( volt > AB_l4 ) return 5
        if( volt > AB_l3 ) return 4
        if( volt > AB_l2 ) return 3
        if( volt > AB_l1 ) return 2
        if( volt > AB_l0 ) return 1
        else               return 0
    }

    /**
     * Values of 9 characters or fewer are not persisted but still replace the field, so they last
     * only until the next load from preferences.
     */
    fun SetImei(new_imei:String){
        if(new_imei.length>9){
            val edit: SharedPreferences.Editor = prefs.edit()
            edit.putString("imei", new_imei)
            edit.commit()
        }
        imei = new_imei
    }

    /**
     * A missing or non-boolean AlterBattery key reads as false and turns the flag off.
     */
    fun saveBatterySettings(newSettings:JSONObject){
        val AlterBatttery_new     = newSettings.optBoolean("AlterBattery", false)
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putBoolean("AlterBattery", AlterBatttery_new)
        edit.commit()
        AlterBattery = AlterBatttery_new
    }
    
    fun saveLastVolt(volt:Int){
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putInt("LastVolt", volt)
        edit.commit()
        LastVolt = volt
    }

    /**
     * Missing keys become empty strings and overwrite stored values, so the no_owner and
     * no_supervisor defaults no longer apply after this call.
     */
    fun saveGPSSettings(newSettings:JSONObject){
        val owner_ = newSettings.optString("owner", "")
        val supervisor_ = newSettings.optString("supervisor", "")
        val hermes_version = newSettings.optString("hermes_version", "")
        val edit: SharedPreferences.Editor = prefs.edit()
        edit.putString("owner", owner_)
        edit.putString("supervisor", supervisor_)
        edit.putString("hermes_version_on_server",hermes_version)
        edit.commit()
        owner = owner_
        supervisor = supervisor_
        hermes_version_on_server = hermes_version
        // LiveData.value may only be set on the main thread, so this method must be called there.
        owner_live.value =  owner_
        sv_live.value =  supervisor_
        hermes_version_on_server_live.value = hermes_version
    }
}
