/*
 * Decides whether auto download is on, and stores one provisional catalog and marks it as
 * downloaded.
 */
package com.velrotor.reader.base.network

import android.content.Context
import com.velrotor.reader.base.*
import com.velrotor.reader.base.authenticate.AuthenticateManager
import com.velrotor.reader.base.database.DatabaseHelper
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.L
import java.io.File
import java.net.URL

object DownloadUtil {
    /**
     * A stored preference wins, and the R.bool.use_auto_download resource applies only while that
     * key was never saved.
     */
    @JvmStatic fun canAutoDownload(item: ProvisionalKt.ProvisionalItem) = ReaderPreferenceUtilities.getBoolean(
        "com.velrotor.reader.use_auto_download", ContextHolder.instance.appResources.getBoolean(R.bool.use_auto_download))
}

/**
 * Reads the whole body into memory and writes it to files/catalogs/customer/catalog, for example
 * catalogs/a/7. The row is marked only after the write succeeds. Any exception is logged and
 * swallowed, so the row stays unmarked.
 */
fun downloadProvisional(authenticateManager: AuthenticateManager?, item: ProvisionalKt.ProvisionalItem, context: Context) {
    try {
        val bytes = URL(item.url).readBytes()
        File(context.filesDir, "catalogs/${item.customer}").run { mkdirs(); resolve("${item.catalog}").writeBytes(bytes) }
        DatabaseHelper.instance.setDownloaded(item.customer, item.catalog)
    } catch (e: Exception) {
        L.error("AutoDownloadReceiverKt", "Download of ${item.url} failed", e)
    }
}
