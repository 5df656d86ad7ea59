@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "UNCHECKED_CAST")

package app.datastore

import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.Data
import androidx.datastore.core.UnInitialized
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.ThrowingCollector

class UpdateContinuation(
    @JvmField val store: DataStoreImpl<*>,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    @JvmField
    var input: Any? = null

    /**
     * Copies input into a fresh continuation so every invocation starts at label 0.
     */
    override fun create(arg0: Any?, arg1: Continuation<*>): Continuation<Unit> {
        val cont = UpdateContinuation(this.store, arg1 as Continuation<Any?>)
        cont.input = arg0
        return cont
    }

    @JvmField
    var label = 0

    @JvmField
    var savedState0: Data<*>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val done = Unit
        val suspended = COROUTINE_SUSPENDED
        val flowCollector: FlowCollector<Any?>
        val state: androidx.datastore.core.State<*>?
        when (this.label) {
            // Labels 0 and 1 share this branch; at label 1, result holds the read that suspended.
            0, 1 -> {
                flowCollector = this.input as FlowCollector<Any?>
                var read = result.getOrThrow()
                if (this.label == 0) {
                    this.label = 1
                    // Reads the current state in the store's context.
                    read = suspend { store.readState(false) }.startCoroutineUninterceptedOrReturn(this)
                    if (read === suspended) {
                        return suspended
                    }
                }
                state = read as androidx.datastore.core.State<*>
                // The current data is emitted before any updates. Label 2 plus savedState0 let a
                // resume skip the read and go to the update flow.
                if (state is Data<*>) {
                    this.savedState0 = state
                    this.label = 2
                    if (suspend { flowCollector.emit(state.value) }.startCoroutineUninterceptedOrReturn(this) === suspended) {
                        return suspended
                    }
                } else {
                    if (state is UnInitialized) {
                        throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    if (state is ReadException<*>) {
                        throw state.readException
                    }
                    // A Final state ends here without emitting or subscribing to updates.
                    if (state is Final<*>) {
                        return done
                    }
                }
            }
            2 -> {
                state = this.savedState0
                flowCollector = this.input as FlowCollector<Any?>
            }
            3 -> return done
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        val shared: Flow<Any?> = store.inMemoryCache.cachedValue
        val collectUpdates: suspend FlowCollector<Any?>.() -> Unit = { store.incrementCollector() }
        val flow1 = shared.onStart(collectUpdates)
        val flow2 = flow1.takeWhile { it !is Final<*> }
        val flow3 = flow2.dropWhile { it is Data<*> && it.version <= state!!.version }
        val flow4 = flow { flow3.collect(StateCollector(this, 0)) }
        val flow5 = FlowContinuation(this.store, null)
        val holder = flow4.onCompletion(flow5 as suspend FlowCollector<Any?>.(Throwable?) -> Unit)
        // Fields are cleared and label set to 3 before collecting, so a resume returns done and
        // the continuation no longer references the collector or state.
        this.input = null
        this.savedState0 = null
        this.label = 3
        // A ThrowingCollector carries a throwable, rethrown instead of collecting.
        if (flowCollector is ThrowingCollector) {
            throw flowCollector.e
        }
        if (suspend { holder.collect(flowCollector) }.startCoroutineUninterceptedOrReturn(this) === suspended) {
            return suspended
        }
        return done
    }

    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        return (create(arg0, arg1 as Continuation<*>) as UpdateContinuation).invokeSuspend(Result.success(Unit))
    }
}
