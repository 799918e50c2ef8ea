/*
 * Sets up the app-wide singletons at process start, then lets auto download schedule itself.
 * ContextHolder gives code that has no context of its own, such as the preference and network
 * helpers, the application context and its resources.
 */
package com.velrotor.reader.base

import android.app.Application
import android.content.Context
import com.velrotor.reader.base.authenticate.AuthenticateManager
import com.velrotor.reader.base.database.DatabaseHelper
import com.velrotor.reader.base.network.AutoDownloadReceiver
import com.velrotor.reader.base.network.repository.KioskRepository

class ReaderApplication : Application() {
    val authenticateManager = AuthenticateManager()
    lateinit var kioskRepository: KioskRepository

    /**
     * The order matters: ContextHolder and DatabaseHelper are set before the auto-download start.
     * Reading either lateinit instance before this point throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        ContextHolder.instance = ContextHolder(this)
        DatabaseHelper.instance = DatabaseHelper(this)
        kioskRepository = KioskRepository(getString(R.string.kiosk_url))
        AutoDownloadReceiver.startAutoDownloadIfEnabled(this)
    }
}

class ContextHolder(@JvmField val context: Context) {
    @JvmField val appResources = AppResources(context)

    companion object {
        lateinit var instance: ContextHolder
    }
}

class AppResources(private val context: Context) {
    fun getBoolean(id: Int) = context.resources.getBoolean(id)

    fun getString(id: Int): String = context.getString(id)

    fun getFormattedString(id: Int, vararg args: Any?): String = context.getString(id, *args)
}
