package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;

/**
 * Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime, which no registry here
 * serves), written from its callers, the binding classes in app.databinding: collects a layout's
 * views by id and by "binding_N" tag (binding included layouts through DataBindingUtil), observes
 * the LiveData and Observable fields a binding reads, asks for a rebind on the main thread when
 * one changes, and runs the binding's executeBindings() in executePendingBindings().
 */
public abstract class ViewDataBinding extends BaseObservable {

	private static final String BINDING_TAG_PREFIX = "binding_";

	private final View mRoot;
	private final FieldListener[] mLocalFieldObservers;
	private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
	private final Runnable mRebindRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (ViewDataBinding.this) {
				mPendingRebind = false;
			}
			executePendingBindings();
		}
	};
	private final LifecycleEventObserver mOnStartListener = new LifecycleEventObserver() {
		@Override
		public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
			if (event == Lifecycle.Event.ON_START) {
				executePendingBindings();
			}
		}
	};
	private boolean mPendingRebind;
	private boolean mIsExecutingPendingBindings;
	private boolean mInRegisterObserver;
	private LifecycleOwner mLifecycleOwner;
	private ViewDataBinding mContainingBinding;

	protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
		mRoot = root;
		mLocalFieldObservers = new FieldListener[localFieldCount];
	}

	/** The outermost view of the bound layout. */
	public View getRoot() {
		return mRoot;
	}

	public abstract boolean setVariable(int variableId, Object value);

	/** True while a change waits for executeBindings(). */
	public abstract boolean hasPendingBindings();

	/** Marks every expression dirty and asks for a rebind. */
	public abstract void invalidateAll();

	/** A field observed under localFieldId changed; true if the binding marked itself dirty. */
	protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

	/** Writes the dirty values into the views. */
	protected abstract void executeBindings();

	/** Runs the pending bindings now, on the calling (main) thread. */
	public void executePendingBindings() {
		if (mContainingBinding == null) {
			executeBindingsInternal();
		} else {
			mContainingBinding.executePendingBindings();
		}
	}

	private void executeBindingsInternal() {
		if (mIsExecutingPendingBindings) {
			requestRebind();
			return;
		}
		if (!hasPendingBindings()) {
			return;
		}
		mIsExecutingPendingBindings = true;
		try {
			executeBindings();
		} finally {
			mIsExecutingPendingBindings = false;
		}
	}

	/** Runs the pending bindings of an included layout's binding from its parent's executeBindings(). */
	protected static void executeBindingsOn(ViewDataBinding other) {
		other.executeBindingsInternal();
	}

	/**
	 * Posts executePendingBindings() to the main thread, once for any number of calls before it
	 * runs. With a lifecycle owner that is not started, it waits for the owner's start instead.
	 */
	public void requestRebind() {
		if (mContainingBinding != null) {
			mContainingBinding.requestRebind();
			return;
		}
		LifecycleOwner owner = mLifecycleOwner;
		if (owner != null && !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}
		synchronized (this) {
			if (mPendingRebind) {
				return;
			}
			mPendingRebind = true;
		}
		mUIThreadHandler.post(mRebindRunnable);
	}

	/** An included layout's binding rebinds through this one. */
	protected void setContainedBinding(ViewDataBinding included) {
		if (included != null) {
			included.mContainingBinding = this;
		}
	}

	public LifecycleOwner getLifecycleOwner() {
		return mLifecycleOwner;
	}

	/**
	 * The LiveData this binding reads are observed with this owner, and pending bindings run when
	 * it starts. Without an owner, LiveData are not observed.
	 */
	public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
		if (mLifecycleOwner == lifecycleOwner) {
			return;
		}
		if (mLifecycleOwner != null) {
			mLifecycleOwner.getLifecycle().removeObserver(mOnStartListener);
		}
		mLifecycleOwner = lifecycleOwner;
		if (lifecycleOwner != null) {
			lifecycleOwner.getLifecycle().addObserver(mOnStartListener);
		}
		for (FieldListener listener : mLocalFieldObservers) {
			if (listener != null) {
				register(listener);
			}
		}
	}

	/** Observes the LiveData read under localFieldId (null stops observing); true if that changed. */
	protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> observable) {
		return updateRegistration(localFieldId, (Object) observable);
	}

	/** Observes the Observable read under localFieldId (null stops observing); true if that changed. */
	protected boolean updateRegistration(int localFieldId, Observable observable) {
		return updateRegistration(localFieldId, (Object) observable);
	}

	private boolean updateRegistration(int localFieldId, Object observable) {
		FieldListener listener = mLocalFieldObservers[localFieldId];
		if (listener != null && listener.target == observable) {
			return false;
		}
		if (listener != null) {
			listener.unregister();
			mLocalFieldObservers[localFieldId] = null;
		}
		if (observable == null) {
			return listener != null;
		}
		listener = new FieldListener(this, localFieldId, observable);
		mLocalFieldObservers[localFieldId] = listener;
		register(listener);
		return true;
	}

	private void register(FieldListener listener) {
		// LiveData.observe() hands over the current value at once: that is no change.
		mInRegisterObserver = true;
		try {
			listener.register(mLifecycleOwner);
		} finally {
			mInRegisterObserver = false;
		}
	}

	private void handleFieldChange(int localFieldId, Object object, int fieldId) {
		if (!mInRegisterObserver && onFieldChange(localFieldId, object, fieldId)) {
			requestRebind();
		}
	}

	/** The colour of a colour resource, in the view's theme. */
	protected static int getColorFromResource(View view, int resourceId) {
		return view.getContext().getColor(resourceId);
	}

	/**
	 * Collects the views of a layout into an array of numBindings slots: the root and views tagged
	 * "layout/..._N" or "binding_N" go to slot N (their tags are what the binding clears), views
	 * with an id in viewsWithIds go to its slot, and included layouts listed in includes are bound
	 * to their own binding through DataBindingUtil.
	 */
	protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
			IncludedLayouts includes, SparseIntArray viewsWithIds) {
		Object[] bindings = new Object[numBindings];
		mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
		return bindings;
	}

	private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings,
			IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
		final Object tagObject = view.getTag();
		final String tag = tagObject instanceof String ? (String) tagObject : null;
		int indexInIncludes = -1;
		boolean isBound = false;
		if (isRoot && tag != null && tag.startsWith("layout")) {
			final int index = parseTagInt(tag, tag.lastIndexOf('_') + 1);
			if (index >= 0) {
				if (bindings[index] == null) {
					bindings[index] = view;
				}
				indexInIncludes = includes == null ? -1 : index;
				isBound = true;
			}
		} else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
			final int index = parseTagInt(tag, BINDING_TAG_PREFIX.length());
			if (index >= 0) {
				if (bindings[index] == null) {
					bindings[index] = view;
				}
				indexInIncludes = includes == null ? -1 : index;
				isBound = true;
			}
		}
		if (!isBound && viewsWithIds != null && view.getId() > 0) {
			final int index = viewsWithIds.get(view.getId(), -1);
			if (index >= 0 && bindings[index] == null) {
				bindings[index] = view;
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				final View child = viewGroup.getChildAt(i);
				final int include = indexInIncludes >= 0 ? includes.find(indexInIncludes, child.getTag()) : -1;
				if (include >= 0) {
					bindings[includes.indexes[indexInIncludes][include]] =
							DataBindingUtil.bind(bindingComponent, child, includes.layoutIds[indexInIncludes][include]);
				} else {
					mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
				}
			}
		}
	}

	/** The number at tag[start..], or -1 if there is none. */
	private static int parseTagInt(String tag, int start) {
		if (start <= 0 || start >= tag.length()) {
			return -1;
		}
		int result = 0;
		for (int i = start; i < tag.length(); i++) {
			final char c = tag.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			result = result * 10 + (c - '0');
		}
		return result;
	}

	/**
	 * The layouts included in a bound layout: for the view in slot N, the names of the layouts it
	 * includes, the slots their bindings go to and their layout ids.
	 */
	protected static class IncludedLayouts {
		public final String[][] layouts;
		public final int[][] indexes;
		public final int[][] layoutIds;

		public IncludedLayouts(int bindingCount) {
			layouts = new String[bindingCount][];
			indexes = new int[bindingCount][];
			layoutIds = new int[bindingCount][];
		}

		public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
			this.layouts[index] = layouts;
			this.indexes[index] = indexes;
			this.layoutIds[index] = layoutIds;
		}

		/** The include whose layout the child's root tag "layout[-qualifiers]/name_0" names, or -1. */
		int find(int index, Object childTag) {
			if (layouts[index] == null || !(childTag instanceof String)) {
				return -1;
			}
			final String tag = (String) childTag;
			final int slash = tag.indexOf('/');
			if (!tag.startsWith("layout") || slash < 0 || !tag.endsWith("_0")) {
				return -1;
			}
			final String name = tag.substring(slash + 1, tag.length() - 2);
			for (int i = 0; i < layouts[index].length; i++) {
				if (layouts[index][i].equals(name)) {
					return i;
				}
			}
			return -1;
		}
	}

	/** Observes one LiveData or Observable for a binding, which it holds weakly. */
	private static final class FieldListener extends Observable.OnPropertyChangedCallback implements Observer<Object> {
		private final WeakReference<ViewDataBinding> mBinding;
		private final int mLocalFieldId;
		final Object target;
		private boolean mRegistered;

		FieldListener(ViewDataBinding binding, int localFieldId, Object target) {
			mBinding = new WeakReference<>(binding);
			mLocalFieldId = localFieldId;
			this.target = target;
		}

		@SuppressWarnings("unchecked")
		void register(LifecycleOwner owner) {
			if (target instanceof LiveData) {
				final LiveData<Object> liveData = (LiveData<Object>) target;
				liveData.removeObserver(this);
				if (owner != null) {
					liveData.observe(owner, this);
				}
			} else if (!mRegistered) {
				((Observable) target).addOnPropertyChangedCallback(this);
			}
			mRegistered = true;
		}

		@SuppressWarnings("unchecked")
		void unregister() {
			if (target instanceof LiveData) {
				((LiveData<Object>) target).removeObserver(this);
			} else {
				((Observable) target).removeOnPropertyChangedCallback(this);
			}
			mRegistered = false;
		}

		@Override
		public void onChanged(Object value) {
			changed(0);
		}

		@Override
		public void onPropertyChanged(Observable sender, int propertyId) {
			changed(propertyId);
		}

		private void changed(int fieldId) {
			final ViewDataBinding binding = mBinding.get();
			if (binding == null) {
				unregister();
			} else {
				binding.handleFieldChange(mLocalFieldId, target, fieldId);
			}
		}
	}
}
