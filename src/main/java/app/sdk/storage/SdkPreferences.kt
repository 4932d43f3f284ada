/*
 * Opens a named SharedPreferences file through ObjectFactory.appContext on every call, so
 * ObjectFactory.init must come first. Subclasses choose their file from the companion names.
 */
package app.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import app.sdk.core.ObjectFactory

/** A SharedPreferences file of the app; mapping ids by default. */
open class SdkPreferences(private val name: String = "sdk_mapping_ids") {
    fun getPreferences(): SharedPreferences = ObjectFactory.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun preferences(): SharedPreferences = getPreferences()

    fun putString(key: String, value: String?) {
        // apply updates memory at once and writes to disk in the background.
        getPreferences().edit().putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        getPreferences().edit().putBoolean(key, value).apply()
    }

    /**
     * This takes the value before the key, unlike putString and putBoolean.
     */
    fun putLong(value: Long, key: String) {
        getPreferences().edit().putLong(key, value).apply()
    }

    companion object {
        /** Pending events only: sending a batch clears this whole file. */
        const val EVENTS = "sdk_pending_events"

        /** The SDK settings that a config refresh writes and event batching reads. */
        const val SETTINGS = "sdk_settings"
    }
}
