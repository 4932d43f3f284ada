/*
 * Opens the EVENTS file, where the pending events sit, and writes strings into it.
 */
package config

import app.sdk.storage.SdkPreferences

/** The pending events, joined under "1bca992e". */
class AnalyticsManagerConfig : SdkPreferences(EVENTS) {
    fun saveString(key: String, value: String?) = putString(key, value)
}
