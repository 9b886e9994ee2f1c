/*
 * Holds the mount point dialog's table, view binding, dialog and a weakly held parent.
 */
package app.prefs3;

import androidx.appcompat.app.AlertDialog;

import de.eltarix.lib.core.ntrip.NtripTable;

import java.lang.ref.WeakReference;

public final class NtripDialogState {

    public NtripTable m_NtripTable;
	public app.databinding.DlgNtripMountpointsBinding m_Binding;
	public AlertDialog m_Dialog;

	public WeakReference m_Parent;
}
