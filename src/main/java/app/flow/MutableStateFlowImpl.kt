/*
 * Holds one current value that any number of collectors follow. The setter stores the value under
 * the object's lock, then walks the collector slots, marking each one pending or resuming the
 * collector suspended on it. Each transform call owns one slot from allocateSlot. It emits the
 * current value whenever that differs from the last one it emitted, then parks its continuation in
 * the slot until a setter wakes it. The sequence counter lets concurrent setters hand notification
 * over to the one already running.
 */
package app.flow

import c4.FlowSymbols
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import p4.SlotSymbols
import y6.SharedFlowBase

class MutableStateFlowImpl<T>(initialState: Any?) : SharedFlowBase<AtomicStateHolder>(), MutableStateFlow<T>, FlowTransform<T> {

    /**
     * Holds NULL_STATE in place of null and is accessed through updater.
     */
    @Volatile
    private var _state: Any? = initialState // T | NULL_STATE

    /**
     * Even while idle. Example: a setter at 4 moves it to 5 and notifies. A concurrent setter sees
     * 5, stores its value, moves it to 7 and returns. The first setter then finds 7 instead of 5,
     * rescans the slots, and finally sets 8.
     */
    @JvmField
    var sequence = 0 // odd while collectors are being notified

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() = updater.get(this).let { if (it === FlowSymbols.NULL_STATE) null as T else it as T }
        set(value) {
            val newState = value ?: FlowSymbols.NULL_STATE
            var curSequence = 0
            var curSlots: Array<AtomicStateHolder?>? = null

            synchronized(this) {
                // Compared with equals, so setting an equal value wakes no collector.
                if (updater.get(this) == newState) return // value is not changed -> ignore
                updater.set(this, newState)
                if ((sequence and 1) == 0) { // update "sequences" if not locked
                    sequence++
                } else {
                    // Someone else put a linearization point update, so we are free to bail out.
                    sequence += 2
                    // The running notifier will see the changed sequence and rescan the slots, so
                    // this caller skips notifying.
                    return
                }
                curSequence = sequence
                curSlots = slots
            }
            // notify collectors, again as long as other updates came in meanwhile
            while (true) {
                curSlots?.forEach { slot ->
                    if (slot != null) {
                        // Mark the slot pending or resume the collector suspended on it
                        while (true) {
                            // A null state means the slot is not allocated. The loop retries
                            // because the collector may change the state between the read and the
                            // CAS.
                            val state = AtomicStateHolder.STATE_UPDATER.get(slot) ?: break
                            if (state === SlotSymbols.PENDING) break
                            // An idle collector is marked pending so its next getAndSet sees the
                            // update. A parked continuation is swapped for FREE_SLOT and then
                            // resumed.
                            if (state === SlotSymbols.FREE_SLOT) {
                                if (AtomicStateHolder.STATE_UPDATER.compareAndSet(slot, state, SlotSymbols.PENDING)) break
                            } else if (AtomicStateHolder.STATE_UPDATER.compareAndSet(slot, state, SlotSymbols.FREE_SLOT)) {
                                (state as CancellableContinuation<Unit>).resume(Unit)
                                break
                            }
                        }
                    }
                }
                synchronized(this) {
                    // If no setter ran meanwhile, sequence becomes even and the setter finishes.
                    // Otherwise it rescans the current slots.
                    if (sequence == curSequence) {
                        sequence = curSequence + 1
                        return
                    }
                    curSequence = sequence
                    curSlots = slots
                }
            }
        }

    override suspend fun emit(value: T) {
        this.value = value
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun transform(collector: FlowCollector<T>) {
        // The slot is held for the whole collection and is passed to freeSlot in finally, also on
        // cancellation or a collector exception.
        val holder = allocateSlot()
        try {
            val collectorJob = currentCoroutineContext()[Job]
            // The loop is arranged so that it starts with initial (unless cancelled) value
            var oldState: Any? = null // previously emitted T!! | NULL_STATE
            while (true) {
                val newState = updater.get(this)
                // Cancellation is checked on every pass, even while updates keep arriving and the
                // loop never suspends.
                collectorJob?.ensureActive()
                // oldState is null only before the first emission, so the current value is always
                // emitted first. After that, only values unequal by equals are emitted.
                if (oldState == null || oldState != newState) {
                    collector.emit(if (newState === FlowSymbols.NULL_STATE) null as T else newState as T)
                    oldState = newState
                }
                // Take a pending update, else suspend until the next one arrives
                val prevState = AtomicStateHolder.STATE_UPDATER.getAndSet(holder, SlotSymbols.FREE_SLOT)!!
                if (prevState !== SlotSymbols.PENDING) {
                    // Parks the continuation in the slot for a setter to resume. If the CAS fails,
                    // a setter marked the slot pending in between, so the collector resumes at
                    // once.
                    suspendCancellableCoroutine<Unit> { cont ->
                        if (!AtomicStateHolder.STATE_UPDATER.compareAndSet(holder, SlotSymbols.FREE_SLOT, cont)) {
                            cont.resume(Unit)
                        }
                    }
                }
            }
        } finally {
            freeSlot(holder)
        }
    }

    private fun allocateSlot(): AtomicStateHolder {
        return synchronized(this) {
            val currentSlots = slots
            val slots: Array<AtomicStateHolder?>
            if (currentSlots == null) {
                // Starts with two slots and doubles when nCollectors reaches the array size; for
                // example, a third collector grows the array from 2 to 4.
                slots = arrayOfNulls<AtomicStateHolder>(2).also { this.slots = it }
            } else if (nCollectors >= currentSlots.size) {
                slots = currentSlots.copyOf(2 * currentSlots.size).also { this.slots = it }
            } else {
                slots = currentSlots
            }
            // Find an empty slot
            var index = nextIndex
            while (true) {
                // Scans circularly from nextIndex, creating holders lazily and reusing existing
                // ones. A holder whose state is null is free.
                val slot = slots[index] ?: AtomicStateHolder().also { slots[index] = it }
                index++
                if (index >= slots.size) index = 0
                // A slot whose state is null is free
                if (AtomicStateHolder.STATE_UPDATER.get(slot) == null) {
                    AtomicStateHolder.STATE_UPDATER.set(slot, SlotSymbols.FREE_SLOT)
                    nextIndex = index
                    nCollectors++
                    return slot
                }
            }
        }
    }

    companion object {
        /**
         * Field updater over _state, located by the property's name; both the getter and the
         * setter go through it.
         */
        @JvmField
        val updater: AtomicReferenceFieldUpdater<MutableStateFlowImpl<*>, Any?> = AtomicReferenceFieldUpdater.newUpdater(MutableStateFlowImpl::class.java,
            Any::class.java,
            MutableStateFlowImpl<*>::_state.name)
    }
}
