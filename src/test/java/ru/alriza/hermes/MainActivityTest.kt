/*
 * Robolectric tests that drive MainActivity through its start screen, downloads, GPS services,
 * mode switch, alarm, battery statistics, sync and settings loading. A loopback HttpServer shared
 * by all tests records every request and answers with the status a test sets. device resets that
 * status, the database, gps mode and the server address before each test. Helpers idle the main
 * looper so posted work runs, and waitFor polls for work done on IO threads.
 */
package ru.alriza.hermes

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.TextView

import com.sun.net.httpserver.HttpServer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        const val IMEI = "183647585444930" // decimal ANDROID_ID fedcba9876543210, cut to 15 digits
        /**
         * Written from the server's handler threads and read by the test thread, hence the
         * synchronized list and volatile fields.
         */
        val received: MutableList<String> = Collections.synchronizedList(ArrayList())
        @Volatile var status = 500
        @Volatile var settings = "{}"
        // A loopback server of the tests' own: records each request, answers with `status`.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                received.add(x.requestURI.path + " " + x.requestURI.query + " " + String(x.requestBody.readAllBytes()))
                // Only /settings gets the settings JSON; other paths get "ok", which send ignores.
                val body = (if (x.requestURI.path == "/settings") settings else "ok").toByteArray()
                x.sendResponseHeaders(status, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val pref = hSettings.getSettings(app)
    private val dao = GeoPosRoomDatabase.getDatabase(app).GeoPosDao()

    @Before
    fun device() {
        status = 500
        received.clear()
        // Port 0 at creation let the system pick a free port, which is read back here.
        pref.server = "http://127.0.0.1:${server.address.port}"
        pref.save_gps_mode(1)
        dao.deleteAll()
        dao.deleteStats()
        // Kept in step with IMEI, which the screen and requests must show.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "fedcba9876543210")
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 300000)
    }

    private fun start(granted: Boolean = true): MainActivity {
        val rights = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        if (granted) shadowOf(app).grantPermissions(*rights) else shadowOf(app).denyPermissions(*rights)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) {
        findViewById<TextView>(id).performClick()
        // Idling runs what the click posted before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Up to 500 polls 20 ms apart, about 10 seconds in all, idling the main looper each time so
     * results posted back from IO work arrive.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    // Past the location requests' minimum interval, then a GPS fix as the device reports it.
    private fun fix(lat: Double, lon: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = lat
        location.longitude = lon
        location.accuracy = 5f
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Robolectric's location manager delivers the fix to GPS-provider listeners, which is the
        // path the Huawei client here uses.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pops the oldest start Robolectric recorded; it gives null once all are consumed, which the
     * drain loops rely on.
     */
    private fun nextService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun startScreenShowsDeviceAndStartsGpsService() {
        pref.saveGPSSettings(JSONObject("""{"owner":"Сидоров","supervisor":"Орлов","hermes_version":"1.7"}"""))
        val a = start()
        assertEquals("Imei: $IMEI", a.text(R.id.textimei))
        assertEquals("Пользователь: Сидоров", a.text(R.id.text_owner))
        assertEquals("Руководитель: Орлов", a.text(R.id.text_sv))
        assertEquals("1.7", a.text(R.id.text_serv_ver))
        // The 300000 ms set in device shows as 300 seconds.
        assertEquals("Отключение экрана 300 сек", a.text(R.id.text_screen_to))
        assertTrue(a.text(R.id.db_out_text).contains("Права: ОК"))
        // Google service, since device saved gps mode 1.
        assertEquals(ForegroundService::class.java.name, nextService())
        // A second activity with both rights denied must list both as missing.
        assertTrue(start(granted = false).text(R.id.db_out_text).contains("Недостаточно прав: TELEFON, GPS"))
    }

    @Test
    fun downloadButtonOpensInstallerOnProviderUri() {
        val a = start()
        // The shadow records the download; once it is marked successful and announced by
        // broadcast, the activity must open the installer on this app's content provider, not a
        // file path.
        a.click(R.id.one_с_install)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://express.updates.example:4343/ru.alriza.mob.c1.zakaz-arm.apk", request.uri.toString())
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(install, install.startsWith("content://ru.alriza.hermes.provider/") && install.endsWith("/SampleDownloadApp.apk"))
        // The other two buttons only need to queue https downloads, as requests 1 and 2.
        a.click(R.id.one_с_install2)
        assertEquals("https", shadowOf(manager.getRequest(1)).uri.scheme)
        a.click(R.id.download)
        assertEquals("https", shadowOf(manager.getRequest(2)).uri.scheme)
    }

    @Test
    fun huaweiTestLogsFixesUntilButton2() {
        val a = start()
        a.click(R.id.hs_test)
        fix(55.75, 37.62)
        assertTrue(a.text(R.id.db_out_text).startsWith("Huawei test\n"))
        assertTrue(a.text(R.id.db_out_text).contains(" 55.75 37.62 5.0 false"))
        a.click(R.id.button2)
        fix(56.5, 38.5)
        assertFalse(a.text(R.id.db_out_text).contains("56.5"))
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup()
        closed.get().click(R.id.hs_test)
        closed.destroy()
        fix(57.5, 39.5)
        assertFalse(closed.get().text(R.id.db_out_text).contains("57.5"))
    }

    @Test
    fun googleTestStopsTheGoogleService() {
        // gs_test must stop the Google service that start launched.
        start().click(R.id.gs_test)
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun gpsModeButtonSwitchesAndSavesMode() {
        val a = start()
        // Drains the starts made during start so that only the button's start is seen next.
        while (nextService() != null) continue
        a.click(R.id.gps_mode)
        assertEquals(2, pref.gps_mode)
        assertEquals("GPS HUAWEI", a.text(R.id.text_gps_mode))
        assertEquals(hForegroundService::class.java.name, nextService())
        a.click(R.id.gps_mode)
        assertEquals(1, pref.gps_mode)
        assertEquals(ForegroundService::class.java.name, nextService())
    }

    @Test
    fun alarmStartsServiceOfSavedMode() {
        start()
        // The mode is changed after start, so only the alarm's receiver, reading it at fire time,
        // can start the Huawei service.
        pref.save_gps_mode(2)
        while (nextService() != null) continue
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(hForegroundService::class.java.name, nextService())
    }

    @Test
    fun batteryStateIsRecordedShownAndCleared() {
        // The expected row is " 3700 40 4 2": 80*100/200 gives 40, 4 is what LvlByVolt gives for
        // 3700, and 2 is BATTERY_STATUS_CHARGING.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 3700)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val a = start()
        a.click(R.id.SqlSelect)
        assertTrue(a.text(R.id.db_out_text).contains(" 3700 40 4 2\n"))
        a.click(R.id.buttonSQLDelete)
        a.click(R.id.SqlSelect)
        assertTrue(dao.getStats().isEmpty())
    }

    @Test
    fun huaweiServiceStoresFixesUnlessGpsLoggerCollects() {
        val a = start()
        // Created, not started, so its onCreate requests updates through the Huawei client.
        val service = Robolectric.buildService(hForegroundService::class.java).create()
        fix(55.75, 37.62)
        a.click(R.id.GeoSelect)
        assertTrue(a.text(R.id.db_out_text).contains(" 55.75 37.62 5.0 false\n"))
        a.click(R.id.GeoClean)
        waitFor { dao.getAll().isEmpty() }
        // With gps_collect 0, store drops the next fix, so the table stays empty.
        pref.save_gps_collect(0)
        fix(56.5, 38.5)
        service.destroy()
        assertTrue(dao.getAll().isEmpty())
    }

    @Test
    fun syncDeliversRowsAndKeepsThemWhenServerFails() {
        // The row is present before start with status 200, so the sync the activity starts must
        // upload and delete it.
        dao.insert(GeoPos(0, "2026-12-01 10:00:00", 55.75, 37.62, 5f, false))
        status = 200
        val a = start()
        waitFor { dao.getAll().isEmpty() }
        // The upload must carry the IMEI and the latitude as a JSON number.
        assertTrue(received.any { it.startsWith("/gps") && it.contains(IMEI) && it.contains("\"lat\":55.75") })
        status = 500
        dao.insertStat(BatStat(0, "2026-12-01 10:00:00", 3700, 40, 4, 2))
        // With status 500 the upload is attempted but the row stays; a later sync under 200
        // removes it.
        a.click(R.id.sync)
        waitFor { received.any { it.startsWith("/battery") } }
        assertEquals(1, dao.getStats().size)
        status = 200
        a.click(R.id.sync)
        waitFor { dao.getStats().isEmpty() }
    }

    @Test
    fun settingsFromServerReachTheScreen() {
        status = 200
        // AlterBattery in the reply must be saved, and change(false) must clear it again.
        settings = """{"owner":"Иванов","supervisor":"Петров","hermes_version":"2.1","AlterBattery":true}"""
        pref.change(false)
        val a = start()
        waitFor { a.text(R.id.text_owner) == "Пользователь: Иванов" }
        assertTrue(pref.AlterBattery)
        pref.change(false)
        assertFalse(pref.AlterBattery)
        assertTrue(received.any { it.startsWith("/settings imei=$IMEI") })
        assertEquals("Руководитель: Петров", a.text(R.id.text_sv))
        assertEquals("2.1", a.text(R.id.text_serv_ver))
    }

    @Test
    fun lvlByVoltFallsToLowerLevelOnThreshold() {
        assertEquals(0, pref.LvlByVolt(3580))
        assertEquals(1, pref.LvlByVolt(3581))
        assertEquals(2, pref.LvlByVolt(3650))
        assertEquals(3, pref.LvlByVolt(3651))
        assertEquals(11, pref.LvlByVolt(4050))
        assertEquals(12, pref.LvlByVolt(4051))
    }
}
