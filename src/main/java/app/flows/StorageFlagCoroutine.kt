/*
 * Saves a Boolean flag under the given key through a DataStore edit on the context's store,
 * replacing any earlier value for that key.
 */
package app.flows

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin as SocketContext
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore as dataStore

/** Persists a boolean preference. */
suspend fun storageFlagCoroutine(key: String, storage: SocketContext, on: Boolean) {
    val k = booleanPreferencesKey(key)
    storage.context.dataStore.edit { it[k] = on }
}
