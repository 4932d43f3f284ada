/*
 * Stores values as JSON text in the DataStore. The save and toValue methods work as a pair: each
 * value is wrapped in a one-element array, so any JSON value round-trips.
 */
package app.pages

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import org.json.JSONArray
import org.json.JSONObject

/** Pages of values kept in the app's DataStore, each under its own key. */
class PreferenceRepository(val context: Context) {
    /** Saves each (key, value) pair of list, the value as JSON text; gives the stored preferences. */
    suspend fun save(list: List<*>): Preferences = DataStoreProvider.get(context).dataStore.edit { preferences ->
        for ((key, value) in list.map { it as Pair<*, *> }) {
            // For example, 3 is stored as [3] and listOf("a", "b") as [["a","b"]]; an element that
            // is not a Pair, or a key that is not a String, throws.
            preferences[stringPreferencesKey(key as String)] = JSONArray(listOf(value)).toString()
        }
    }

    /** The counterpart of save: the value that save stored as text, or null. */
    fun toValue(stored: String?): Any? {
        val value = JSONArray(stored ?: return null).get(0)
        return when (value) {
            // A stored JSON null reads back as Kotlin null.
            JSONObject.NULL -> null
            is JSONArray -> List(value.length()) { value.get(it) }
            else -> value
        }
    }
}
