/*
 * Emits the store's current data and then its later updates to a flow collector passed in through
 * e. Step one reads the state in the store's context via H. A data state is emitted immediately,
 * an error state is rethrown, and an a0_2 state ends the body with nothing emitted. Step two
 * chains n_2, o_2 and p_2 onto the store's shared flow, seeded with the state just read, pairs the
 * result with a kind-0 FlowContinuation and collects it into the same collector. Labels 0 to 3
 * track progress across suspensions.
 */
package app.datastore

import G.H
import G.O_2
import G.a0_2
import G.c0_2
import G.c_2
import G.k0_2
import G.l0_2
import G.n_2
import G.o_2
import G.p_2

class UpdateContinuation(
    @JvmField val store: O_2,
    continuation: o2.c_2?
) : q2.g_2(2, continuation), w2.p_2 {

    @JvmField
    var input: Any? = null

    override fun e(arg0: Any?, arg1: o2.c_2?): o2.c_2 {
        val cont = UpdateContinuation(this.store, arg1)
        cont.input = arg0
        return cont
    }

    @JvmField
    var label = 0

    /**
     * Keeps the emitted state across the step-one suspension, so that label 2 can still seed the
     * update chain with it.
     */
    @JvmField
    var savedState0: c_2? = null

    override fun g(result: Any?): Any? {
        val done = k2.i_2.a
        val suspended = p2.a_2.COROUTINE_SUSPENDED
        val flowCollector: I2.e_2
        val state: k0_2?
        when (this.label) {
            0, 1 -> {
                flowCollector = this.input as I2.e_2
                var read = result
                if (this.label == 0) {
                    this.label = 1
                    // Reads the current state in the store's context.
                    read = F2.y_2.m(store.c.f(), H(store, null), this)
                    if (read === suspended) {
                        return suspended
                    }
                }
                state = read as k0_2
                if (state is c_2) {
                    this.savedState0 = state
                    this.label = 2
                    if (flowCollector.c(state.b, this) === suspended) {
                        return suspended
                    }
                } else {
                    if (state is l0_2) {
                        throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    if (state is c0_2) {
                        throw state.b
                    }
                    if (state is a0_2) {
                        return done
                    }
                }
            }
            2 -> {
                state = this.savedState0
                flowCollector = this.input as I2.e_2
            }
            3 -> return done
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        val shared = store.h.b as I2.q
        val collectUpdates = n_2(store, null)
        val flow1 = B0.b_2(4, collectUpdates, shared)
        val flow2 = B0.b_2(6, flow1, o_2(2, null))
        val flow3 = B0.b_2(5, flow2, p_2(state, null))
        val flow4 = A2.a_2(6, flow3)
        val flow5 = FlowContinuation(this.store, null)
        val holder = I2.i_2(flow4, flow5)
        // Both fields are cleared before the last suspension; label 3 only returns done, so
        // nothing reads them afterwards.
        this.input = null
        this.savedState0 = null
        this.label = 3
        if (flowCollector is I2.t_2) {
            throw flowCollector.a
        }
        if (holder.o(flowCollector, this) === suspended) {
            return suspended
        }
        return done
    }

    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        return (e(arg0, arg1 as o2.c_2) as UpdateContinuation).g(k2.i_2.a)
    }
}
