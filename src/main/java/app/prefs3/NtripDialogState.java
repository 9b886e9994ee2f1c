package app.prefs3;

import de.eltarix.lib.core.ntrip.NtripTable;

import java.lang.ref.WeakReference;

public final class NtripDialogState {

    public NtripTable ntripTable;
	public i.h_2 binding;
	public e.p_2 dialog;

	/**
	 * Weak, so this state never keeps the parent alive.
	 */
	public WeakReference parentRef;
}
