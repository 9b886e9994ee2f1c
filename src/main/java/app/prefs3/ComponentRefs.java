package app.prefs3;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

public final class ComponentRefs {
  public app.databinding.DlgNtripCastersBinding m_Binding;
  public AlertDialog m_Dialog;
  /**
   * Held weakly so this holder does not keep the settings page alive.
   */
  public WeakReference m_Parent;
}
