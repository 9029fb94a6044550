package ru.alriza.hermes

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import java.io.File
import java.math.BigInteger

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private var downloadID: Long = 0
    private var text_log=""

    private lateinit var mViewModel: ViewModelHermes
    private lateinit var mVM: ViewModelSimple
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    private var hFusedLocationProviderClient: com.huawei.hms.location.FusedLocationProviderClient? = null

    private var test_count=0
    internal lateinit var mLocationRequest: LocationRequest
    internal lateinit var hLocationRequest: com.huawei.hms.location.LocationRequest

    companion object {
        private const val FILE_NAME = "SampleDownloadApp.apk"
        private const val FILE_BASE_PATH = "file://"
        private const val MIME_TYPE = "application/vnd.android.package-archive"
        private const val PROVIDER_PATH = ".provider"
        private const val APP_INSTALL_PATH = "\"application/vnd.android.package-archive\""
    }

    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            onLocationChanged(locationResult.lastLocation)
            app_to_log("Google test")
        }
    }

    private val hLocationCallback = object : com.huawei.hms.location.LocationCallback() {
        override fun onLocationResult(locationResult: com.huawei.hms.location.LocationResult) {
            onLocationChanged(locationResult.lastLocation)
            app_to_log("Huawei test")
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val pref = hSettings.getSettings(this)
        //---
        val stopTestButton= findViewById<TextView>(R.id.button2)
        val tvImei = findViewById<TextView>(R.id.textimei)
        val textOwner = findViewById<TextView>(R.id.text_owner)
        val textSv = findViewById<TextView>(R.id.text_sv)
        val textServVer = findViewById<TextView>(R.id.text_serv_ver)
        val textOneInstall= findViewById<TextView>(R.id.text_one_с_install)
        val textOneInstall2= findViewById<TextView>(R.id.text_one_с_install2)
        val textDownload= findViewById<TextView>(R.id.text_download)
        mLocationRequest = LocationRequest()
        hLocationRequest = com.huawei.hms.location.LocationRequest()

        mViewModel = ViewModelProviders.of(this).get(ViewModelHermes::class.java)
        mVM = ViewModelProviders.of(this).get(ViewModelSimple::class.java)
        checkPermission()
        checkGoogleApi()
        tvImei.text="Imei: ${pref.imei}"
        textOwner.text = "Пользователь: ${pref.owner}"
        textSv.text = "Руководитель: ${pref.supervisor}"
        textServVer.text = pref.hermes_version_on_server
        mViewModel.TaskBatUpdater()
        Utils.TaskSyncServer(this)
        Utils.setAlarmStartForegroung(this)
        subscribe()
        mVM.launchDataLoad()
        checkScreenTimeOut()
        isGPSLoggerInstalled()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            app_to_log("Android ниже 6.0 - GPS функции недоступны")
        }

        //Кнопка 1C установка #1
        findViewById<Button>(R.id.one_с_install).setOnClickListener {
                    download_stoped_text()
                    textOneInstall.text = "Скачивается..."

                    val downloadManager =
                        getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.remove(downloadID)
                    downloadID =
                        download_and_install("https://express.updates.example:4343/ru.alriza.mob.c1.zakaz-arm.apk")
        }

        //Кнопка 1C установка #2
        findViewById<Button>(R.id.one_с_install2).setOnClickListener {
            download_stoped_text()
            textOneInstall2.text = "Скачивается..."

            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.remove(downloadID)
            downloadID =
                download_and_install("https://updates.example/ru.alriza.mob.c1.zakaz-arm.apk")
        }

        //Кнопка обновления Приложения Гермес
        findViewById<Button>(R.id.download).setOnClickListener {
            download_stoped_text()
            textDownload.text = "Скачивается..."
            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.remove(downloadID)
            downloadID =
                download_and_install("https://updates.example/hermes.apk")
        }

        //Кнопка 2
        stopTestButton.setOnClickListener {
            if (mFusedLocationProviderClient != null) {
                mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback)
            }
            if (hFusedLocationProviderClient != null) {
                hFusedLocationProviderClient!!.removeLocationUpdates(hLocationCallback)
            }

            checkPermission()
        }

        //Кнопка синхронизации
        val buttonSync=findViewById<Button>(R.id.sync)
        buttonSync.setOnClickListener(View.OnClickListener {
            GlobalScope.launch{
                startExchange(this@MainActivity)
            }
        })

        //Кнопка GOOGLE-starts
        findViewById<Button>(R.id.gs_test).setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return@setOnClickListener
            }
            ForegroundService.stopService(this)//Останавливаем фоновый сервис Google
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mLocationRequest.interval = 2000
            mLocationRequest.fastestInterval = 1000
            val builder = LocationSettingsRequest.Builder()

            builder.addLocationRequest(mLocationRequest)
            val locationSettingsRequest = builder.build()

            val settingsClient = LocationServices.getSettingsClient(this)
            settingsClient.checkLocationSettings(locationSettingsRequest)

            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            mFusedLocationProviderClient!!.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback, Looper.myLooper())
        }
        //Кнопка HUAWEI-starts
        findViewById<Button>(R.id.hs_test).setOnClickListener {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return@setOnClickListener
            }

            hForegroundService.stopService(this)//Останавливаем фоновый сервис Huawei
            hLocationRequest.priority =  com.huawei.hms.location.LocationRequest.PRIORITY_HIGH_ACCURACY
            hLocationRequest.interval = 2000
            hLocationRequest.fastestInterval = 1000
            val builder = com.huawei.hms.location.LocationSettingsRequest.Builder()

            builder.addLocationRequest(hLocationRequest)
            val locationSettingsRequest = builder.build()

            val settingsClient = com.huawei.hms.location.LocationServices.getSettingsClient(this)
            settingsClient.checkLocationSettings(locationSettingsRequest)
            //Getting the hFusedLocationProviderClient object.
            hFusedLocationProviderClient = com.huawei.hms.location.LocationServices.getFusedLocationProviderClient(this)
            //Getting a positioning result.
            hFusedLocationProviderClient!!.requestLocationUpdates(
                    hLocationRequest,
                    hLocationCallback, Looper.myLooper())

        }

        //Кнопка сервис
        findViewById<Button>(R.id.gps_mode).setOnClickListener {
            ForegroundService.stopService(this)
            hForegroundService.stopService(this)
            val mGpsMode = findViewById<TextView>(R.id.text_gps_mode)


            if (pref.gps_mode == 1 ) {
                pref.save_gps_mode(2)
                mGpsMode.text = "GPS HUAWEI"
                hForegroundService.startService(this)
            }
            else {
                pref.save_gps_mode(1)
                mGpsMode.text = "GPS GOOGLE"
                ForegroundService.startService(this)
            }
        }


        //Кнопка очистки БД
        findViewById<Button>(R.id.buttonSQLDelete).setOnClickListener {
            mViewModel.cleandb()
        }

        // читаем из БД гео
        findViewById<Button>(R.id.GeoSelect).setOnClickListener {
            var log_text=""
            mViewModel.readgeo()
            for (pos in mViewModel.db_geopos) log_text = "${pos.dt} ${pos.lat} ${pos.loc} ${pos.accur} ${pos.mock}\n" + log_text
            app_to_log(log_text)
        }

        //очистка гео базы
        findViewById<Button>(R.id.GeoClean).setOnClickListener {
            val dao =  GeoPosRoomDatabase.getDatabase(this).GeoPosDao()
            GlobalScope.launch{
                dao.deleteAll()
            }

        }
        //чтение базы статистики
        findViewById<Button>(R.id.SqlSelect).setOnClickListener {
            var log_text =""
            mViewModel.readdb()
            for (stat in mViewModel.db_list) log_text = "${stat.dt} ${stat.volt} ${stat.perc} ${stat.ab_index} ${stat.charge_state}\n" + log_text

            app_to_log(log_text)

        }


    }//Oncreate

    override fun onDestroy() {
        mFusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
        hFusedLocationProviderClient?.removeLocationUpdates(hLocationCallback)
        super.onDestroy()
    }

    //проверяет наличие GPS Logger форк и сохраняет режим сбора GPS
    private fun isGPSLoggerInstalled(){
        val pref = hSettings.getSettings(this)

        try {
            packageManager.getPackageInfo("com.example.gpslogger",PackageManager.GET_ACTIVITIES)//true - установлен

            app_to_log("GpsLogger - установлен")
            pref.save_gps_collect(0)
        } catch(e : Exception)
        {
            app_to_log("GpsLogger - не установлен")
            pref.save_gps_collect(1)
        }
    }


    suspend fun startExchange(ctx: Context) {
        Utils.sync_batteryStat(ctx)
        Utils.sync_GPS(ctx)
    }

    //Подписка на LiveData события
    private fun subscribe(){
        mViewModel.live_owner.observe(this, Observer {
            updateuiowner(it)
        })
        mViewModel.live_sv.observe(this, Observer {
            updateuisv(it)
        })
        mViewModel.live_hvos.observe(this, Observer {
            updateuihvos(it)
        })
        }

    private fun updateuiowner(t: String) {
        val textOwner = findViewById<TextView>(R.id.text_owner)
        textOwner.text="Пользователь: $t"
    }

    private fun updateuisv(t: String) {
        val textSv = findViewById<TextView>(R.id.text_sv)
        textSv.text="Руководитель: $t"

    }

    private fun updateuihvos(t: String) {
        val textServVer = findViewById<TextView>(R.id.text_serv_ver)
        textServVer.text=t

    }
    //Комманды БД
    private fun read_db() {
        mViewModel.readdb()

    }

    //Служебные
    private fun download_stoped_text(){
        val textOneInstall= findViewById<TextView>(R.id.text_one_с_install)
        val textOneInstall2 = findViewById<TextView>(R.id.text_one_с_install2)
        val textDownload = findViewById<TextView>(R.id.text_download)

        textOneInstall.text = "обновить 1С #1"
        textOneInstall2.text = "обновить 1С #2"
        textDownload.text ="Обновить гермес"

    }

    private fun showInstallOption(
        destination: String,
        uri: Uri
    ) {
        // set BroadcastReceiver to install app when .apk is downloaded
        val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                val query = DownloadManager.Query().setFilterById(downloadID)
                val manager =
                    getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val cursor = manager.query(query)
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(
                        cursor.getColumnIndex(
                            DownloadManager.COLUMN_STATUS
                        )
                    )
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        download_stoped_text()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val contentUri = FileProvider.getUriForFile(
                                context,
                                BuildConfig.APPLICATION_ID + PROVIDER_PATH,
                                File(destination)
                            )
                            val install = Intent(Intent.ACTION_VIEW)
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                            install.data = contentUri
                            context.startActivity(install)
                            context.unregisterReceiver(this)
                        } else {
                            val install = Intent(Intent.ACTION_VIEW)
                            install.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            install.setDataAndType(
                                Uri.fromFile(
                                    File(
                                        destination
                                    )
                                ), MIME_TYPE
                            )
                            context.startActivity(install)
                            context.unregisterReceiver(this)
                        }
                    }
                }
                cursor.close()
            }
        }
        //register receiver for when .apk download is compete
        registerReceiver(
            onComplete,
            IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE
            )
        )
    }

    private fun getimei() {
        val pref = hSettings.getSettings(this)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                1
            )
        }

        val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IMEI недоступен, используем ANDROID_ID в десятичном виде
            val serial = Settings.Secure.getString(contentResolver,
                                                    Settings.Secure.ANDROID_ID)
            val decimal = BigInteger(serial, 16).toString()
            val imei = decimal.substring(0, 15)
            pref.SetImei(imei)
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val imei = manager.getImei(0)
            pref.SetImei(imei)

        }
        else {
            val imei = manager.getDeviceId(0)
            pref.SetImei(imei)
        }
    }

    //Инфа о гугл сервисах
    fun checkGoogleApi() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        app_to_log("Google service: ${googleApiAvailability.getErrorString(resultCode)}")
    }


    // Функции прав GPS
    fun checkPermission() {
        val tvImei = findViewById<TextView>(R.id.textimei)

        val permreadstate = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
        val permfinelocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        if (permreadstate != PackageManager.PERMISSION_GRANTED || permfinelocation != PackageManager.PERMISSION_GRANTED )
            {

            ActivityCompat.requestPermissions(this, arrayOf<String>(
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION),0)

            app_to_log("Недостаточно прав: TELEFON, GPS")
        } else {
            app_to_log("Права: ОК")
            getimei()
            mViewModel.StartForegroundService()
            val pref = hSettings.getSettings(this)
            tvImei.text="Imei: ${pref.imei}"
        }

    }
    // Функции экранный таймаут
    fun checkScreenTimeOut()
    {
        val  timeout= Settings.System.getInt( contentResolver, Settings.System.SCREEN_OFF_TIMEOUT )
        val text_screen_to = findViewById<TextView>(R.id.text_screen_to)
        text_screen_to.text = "Отключение экрана ${timeout/1000} сек"
        if (timeout>120000) text_screen_to.setTextColor(Color.parseColor("#FF0000"))
    }

    // Служебные функции
    // обновление данных
    fun onLocationChanged(location: Location) {
        app_to_log("${Utils.convertLongToTimeShort(location.time)} ${location.latitude} ${location.longitude} ${location.accuracy} ${location.isFromMockProvider}\n")

    }


    fun download_and_install(url: String): Long {


        val dir = "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/"
        val destination = dir + FILE_NAME
        val uri =
            Uri.parse(FILE_BASE_PATH + destination)


        val apk = File(destination)
        if (apk.exists()) apk.delete()

        val downloadManager =
            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadUri = Uri.parse(url)
        val request =
            DownloadManager.Request(downloadUri)
        request.setMimeType(MIME_TYPE)
        request.setTitle(getString(R.string.title_file_download))
        request.setDescription(getString(R.string.downloading))
        request.setDestinationUri(uri)

        showInstallOption(destination, uri)
        downloadID = downloadManager.enqueue(request)
        Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_LONG)
            .show()
        return downloadID
    }

    fun app_to_log(t: String) {

        text_log = "$t\n" + text_log
        val tvLog = findViewById<TextView>(R.id.db_out_text)
        tvLog.text = text_log
    }

}
