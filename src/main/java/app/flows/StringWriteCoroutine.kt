package app.flows

/**
 * Identical to stringReplaceCoroutine and stringSyncCoroutine; only the name differs.
 */
suspend fun stringWriteCoroutine(storage: SocketContext, keyName: String, valueText: String) {
    storage.writeString(keyName, valueText)
}
