/*
 * Stand-in for the shared_preferences_android plugin's SharedPreferencesPlugin and its DataStore
 * backend, written for this project with only the members the app's code uses: the plugin's
 * context, the context's preferences DataStore and the string write. The store is the real
 * androidx.datastore preferences store, in the file the plugin uses
 * (files/datastore/FlutterSharedPreferences.preferences_pb), one per file as the plugin's
 * property delegate keeps it.
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File

const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"

private val dataStores = HashMap<String, DataStore<Preferences>>()

val Context.sharedPreferencesDataStore: DataStore<Preferences>
    get() {
        val file = File(applicationContext.filesDir, "datastore/$SHARED_PREFERENCES_NAME.preferences_pb")
        return synchronized(dataStores) {
            dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }

class SharedPreferencesPlugin {
    lateinit var context: Context

    suspend fun dataStoreSetString(key: String, value: String) {
        val stringKey = stringPreferencesKey(key)
        context.sharedPreferencesDataStore.edit { preferences -> preferences[stringKey] = value }
    }
}
