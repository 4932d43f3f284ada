package app.pages

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import flows.MappedPreferenceFlow
import kotlinx.coroutines.flow.first

suspend fun PreferenceRepository.loadPageSuspend(key: String, onResult: (Any?) -> Unit) {
    @Suppress("UNCHECKED_CAST") val preferenceKey = stringPreferencesKey(key) as Preferences.Key<Any>
    val x = this
    val preferences = DataStoreProvider.get(x.context).dataStore.data
    // first() takes only the first emitted value and then stops collecting, so onResult runs at
    // most once per call.
    onResult(MappedPreferenceFlow(preferences, preferenceKey, x, 15).first())
}
