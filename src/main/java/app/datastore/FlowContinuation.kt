/*
 * Holds two resumable bodies, and kind selects between them. Kind 0 is built from a store; it
 * awaits O_2.a on that store and then finishes with the unit value. Kind 1 gets its Q_2 through a
 * and returns whatever Q_2.a yields, or, after a suspension, the result it is resumed with. Entry
 * goes through a, which builds a fresh instance for each call and runs g on it, so label state is
 * never shared between calls.
 */
package app.datastore

import G.O_2
import G.Q_2
import java.io.Serializable

class FlowContinuation : q2.g_2, w2.q {

    @JvmField
    val kind: Int

    @JvmField
    var label = 0

    @JvmField
    var value: Any? = null

    constructor(arity: Int, completion: o2.c_2?) : super(arity, completion) {
        this.kind = 1
    }

    /**
     * The arity passed up is 3, and the store is kept in value, which g casts back to O_2.
     */
    constructor(store: O_2, completion: o2.c_2?) : super(3, completion) {
        this.kind = 0
        this.value = store
    }

    override fun g(result: Any?): Any? {
        if (this.kind == 0) {
            when (this.label) {
                0 -> {
                    this.label = 1
                    if (O_2.a(this.value as O_2, this) === p2.a_2.COROUTINE_SUSPENDED) {
                        return p2.a_2.COROUTINE_SUSPENDED
                    }
                    return k2.i_2.a
                }
                1 -> return k2.i_2.a
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        when (this.label) {
            0 -> {
                this.label = 1
                return Q_2.a(this.value as Q_2, this)
            }
            1 -> return result
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun a(first: Any?, second: Any?, third: Serializable?): Any? {
        if (this.kind == 0) {
            return FlowContinuation(this.value as O_2, third as o2.c_2).g(k2.i_2.a)
        }
        // The first argument becomes the value of a fresh instance.
        val lambda = FlowContinuation(3, third as o2.c_2)
        lambda.value = first as Q_2
        return lambda.g(k2.i_2.a)
    }
}
