@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package app.datastore

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class InvokeContinuation(
    @JvmField val block: Function1<Continuation<Any?>, Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Any?, Any?> {

    @JvmField
    var label = 0

    /**
     * Runs block once with this as its continuation; on resume at label 1 the block's result
     * passes through unchanged.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                this.label = 1
                return this.block.invoke(this)
            }
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(completion: Any?): Any? {
        return InvokeContinuation(this.block, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
    }
}
