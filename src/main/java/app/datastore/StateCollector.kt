/*
 * Forwards each upstream value to a downstream collector and passes back any suspension marker the
 * downstream returns.
 */
package app.datastore

import G.a0_2
import G.c0_2
import G.c_2
import G.k0_2
import G.l0_2

class StateCollector(
    @JvmField val downstream: I2.e_2,
    @JvmField val kind: Int
) : I2.e_2 {

    // Kind 0 forwards the data of a read state, any other kind the keys of the preferences.
    override fun c(value: Any?, continuation: o2.c_2): Any? {
        if (this.kind == 0) {
            val state = value as k0_2
            // An error state rethrows its stored throwable instead of forwarding anything.
            if (state is c0_2) {
                throw state.b
            }
            // Only a c_2 state carries data; a0_2 and l0_2 end in an IllegalStateException, and
            // any other state throws F2.p_2.
            if (state !is c_2) {
                if (state is a0_2 || state is l0_2) {
                    throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                throw F2.p_2()
            }
            if (this.downstream.c(state.b, continuation) === p2.a_2.COROUTINE_SUSPENDED) {
                return p2.a_2.COROUTINE_SUSPENDED
            }
            return k2.i_2.a
        }
        // Only the key set of the map returned by a() goes downstream; the values are not
        // forwarded.
        val keys = (value as J.b_2).a().keys
        if (this.downstream.c(keys, continuation) === p2.a_2.COROUTINE_SUSPENDED) {
            return p2.a_2.COROUTINE_SUSPENDED
        }
        return k2.i_2.a
    }
}
