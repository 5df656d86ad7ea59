/*
 * Delegates keyName and valueText directly to the plugin's dataStoreSetString, adding no checks.
 */
package app.flows

import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin as SocketContext

suspend fun stringWriteCoroutine(storage: SocketContext, keyName: String, valueText: String) {
    storage.dataStoreSetString(keyName, valueText)
}
