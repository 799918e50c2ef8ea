/*
 * Fetches the kiosk's provisional catalog list and parses it into ProvisionalKt.
 */
package com.velrotor.reader.base.network.repository

import com.velrotor.reader.base.model.ProvisionalKt
import io.reactivex.Single
import org.json.JSONObject
import java.net.URL

class KioskRepository(private val baseUrl: String) {
    /**
     * The fetch runs again on each subscription. The path is built by plain concatenation, so
     * baseUrl needs a trailing slash. Network errors and JSON errors, including a missing key,
     * reach the subscriber as onError.
     */
    fun getProvisional(): Single<ProvisionalKt> = Single.fromCallable {
        val items = JSONObject(URL(baseUrl + "provisional").readText()).getJSONArray("provisionalItems")
        ProvisionalKt((0 until items.length()).map {
            with(items.getJSONObject(it)) {
                ProvisionalKt.ProvisionalItem(getString("customer"), getInt("catalog"), getBoolean("canThisReplaceAnExistingCatalog"), getString("url"))
            }
        })
    }
}
