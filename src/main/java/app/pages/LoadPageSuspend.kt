/*
 * Wraps the DataStore preferences in a MappedPreferenceFlow, also given this repository and 15,
 * and passes the first value it emits for the key to onResult.
 */
package app.pages

import androidx.datastore.preferences.core.stringPreferencesKey
import flows.MappedPreferenceFlow
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadPageSuspend(key: String, onResult: (Any?) -> Unit) {
    val preferenceKey = stringPreferencesKey(key)
    val preferences = DataStoreProvider.get(context).dataStore.data
    onResult(MappedPreferenceFlow(preferences, preferenceKey, this, 15).first())
}
