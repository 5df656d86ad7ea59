@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.datastore

import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlowOperatorImpl
import kotlinx.coroutines.flow.internal.FusibleFlow

class CollectContinuation(
    @JvmField val store: DataStoreImpl<*>,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val done = Unit
        val suspended = COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                this.label = 1
                val dataStore = this.store
                // Collection starts only after dataStore.readAndInit.awaitComplete(); a resume at label 1
                // skips straight to collection.
                if (suspend { dataStore.readAndInit.awaitComplete() }.startCoroutineUninterceptedOrReturn(this) === suspended) {
                    return suspended
                }
            }
            1 -> {}
            2 -> return done
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        val dataStore = this.store
        val flow = dataStore.coordinator.updateNotifications
        val overflow = BufferOverflow.DROP_OLDEST
        // Conflates the flow, fusing it when the flow supports that.
        val stateFlow: Flow<Any?> = if ((flow as Any) is FusibleFlow<*>) {
            (flow as FusibleFlow<Any?>).fuse(EmptyCoroutineContext, 0, overflow)
        } else {
            ChannelFlowOperatorImpl(flow, EmptyCoroutineContext, 0, overflow)
        }
        // Set before collecting so a resume after collection returns done.
        this.label = 2
        // Each update notification re-reads the data into the cache, unless the store has ended.
        val updateCollector = FlowCollector<Any?> {
            if (dataStore.inMemoryCache.currentState !is Final<*>) dataStore.readDataAndUpdateCache(true)
        }
        if (suspend { stateFlow.collect(updateCollector) }.startCoroutineUninterceptedOrReturn(this) === suspended) {
            return suspended
        }
        return done
    }

    override fun create(arg0: Any?, arg1: Continuation<*>): Continuation<Unit> =
        CollectContinuation(this.store, arg1 as Continuation<Any?>)

    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        return (create(arg0, arg1 as Continuation<*>) as CollectContinuation).invokeSuspend(Result.success(Unit))
    }
}
