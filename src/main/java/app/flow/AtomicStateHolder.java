/*
 * Holds a volatile _state slot that callers change atomically through the shared STATE_UPDATER.
 */
package app.flow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicStateHolder extends y6.b_2 {	
	private volatile Object _state;
	
	/**
	 * newUpdater needs the exact field name "_state" and a volatile field.
	 */
	public static final AtomicReferenceFieldUpdater STATE_UPDATER =
		AtomicReferenceFieldUpdater.newUpdater(AtomicStateHolder.class, Object.class, "_state");
}
