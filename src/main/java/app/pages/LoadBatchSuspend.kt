/*
 * Reads the DataStore preferences once for a string key through PreferenceValueFlow with argument
 * 2, then passes its first value to onResult.
 */
package app.pages

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadBatchSuspend(key: String, onResult: (Any?) -> Unit) {
    val preferenceKey = stringPreferencesKey(key)
    val preferences = DataStoreProvider.get(context).dataStore.data
    onResult(PreferenceValueFlow(preferences, preferenceKey, 2).first())
}
