/*
 * Reads and writes the default shared preferences through ContextHolder's context, which is looked
 * up again on every call, so ContextHolder.instance must already be set.
 */
package com.velrotor.reader.base.preferences

import android.preference.PreferenceManager
import com.velrotor.reader.base.ContextHolder

object ReaderPreferenceUtilities {
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(ContextHolder.instance.context)

    @JvmStatic fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)

    /**
     * apply updates the in-memory value at once and writes it to disk in the background.
     */
    @JvmStatic fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    @JvmStatic fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    @JvmStatic fun isEnabled(key: String) = getBoolean(key, false)
}
