@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package app.datastore

import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.Data
import androidx.datastore.core.UnInitialized
import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

class StateCollector(
    @JvmField val downstream: FlowCollector<Any?>,
    @JvmField val kind: Int
) : FlowCollector<Any?> {

    // The collector's suspend emit, carried out by the explicit-continuation form below.
    override suspend fun emit(value: Any?) {
        suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> emit(value, continuation) }
    }

    // Kind 0 forwards the data of a read state, any other kind the keys of the preferences.
    @JvmName("emitWith")
    fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        if (this.kind == 0) {
            val state = value as androidx.datastore.core.State<*>
            // A ReadException state carries a throwable, rethrown so the collector sees the failure.
            if (state is ReadException<*>) {
                throw state.readException
            }
            // Only Data carries data. Final and UnInitialized are reported as internal bugs, and any
            // other state throws NoWhenBranchMatchedException.
            if (state !is Data<*>) {
                if (state is Final<*> || state is UnInitialized) {
                    throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                throw NoWhenBranchMatchedException()
            }
            if (suspend { this.downstream.emit(state.value) }.startCoroutineUninterceptedOrReturn(continuation) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            return Unit
        }
        // Forwards the key set of the map from asMap(), not its values.
        val keys = (value as Preferences).asMap().keys
        if (suspend { this.downstream.emit(keys) }.startCoroutineUninterceptedOrReturn(continuation) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }
}
