package app.pages

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The value stored under key, as the preferences change; variant tells the callers apart. */
class PreferenceValueFlow(data: Flow<Preferences>, key: Preferences.Key<String>, val variant: Int) :
    Flow<Any?> by data.map({ it[key] })
