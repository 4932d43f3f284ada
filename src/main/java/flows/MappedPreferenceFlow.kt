package flows

import androidx.datastore.preferences.core.Preferences
import app.pages.PreferenceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The value under key, read back through the repository's mapping; variant tells the callers apart. */
class MappedPreferenceFlow(data: Flow<Preferences>, key: Preferences.Key<String>, repository: PreferenceRepository, val variant: Int) :
    Flow<Any?> by data.map({ repository.toValue(it[key]) })
