package app.flows

/**
 * Identical to stringWriteCoroutine and stringSyncCoroutine; only the name differs.
 */
suspend fun stringReplaceCoroutine(storage: SocketContext, keyName: String, valueText: String) {
    storage.writeString(keyName, valueText)
}
