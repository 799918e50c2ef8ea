/*
 * Drives the auto-download receiver under Robolectric, using a shadowed network, fired alarms and
 * a MockWebServer in place of the kiosk. alarmFires swaps RxJava's IO scheduler for a trampoline,
 * so the receiver's work finishes before it returns. The tests check which requests reach the
 * server, what gets stored and marked, that locks are released, and when the next alarm is set.
 */
package com.velrotor.reader.base.network

import android.app.AlarmManager
import android.net.*
import android.net.wifi.WifiManager
import android.os.*
import android.preference.PreferenceManager
import com.velrotor.reader.base.ReaderApplication
import com.velrotor.reader.base.database.DatabaseHelper
import com.velrotor.reader.base.network.repository.KioskRepository
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.*
import java.io.File
import java.time.*

/** The start: an auto download from the kiosk server at the app's kiosk_url. */
@RunWith(RobolectricTestRunner::class)
class AutoDownloadExample {
    // Against the real kiosk_url, prints each stored file with its database flag. The folder name
    // is read as the customer and the file name as the catalog number, so toInt throws on a file
    // not named by a number.
    @Test fun run() {
        ShadowLog.stream = System.out
        network(ConnectivityManager.TYPE_WIFI)
        alarmFires()
        RuntimeEnvironment.getApplication().filesDir.walk().filter { it.isFile }.forEach {
            println("Stored $it, downloaded: ${DatabaseHelper.instance.getCatalog(it.parentFile.name, it.name.toInt())?.isDownloaded()}")
        }
    }
}

/**
 * Makes the given network type the active network, connected and available.
 */
fun network(type: Int) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

/**
 * Schedules without forcing the next day, fires the earliest alarm, then idles the main looper so
 * that broadcast is handled.
 */
fun alarmFires() {
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    val app = RuntimeEnvironment.getApplication()
    AutoDownloadReceiver.scheduleAutoDownload(app, false)
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    alarms.fireAlarm(alarms.peekNextScheduledAlarm())
    shadowOf(Looper.getMainLooper()).idle()
}

private const val USE_AUTO_DOWNLOAD = "com.velrotor.reader.use_auto_download"

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.velrotor.reader"])
class AutoDownloadReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as ReaderApplication
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val server = MockWebServer()
    private var replace = false
    private var status = 200

    @Before fun setUp() {
        // replace and status are read at dispatch time, so a test can change them between
        // receives. Every path except /7 gets the one-item list for customer a, catalog 7.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == "/7") MockResponse().setResponseCode(status).setBody("pages")
                else MockResponse().setBody("""{"provisionalItems":[{"customer":"a","catalog":7,"canThisReplaceAnExistingCatalog":$replace,"url":"${server.url("/7")}"}]}""")
        }
        app.kioskRepository = KioskRepository(server.url("/").toString())
        network(ConnectivityManager.TYPE_WIFI)
    }

    /**
     * Restores RxJava's schedulers so the trampoline does not leak into other tests.
     */
    @After fun tearDown() = RxJavaPlugins.reset()

    /**
     * commit writes synchronously, so the value is in place before the next alarm.
     */
    private fun set(key: String, value: Boolean) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit()

    private fun receive() {
        alarmFires()
        // Each alarm must leave no wake lock and no Wi-Fi lock held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
    }

    private fun downloaded() = DatabaseHelper.instance.getCatalog("a", 7)?.isDownloaded() == true

    /**
     * Sets the clock to a Copenhagen local time, schedules, and returns the alarm's trigger time
     * in that zone. single fails if an earlier alarm was not replaced.
     */
    private fun scheduleAt(time: String, forceNextDay: Boolean = false): LocalDateTime {
        val zone = ZoneId.of("Europe/Copenhagen")
        SystemClock.setCurrentTimeMillis(LocalDateTime.parse(time).atZone(zone).toInstant().toEpochMilli())
        AutoDownloadReceiver.scheduleAutoDownload(app, forceNextDay)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), zone)
    }

    @Test fun downloadsTheFirstItemOnWifiOnce() {
        status = 404
        receive()
        assertFalse(downloaded())
        status = 200
        receive()
        assertEquals("pages", File(app.filesDir, "catalogs/a/7").readText())
        assertTrue(downloaded())
        receive()
        // Five requests in all: the list and a failing /7, then the list and /7, then only the
        // list, because a marked catalog is not fetched again.
        assertEquals(5, server.requestCount)
    }

    @Test fun mobileDataNeedsItsSetting() {
        app.getSystemService(WifiManager::class.java)!!.isWifiEnabled = false
        network(ConnectivityManager.TYPE_MOBILE)
        // With Wi-Fi off and only mobile data, nothing is requested until
        // download_on_mobile_network is set.
        receive()
        assertEquals(0, server.requestCount)
        set("download_on_mobile_network", true)
        receive()
        assertTrue(downloaded())
    }

    @Test fun withoutAutoDownloadOnlyAReplacingCatalogIsDownloaded() {
        set(USE_AUTO_DOWNLOAD, false)
        receive()
        // With auto download off, only the list is requested while the item cannot replace an
        // existing catalog.
        assertEquals(1, server.requestCount)
        replace = true
        receive()
        assertTrue(downloaded())
    }

    @Test fun schedulesTheNextSlotWithTheStoredMinuteAcrossTheClockChangeUntilCancelled() {
        // The first scheduling fixes the minute, and every later slot keeps it. On this day the
        // zone leaves summer time. The slot after 03:40 is 04:minute, and from 10:00, or when
        // forced at 03:50, it is the next midnight plus the minute.
        val minute = scheduleAt("2026-10-25T03:40").minute
        assertEquals(LocalDateTime.of(2026, 10, 25, 4, minute), scheduleAt("2026-10-25T03:40"))
        val nextDay = LocalDateTime.of(2026, 10, 26, 0, minute)
        assertEquals(nextDay, scheduleAt("2026-10-25T03:50", true))
        assertEquals(nextDay, scheduleAt("2026-10-25T10:00"))
        AutoDownloadReceiver.cancelAutoDownload(app)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun startSchedulesOnlyBelowApi21WhenEnabled() {
        // Pretends the device runs API 19, so the preference alone decides whether an alarm is
        // set.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        set(USE_AUTO_DOWNLOAD, false)
        AutoDownloadReceiver.startAutoDownloadIfEnabled(app)
        assertNull(alarms.peekNextScheduledAlarm())
        set(USE_AUTO_DOWNLOAD, true)
        AutoDownloadReceiver.startAutoDownloadIfEnabled(app)
        assertNotNull(alarms.peekNextScheduledAlarm())
    }
}
