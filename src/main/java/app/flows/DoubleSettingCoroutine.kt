/*
 * Writes one Double under the given key into the DataStore reached through the plugin's context.
 * The call suspends until the edit transaction completes.
 */
package app.flows

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin as SocketContext
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore as dataStore

/** Persists a double preference. */
suspend fun doubleSettingCoroutine(key: String, storage: SocketContext, amount: Double) {
    val k = doublePreferencesKey(key)
    storage.context.dataStore.edit { it[k] = amount }
}
