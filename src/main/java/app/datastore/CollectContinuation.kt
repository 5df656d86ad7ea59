/*
 * Drives a resumable body with two suspension points. It first awaits R on the store's i.c, then
 * conflates the store's g().c flow with drop-oldest overflow and collects it with a y_2 built from
 * the store. The label field records the next step, so a resume re-enters g past whatever already
 * ran.
 */
package app.datastore

import G.O_2
import G.y_2

class CollectContinuation(
    @JvmField val store: O_2,
    continuation: o2.c_2?
) : q2.g_2(2, continuation), w2.p_2 {

    @JvmField
    var label = 0

    override fun g(result: Any?): Any? {
        val done = k2.i_2.a
        val suspended = p2.a_2.COROUTINE_SUSPENDED
        when (this.label) {
            0 -> {
                // The label is set before the call, so if R suspends, the resume skips straight to
                // the flow step instead of calling R again.
                this.label = 1
                val dataStore = this.store
                if ((dataStore.i.c as F2.l_2).R(this) === suspended) {
                    return suspended
                }
            }
            1 -> {}
            2 -> return done
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        val dataStore = this.store
        val flow = dataStore.g().c
        val overflow = H2.a_2.DROP_OLDEST
        // Conflates the flow, fusing it when the flow supports that.
        val stateFlow: I2.d_2 = if ((flow as Any) is J2.i_2) {
            J2.k.a(flow as I2.c_2, null, 0, overflow, 1)
        } else {
            J2.g_2(flow, o2.i_2.a, 0, overflow)
        }
        this.label = 2
        if (stateFlow.o(y_2(0, dataStore), this) === suspended) {
            return suspended
        }
        return done
    }

    override fun e(arg0: Any?, arg1: o2.c_2?): o2.c_2 =
        CollectContinuation(this.store, arg1)

    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        return (e(arg0, arg1 as o2.c_2) as CollectContinuation).g(k2.i_2.a)
    }
}
