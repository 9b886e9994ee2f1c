/*
 * Binds a list of ViewItem entries to a RecyclerView through data binding, using each item's
 * layout resource as its view type so onCreateViewHolder can inflate the matching binding. Each
 * holder is its own LifecycleOwner: it moves to CREATED when created, STARTED on its first attach,
 * RESUMED on a later re-attach, back to CREATED on detach, and DESTROYED when destroyHolders runs.
 * The adapter keeps every holder it creates, and the optional callbackHandler is told about each
 * creation and bind.
 */
package de.eltarix.lib.base.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView

import de.eltarix.lib.tracelog.Logger

/** An adapter class implementation for the RecyclerView android component. */
class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerViewAdapter.BoundViewHolder>() {

    // data class for an item, its layout and the binding variable
    data class ViewItem(
        val itemData: Any,
        @LayoutRes val layoutId: Int,
        @IdRes val variableId: Int
    ) {
        fun bind(binding: ViewDataBinding) {
            // Sets the one layout variable named by variableId to itemData; onBindViewHolder
            // applies it at once.
            binding.setVariable(variableId, itemData)
        }
    }

    private val m_Items = ArrayList<ViewItem>()
    /**
     * Holders are added on creation and never removed, so destroyHolders reaches every holder this
     * adapter has made.
     */
    private val m_ViewHolders = ArrayList<BoundViewHolder>()

    // public status interface
    interface ViewHolderStatus {
        fun onViewHolderCreated(holder: BoundViewHolder)
        fun onViewHolderBound(holder: BoundViewHolder, item: ViewItem)
    }

    // optional receiver of the holder status
    var callbackHandler: ViewHolderStatus? = null

    // binding holder class for databinding and the lifecycle state (attach/detach)
    class BoundViewHolder(val binding: ViewDataBinding) :
        RecyclerView.ViewHolder(binding.root), LifecycleOwner {
        /**
         * Tells a re-attach after a detach apart from the first attach after creation.
         */
        private var m_IsDetached = false
        private val m_Lifecycle = LifecycleRegistry(this)

        init {
            setSaveState(Lifecycle.State.INITIALIZED)
        }

        override fun getLifecycle(): Lifecycle
            = m_Lifecycle

        /**
         * Any exception from the registry on a state change is logged and not rethrown, so the
         * holder keeps its previous state.
         */
        private fun setSaveState(state: Lifecycle.State) {
            try {
                m_Lifecycle.currentState = state
            } catch (exc: Exception) {
                Logger.e(exc, "VH handleLifecycle")
            }
        }

        internal fun markCreated() = setSaveState(Lifecycle.State.CREATED)

        /**
         * Example: created gives CREATED, first attach gives STARTED, detach gives CREATED, and a
         * later attach gives RESUMED.
         */
        internal fun markAttach() {
            if (m_IsDetached) { // from detach
                setSaveState(Lifecycle.State.RESUMED)
                m_IsDetached = false
            } else { // from create
                setSaveState(Lifecycle.State.STARTED)
            }
        }

        internal fun markDetach() {
            m_IsDetached = true
            setSaveState(Lifecycle.State.CREATED)
        }

        internal fun markDestroyed() = setSaveState(Lifecycle.State.DESTROYED)
    }

    /** Inform all created holders about destruction */
    fun destroyHolders() = m_ViewHolders.forEach { it.markDestroyed() }

    override fun getItemCount(): Int = m_Items.size

    /**
     * The layout id doubles as the view type, which onCreateViewHolder receives as viewType and
     * inflates.
     */
    override fun getItemViewType(position: Int): Int = m_Items[position].layoutId

    @SuppressLint("NotifyDataSetChanged")
    fun setItemList(items: List<ViewItem>) {
        // Replaces the whole list and redraws every row, as no item-level change notifications are
        // sent.
        m_Items.clear(); m_Items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BoundViewHolder, position: Int) {
        // Out-of-range positions are skipped silently.
        if (position < m_Items.size && position >= 0) {
            val item = m_Items[position]
            item.bind(holder.binding)
            // Applies the new variable now, so the view shows this item before the callback runs.
            holder.binding.executePendingBindings()
            callbackHandler?.onViewHolderBound(holder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoundViewHolder {
        val binding: ViewDataBinding =
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), viewType, parent, false)
        val holder = BoundViewHolder(binding)
        // With the holder as owner, LiveData in the layout is observed only while the holder is at
        // least STARTED, that is, while attached.
        binding.lifecycleOwner = holder
        holder.markCreated()
        m_ViewHolders.add(holder)
        // Runs after markCreated, so the handler sees the holder in the CREATED state.
        callbackHandler?.onViewHolderCreated(holder)
        return holder
    }

    override fun onViewAttachedToWindow(holder: BoundViewHolder) = holder.markAttach()

    override fun onViewDetachedFromWindow(holder: BoundViewHolder) = holder.markDetach()
}
