/*
 * Layout parameters for CoordinatorLayout children, holding keyline, gravity, anchor, inset and
 * dodge settings plus an optional behavior object. The attribute constructor reads these from
 * styled XML attributes and, when a behavior class name is given, resolves it to a full class name
 * and builds it by reflection, caching constructors per thread. The copy constructors keep only
 * the size and margin data of their argument and reset every coordinator-specific field to its
 * default.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.text.FormatHelper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import app.widget.a_2;

public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
	public final Rect insetsRect;
	public a_2 behavior;
	public boolean hasBehavior = false;
	public int behaviorId;
	public boolean insetRight;
	public boolean insetTop;
	public boolean insetLeft;
	public View anchorView;
	public int anchorGravityIndex;
	public View dodgeView;
	public int keyline, anchorId, insetTarget, gravity, dodgeInsetEdge, dodgeInsetSide;

	public CoordinatorLayoutParams() {
		// -2 is WRAP_CONTENT for both width and height.
		super(-2, -2);
		this.keyline = 0;
		this.gravity = 0;
		// -1 marks anchor gravity and behavior id as unset.
		this.anchorGravityIndex = -1;
		this.behaviorId = -1;
		this.dodgeInsetEdge = 0;
		this.dodgeInsetSide = 0;
		this.insetsRect = new Rect();
	}

	/**
	 * Maps 0 to insetTop and 1 to insetRight; every other value returns false.
	 */
	public final boolean hasInsetOn(int xy) {
		switch (xy) {
			case 0: {
				return this.insetTop;
			}
				
			case 1: {
				return this.insetRight;
			}
				
			default: {
				return false;
			}
		}
	}
	public CoordinatorLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.keyline = 0;
		this.gravity = 0;
		this.anchorGravityIndex = -1;
		this.behaviorId = -1;
		this.dodgeInsetEdge = 0;
		this.dodgeInsetSide = 0;
		this.insetsRect = new Rect();
		// Each read below falls back to the same default the field received just above.
		TypedArray arr = context.obtainStyledAttributes(attrs, x.a_2.b);
		this.keyline = arr.getInteger(0, 0);
		this.behaviorId = arr.getResourceId(1, -1);
		this.gravity = arr.getInteger(2, 0);
		this.anchorGravityIndex = arr.getInteger(6, -1);
		this.dodgeInsetEdge = arr.getInt(5, 0);
		this.dodgeInsetSide = arr.getInt(4, 0);
		// hasBehavior records that the attribute was present even when its name is empty and
		// behavior stays null.
		if (arr.hasValue(3)) {
			a_2 instance;
			String name = arr.getString(3);
			if (TextUtils.isEmpty(name)) {
				instance = null;
			} else {
				String fqcn;
				// Names are resolved in three ways: ".Foo" gets the app package prefixed, a name
				// already containing '.' (char 46) is used as is, and a bare "Foo" gets
				// CoordinatorLayout.E plus '.' prefixed unless that prefix is empty.
				if (name.startsWith(".")) {
					fqcn = context.getPackageName() + name;
				} else if (name.indexOf(46) >= 0) {
					fqcn = name;
				} else {
					String defaultPackage = CoordinatorLayout.E;
					if (TextUtils.isEmpty(defaultPackage)) {
						fqcn = name;
					} else {
						fqcn = defaultPackage + '.' + name;
					}
				}

				try {
					// The constructor map is kept per thread, so repeat inflation of the same
					// class skips Class.forName and getConstructor without sharing one map across
					// threads.
					ThreadLocal threadLocal = CoordinatorLayout.G;
					Map constructors = (Map) threadLocal.get();
					if (constructors == null) {
						constructors = new HashMap();
						threadLocal.set(constructors);
					}

					Constructor c = (Constructor) constructors.get(fqcn);
					if (c == null) {
						Class clazz = Class.forName(fqcn, false, context.getClassLoader());
						// getConstructor finds only public constructors, and newInstance below
						// passes context and attrs, so the parameter types in CoordinatorLayout.F
						// must accept those two values.
						c = clazz.getConstructor(CoordinatorLayout.F);
						c.setAccessible(true);
						constructors.put(fqcn, c);
					}

					instance = (a_2) c.newInstance(context, attrs);
				} catch (Exception e) {
					// Any reflection failure, including a failed cast to a_2, aborts inflation
					// with the resolved class name in the message.
					throw new RuntimeException(FormatHelper.join("Could not inflate Behavior subclass ", fqcn), e);
				}
			}

			this.behavior = instance;
			this.hasBehavior = true;
		} else {
			this.hasBehavior = false;
		}

		// The array is recycled only after its last read and must not be used after this.
		arr.recycle();
		if (this.behavior != null) {
			this.behavior.g(this);
		}
	}

	/**
	 * Only the margins and size of the source are copied; behavior, anchor and the other fields
	 * start again from their defaults.
	 */
	public CoordinatorLayoutParams(CoordinatorLayoutParams arg2) {
		super(arg2);
		this.keyline = 0;
		this.gravity = 0;
		this.anchorGravityIndex = -1;
		this.behaviorId = -1;
		this.dodgeInsetEdge = 0;
		this.dodgeInsetSide = 0;
		this.insetsRect = new Rect();
	}

	public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams arg2) {
		super(arg2);
		this.keyline = 0;
		this.gravity = 0;
		this.anchorGravityIndex = -1;
		this.behaviorId = -1;
		this.dodgeInsetEdge = 0;
		this.dodgeInsetSide = 0;
		this.insetsRect = new Rect();
	}

	public CoordinatorLayoutParams(ViewGroup.LayoutParams arg2) {
		super(arg2);
		this.keyline = 0;
		this.gravity = 0;
		this.anchorGravityIndex = -1;
		this.behaviorId = -1;
		this.dodgeInsetEdge = 0;
		this.dodgeInsetSide = 0;
		this.insetsRect = new Rect();
	}
}
