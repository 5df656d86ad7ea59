/*
 * Stores a Long under the given key in the context's preferences DataStore. The call suspends
 * until the edit transaction has committed the value.
 */
package app.flows

import androidx.datastore.preferences.core.edit
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin as SocketContext
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore as dataStore
import androidx.datastore.preferences.core.longPreferencesKey

/** Persists a long preference. */
suspend fun longSettingCoroutine(key: String, storage: SocketContext, limit: Long) {
    val k = longPreferencesKey(key)
    storage.context.dataStore.edit { it[k] = limit }
}
