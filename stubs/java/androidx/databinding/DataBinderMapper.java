package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime, which no registry here
 * serves): maps a layout id and its inflated view to the binding class of that layout. Only the
 * members the app's mappers and DataBindingUtil use.
 */
public abstract class DataBinderMapper {

	/** The binding for the view inflated from layoutId, or null if this mapper does not know the layout. */
	public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

	/** The binding for a layout whose root is a merge of several views. */
	public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

	/** The mappers of the modules this one depends on; MergedDataBinderMapper adds them too. */
	public List<DataBinderMapper> collectDependencies() {
		return Collections.emptyList();
	}
}
