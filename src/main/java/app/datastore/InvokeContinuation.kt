/*
 * Wraps a G_2 block as a one-argument resumable body: invoke builds a fresh instance for the given
 * completion, its first g call runs the block, and a later resume returns the value it was resumed
 * with.
 */
package app.datastore

import G.G_2

class InvokeContinuation(
    @JvmField val block: G_2,
    completion: o2.c_2?
) : q2.g_2(1, completion), w2.l_2 {

    @JvmField
    var label = 0

    override fun g(result: Any?): Any? {
        when (this.label) {
            0 -> {
                this.label = 1
                return this.block.invoke(this)
            }
            1 -> return result
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(completion: Any?): Any? {
        return InvokeContinuation(this.block, completion as o2.c_2).g(k2.i_2.a)
    }
}
