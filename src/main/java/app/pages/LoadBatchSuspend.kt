package app.pages

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadBatchSuspend(key: String, onResult: (Any?) -> Unit) {
    @Suppress("UNCHECKED_CAST") val preferenceKey = stringPreferencesKey(key) as Preferences.Key<Any>
    val x = this
    val preferences = DataStoreProvider.get(x.context).dataStore.data
    // Same as loadConfigSuspend except for the final argument, 2.
    onResult(PreferenceValueFlow(preferences, preferenceKey, 2).first())
}
