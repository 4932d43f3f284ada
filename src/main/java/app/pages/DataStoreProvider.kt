/*
 * Keeps one DataStore per process over one file, because DataStore allows only one active instance
 * per file.
 */
package app.pages

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/** The one DataStore of the process, over a file of the app. */
class DataStoreProvider private constructor(context: Context) {
    val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        File(context.filesDir, "datastore/pages.preferences_pb")
    }

    companion object {
        @Volatile
        private var instance: DataStoreProvider? = null

        /**
         * The volatile read skips the lock once the instance is set, and the second check inside
         * the lock stops two threads from building two stores.
         */
        fun get(context: Context): DataStoreProvider =
            instance ?: synchronized(this) { instance ?: DataStoreProvider(context.applicationContext).also { instance = it } }
    }
}
