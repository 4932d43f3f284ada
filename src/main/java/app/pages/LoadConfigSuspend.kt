package app.pages

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadConfigSuspend(key: String, onResult: (Any?) -> Unit) {
    val preferenceKey = Preferences.Key<Any>(key)
    val x = this
    val preferences = DataStoreProvider.get(x.context).dataStore.data
    // Only the first emitted value reaches onResult; collection stops after it.
    onResult(PreferenceValueFlow(preferences, preferenceKey, 1).first())
}
