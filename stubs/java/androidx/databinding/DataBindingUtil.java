package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.databinding.DataBindingUtil (databinding-runtime, which no registry here
 * serves): inflates a layout and binds it through the app's mapper.
 */
public class DataBindingUtil {

	private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

	/**
	 * Inflates layoutId and returns its binding, or null if no mapper knows the layout. The mapper
	 * throws for a layout it knows whose root tag names no variant of it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
			boolean attachToParent) {
		final boolean useChildren = parent != null && attachToParent;
		final int startChildren = useChildren ? parent.getChildCount() : 0;
		final View view = inflater.inflate(layoutId, parent, attachToParent);
		if (!useChildren) {
			return bind(null, view, layoutId);
		}
		final int childrenAdded = parent.getChildCount() - startChildren;
		if (childrenAdded == 1) {
			return bind(null, parent.getChildAt(startChildren), layoutId);
		}
		final View[] children = new View[childrenAdded];
		for (int i = 0; i < childrenAdded; i++) {
			children[i] = parent.getChildAt(i + startChildren);
		}
		return (T) sMapper.getDataBinder(null, children, layoutId);
	}

	@SuppressWarnings("unchecked")
	static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
		return (T) sMapper.getDataBinder(bindingComponent, root, layoutId);
	}
}
