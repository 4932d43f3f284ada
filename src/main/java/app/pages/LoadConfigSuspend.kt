package app.pages

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadConfigSuspend(key: String, onResult: (Any?) -> Unit) {
    @Suppress("UNCHECKED_CAST") val preferenceKey = stringPreferencesKey(key) as Preferences.Key<Any>
    val x = this
    val preferences = DataStoreProvider.get(x.context).dataStore.data
    // Only the first emitted value reaches onResult; collection stops after it.
    onResult(PreferenceValueFlow(preferences, preferenceKey, 1).first())
}
