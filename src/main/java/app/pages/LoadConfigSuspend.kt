/*
 * Reads the DataStore preferences once through PreferenceValueFlow with argument 1, giving
 * onResult the first value emitted for the string key.
 */
package app.pages

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadConfigSuspend(key: String, onResult: (Any?) -> Unit) {
    val preferenceKey = stringPreferencesKey(key)
    val preferences = DataStoreProvider.get(context).dataStore.data
    onResult(PreferenceValueFlow(preferences, preferenceKey, 1).first())
}
