@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EXPOSED_PROPERTY_TYPE", "UNCHECKED_CAST")

package app.datastore

import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.ReadScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

class FlowContinuation : SuspendLambda, Function3<Any?, Any?, Any?, Any?> {

    @JvmField
    val kind: Int

    @JvmField
    var label = 0

    @JvmField
    var value: Any? = null

    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        this.kind = 1
    }

    constructor(store: DataStoreImpl<*>, completion: Continuation<Any?>?) : super(3, completion) {
        this.kind = 0
        this.value = store
    }

    /**
     * Labels run each call once: kind 0 calls the store's decrementCollector and returns Unit, other
     * kinds return the result of ReadScope.readData. Resuming at label 1 goes straight through
     * without calling again.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (this.kind == 0) {
            when (this.label) {
                0 -> {
                    this.label = 1
                    val store = this.value as DataStoreImpl<*>
                    if (suspend { store.decrementCollector() }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    return Unit
                }
                1 -> return Unit
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        when (this.label) {
            0 -> {
                this.label = 1
                val scope = this.value as ReadScope<*>
                return suspend { scope.readData() }.startCoroutineUninterceptedOrReturn(this)
            }
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        if (this.kind == 0) {
            // Each call builds a new instance so label starts at 0; kind 0 ignores first and
            // second.
            return FlowContinuation(this.value as DataStoreImpl<*>, third as Continuation<Any?>).invokeSuspend(Result.success(Unit))
        }
        // The first argument becomes the value of a fresh instance.
        val lambda = FlowContinuation(3, third as Continuation<Any?>)
        lambda.value = first as ReadScope<*>
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
