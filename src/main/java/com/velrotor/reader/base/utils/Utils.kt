/*
 * Logging shortcuts, plus connectivity helpers that reach system services through ContextHolder's
 * context.
 */
package com.velrotor.reader.base.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import com.velrotor.reader.base.ContextHolder

object L {
    @JvmStatic fun debug(tag: String, message: String) = Log.d(tag, message)

    @JvmStatic fun error(tag: String, message: String?, throwable: Throwable?) = Log.e(tag, message, throwable)
}

object NetworksUtility {
    private val context get() = ContextHolder.instance.context
    private val activeNetwork get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * With no active network, isConnected gives false and getActiveNetworkType gives -1.
     */
    @JvmStatic fun isConnected() = activeNetwork?.isConnected == true

    @JvmStatic fun getActiveNetworkType() = activeNetwork?.type ?: -1

    @JvmStatic fun shouldSkipWifiWait() = !(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled

    /**
     * Polls every 250 ms and blocks the calling thread until Wi-Fi is the connected network. A
     * timeout of 1000 checks at 0, 250, 500, 750 and 1000. A negative timeout gives false at once.
     */
    @JvmStatic fun waitForWifi(timeoutMillis: Int) = (0..timeoutMillis step 250).any {
        if (it > 0) Thread.sleep(250)
        isConnected() && getActiveNetworkType() == ConnectivityManager.TYPE_WIFI
    }

    /**
     * The lock turns the device on, and the system releases it after 60 seconds at most.
     */
    @JvmStatic fun acquireFullWakeLock(context: Context) = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "NetworksUtility").acquire(60_000)
}
