/*
 * Shows a list of ViewItem entries in a ListView where items can use different layouts, storing
 * each entry in an Int2Any keyed by its list position. getView picks the item's layoutId, or the
 * adapter's base layoutResId when that is negative, and inflates only when no recycled view is
 * given. It then passes the item to the subclass's refreshView. Subclasses supply layoutCount and
 * the per-item view type; entries that are not ViewItem get type 0.
 */
package de.eltarix.lib.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

import de.eltarix.lib.utils.data.Int2Any

/** Abstract base class for type safe list view adapters with several item layouts. */
abstract class MultiLayoutListViewAdapter(ctx: Context, @LayoutRes layoutResId: Int) :
    Int2AnyViewAdapter(ctx, layoutResId, null) {

    data class ViewItem @JvmOverloads constructor(val itemData: Any, @LayoutRes val layoutId: Int = -1)

    override fun getViewTypeCount(): Int = layoutCount

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // A null entry or one whose value is not a ViewItem is reported as view type 0 without
        // calling the subclass.
        return getItemViewType(item?.value as? ViewItem ?: return 0)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var inflatedView = convertView
        val viewItem = getItem(position)
        var layout = when (val view = viewItem?.value) {
            is ViewItem -> view.layoutId
            else -> -1
        }
        // A ViewItem built without a layout keeps the default -1, so it falls back here to the
        // adapter's base layout.
        if (layout < 0) layout = layoutResId
        // A recycled view is reused as is, so items with different layouts must get different view
        // types.
        if (inflatedView == null) {
            val inflater = LayoutInflater.from(context)
            inflatedView = inflater.inflate(layout, parent, false)
        }
        if (viewItem != null) refreshView(inflatedView!!, viewItem)
        return inflatedView!!
    }

    abstract val layoutCount: Int

    abstract fun getItemViewType(item: ViewItem): Int

    abstract fun refreshView(convertView: View, item: ViewItem)

    override fun refreshView(rootView: View, value: Int2Any) {
        val viewItem = value.value as? ViewItem
        if (viewItem != null) refreshView(rootView, viewItem)
    }

    fun setItemList(items: List<ViewItem>) {
        val newItemList = ArrayList<Int2Any>()
        // Keys start at 1 and follow list order; three items get keys 1, 2 and 3.
        var index = 1
        items.forEach { item ->
            newItemList.add(Int2Any(index, item)); index++
        }
        // The new list replaces all earlier entries.
        clear()
        addAll(newItemList)
    }
}
