package app.flows

/**
 * Identical to stringWriteCoroutine and stringReplaceCoroutine; only the name differs.
 */
suspend fun stringSyncCoroutine(storage: SocketContext, keyName: String, valueText: String) {
    storage.writeString(keyName, valueText)
}
