/*
 * Records in one SQLite table whether each catalog of a customer has been downloaded.
 */
package com.velrotor.reader.base.database

import android.content.Context
import android.database.sqlite.*
import com.velrotor.reader.base.model.*

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "reader.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE catalog (customer TEXT, number INTEGER, downloaded INTEGER, PRIMARY KEY (customer, number))")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // Returns null when no row matches, and any non-zero flag reads as downloaded.
    fun getCatalog(customer: String, catalog: Int): AbstractCatalogData? =
        readableDatabase.rawQuery("SELECT downloaded FROM catalog WHERE customer = ? AND number = ?", arrayOf(customer, "$catalog")).use {
            if (it.moveToFirst()) CatalogData(it.getInt(0) != 0) else null
        }

    // The (customer, number) primary key makes a repeat call replace the row, so each pair keeps a
    // single row with the flag set to 1.
    fun setDownloaded(customer: String, catalog: Int) =
        writableDatabase.execSQL("INSERT OR REPLACE INTO catalog VALUES (?, ?, 1)", arrayOf<Any>(customer, catalog))

    companion object {
        @JvmStatic lateinit var instance: DatabaseHelper
    }
}
