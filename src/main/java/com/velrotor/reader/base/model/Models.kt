/*
 * Plain holders for the provisional list parsed from the kiosk's JSON and for a catalog's
 * downloaded flag read from the database.
 */
package com.velrotor.reader.base.model

data class ProvisionalKt(val provisionalItems: List<ProvisionalItem>) {
    data class ProvisionalItem(val customer: String, val catalog: Int, val canThisReplaceAnExistingCatalog: Boolean, val url: String)
}

abstract class AbstractCatalogData(private val downloaded: Boolean) {
    fun isDownloaded() = downloaded
}

class CatalogData(downloaded: Boolean) : AbstractCatalogData(downloaded)
