/*
 * Abstract node of a job's handler list that can be called with a nullable Throwable; subclasses
 * implement n, and b detaches the node from its job with compare-and-set retry loops, so job must
 * be set before b runs.
 */
package u6

/**
 * Node of a job's handler list.
 */
abstract class w0_2 : z6.i_2(), f0_2, p0_2, (Throwable?) -> Unit {

    final override fun a(): Boolean = true

    open val parent: t0_2 get() = job

    /**
     * Reading job before it is assigned throws, as for any lateinit property.
     */
    lateinit var job: b1_2

    final override fun b() {
        val job = job
        while (true) {
            val state = job.E()
            if (state is w0_2) {
                // This node is the job's only state: reset the job to its empty state
                if (state !== this) return
                // A failed compare-and-set means the job's state changed meanwhile, so the outer
                // loop reads it again.
                if (b1_2.l.compareAndSet(job, state, k6.i_2.u)) return
            } else {
                // The job keeps a list: unlink this node from it
                if (state is p0_2 && state.e() != null) {
                    while (true) {
                        val node = i()

                        if (node is z6.p_2) { return }
                        if (node === this) { return }
                        val lastChild = node as z6.i_2
                        var expected = z6.i_2.n.get(lastChild) as z6.p_2?
                        if (expected == null) {
                            expected = z6.p_2(lastChild)
                            z6.i_2.n.lazySet(lastChild, expected)
                        }
                        // If the link changed first, the compare-and-set fails and the inner loop
                        // reads the next node again.
                        if (z6.i_2.l.compareAndSet(this, node, expected)) {
                            lastChild.g()
                            return
                        }
                    }
                }
                return
            }
        }
    }

    final override fun e(): e1_2? = null

    final override fun toString() =
        "${javaClass.simpleName}@${w_2.o(this)}[job@${w_2.o(job)}]"

    abstract fun n(cause: Throwable?)
}
