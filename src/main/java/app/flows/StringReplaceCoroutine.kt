/*
 * Passes keyName and valueText unchanged to dataStoreSetString on the plugin, suspending until it
 * returns.
 */
package app.flows

import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin as SocketContext

suspend fun stringReplaceCoroutine(storage: SocketContext, keyName: String, valueText: String) {
    storage.dataStoreSetString(keyName, valueText)
}
