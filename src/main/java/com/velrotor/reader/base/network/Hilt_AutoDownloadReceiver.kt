/*
 * Before the receiver does its work, gives it the application's shared AuthenticateManager and
 * KioskRepository. Either cast throws ClassCastException if the application is not
 * ReaderApplication or the receiver is not AutoDownloadReceiver.
 */
package com.velrotor.reader.base.network

import android.content.*
import com.velrotor.reader.base.ReaderApplication

/** Hand-written in place of Hilt's generated class: injects the application's members. */
abstract class Hilt_AutoDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val application = context.applicationContext as ReaderApplication
        (this as AutoDownloadReceiver).authenticateManager = application.authenticateManager
        kioskRepository = application.kioskRepository
    }
}
