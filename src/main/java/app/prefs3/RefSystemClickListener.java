/*
 * Handles item clicks for both lists of the reference-system dialog, with the mode fixed at
 * construction. Mode 0 stores the chosen reference system in the app settings and shared
 * preferences, updates the preference summary and closes the dialog. Any other mode passes the
 * chosen country to RefSystemDialog.showCountry.
 */
package app.prefs3;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.prefs.AppSettings;
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

/**
 * One click listener class for two lists, chosen by the position field. 0 reads the selection from
 * the adapter in owner.m_RefSysAdapter and stores it. Any other value shows the systems of the
 * chosen country.
 */
public final class RefSystemClickListener implements AdapterView.OnItemClickListener
{
  // Instance fields
  public final int position;
  /**
   * Dialog whose adapter, country list, parent fragment and dialog are read on each click.
   */
  public final RefSystemDialog owner;

  public RefSystemClickListener(final RefSystemDialog owner, final int position)
  {
    this.position = position;
    this.owner = owner;
  }

  /**
   * The parameter position is the clicked row index, while this.position is the mode fixed at
   * construction.
   */
  @Override
  public final void onItemClick(
    final AdapterView<?> parent,
    final View view,
    final int position,
    final long id)
  {
    switch (this.position) {
      default: {
        // The country is looked up by row index in owner.m_Countries rather than through parent.
        final Int2Any selectedItem =
          owner.m_Countries.getItemByIndex(position);
        final boolean itemFound = (selectedItem != null);
        if (itemFound) {
          final String refSystem = selectedItem.toString();
          if (refSystem != null) {
            RefSystemDialog.showCountry(owner, refSystem);
          }
        }
        break;
      }
      case 0: {
        final SimpleListInt2AnyViewAdapter mRefSysAdapter =
          owner.m_RefSysAdapter;
        if (mRefSysAdapter == null) {
          Intrinsics.throwUninitializedPropertyAccessException("m_RefSysAdapter");
          throw null;
        }

        // The row's item comes from m_RefSysAdapter, and its string form becomes the stored
        // reference system.
        final Int2Any selectedItem = mRefSysAdapter.getItem(position);
        final boolean itemFound = (selectedItem != null);
        if (itemFound) {
          final String refSystem = selectedItem.toString();
          if (refSystem != null) {
            final WeakReference<TransformPrefsFragment> parentRef =
              owner.m_Parent;
            if (parentRef == null) {
              Intrinsics.throwUninitializedPropertyAccessException("m_Parent");
              throw null;
            }

            final TransformPrefsFragment prefsFragment = parentRef.get();
            if (prefsFragment != null) {
              final PrefsActivity prefsActivity = prefsFragment.getPrefsActivity();
              if (prefsActivity != null) {
                // The value goes to three places: the in-memory settings, the default shared
                // preferences under pref_obj_trans_ref_system, and the preference summary. apply()
                // writes the preferences asynchronously.
                final AppSettings settings = prefsFragment.model.inputSources;
                settings.transRefSystem = refSystem;
                PreferenceManager.getDefaultSharedPreferences(prefsActivity).edit()
                  .putString("pref_obj_trans_ref_system", refSystem).apply();
                final Preference refSystemPreference = prefsFragment.getRefSystemPreference();
                if (refSystemPreference != null) {
                  refSystemPreference.setSummary((CharSequence) refSystem);
                }
              }
            }

            // The dialog is cancelled even when the fragment or activity is gone; in that case
            // only the saving is skipped.
            final Dialog mDialog = owner.m_Dialog;
            if (mDialog == null) {
              Intrinsics.throwUninitializedPropertyAccessException("m_Dialog");
              throw null;
            }

            mDialog.cancel();
          }
        }
      }
    }
  }
}
