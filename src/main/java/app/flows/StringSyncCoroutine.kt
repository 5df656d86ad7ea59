/*
 * Sends both strings straight to storage.dataStoreSetString inside this suspend call.
 */
package app.flows

import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin as SocketContext

suspend fun stringSyncCoroutine(storage: SocketContext, keyName: String, valueText: String) {
    storage.dataStoreSetString(keyName, valueText)
}
