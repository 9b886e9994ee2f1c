package app.prefs3;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.l4_2;
import androidx.preference.Preference;

import app.prefs.AppSettings;
import de.eltarix.lib.base.adapter.SimpleListInt2AnyViewAdapter;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.lib.utils.data.Int2AnyList;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.lang.ref.WeakReference;

/**
 * One click listener class for two lists, chosen by the position field. 0 reads the selection from
 * the adapter in owner.f and stores it. Any other value passes the chosen entry to l4_2.g.
 */
public final class RefSystemClickListener implements AdapterView.OnItemClickListener
{
  // Instance fields
  public final int position;
  public final l4_2 owner;

  public RefSystemClickListener(final l4_2 owner, final int position)
  {
    this.position = position;
    this.owner = owner;
  }

  @Override
  public final void onItemClick(
    final AdapterView<?> parent,
    final View view,
    final int position,
    final long id)
  {
    // This selects on the field; the parameter with the same name is the index of the clicked row.
    switch (this.position) {
      default: {
        // A row without an entry is ignored, and nothing else happens.
        final Int2Any selectedItem =
          ((Int2AnyList) owner.e).getItemByIndex(position);
        final boolean itemFound = (selectedItem != null);
        if (itemFound) {
          final String refSystem = selectedItem.toString();
          if (refSystem != null) {
            l4_2.g(owner, refSystem);
          }
        }
        break;
      }
      case 0: {
        final SimpleListInt2AnyViewAdapter mRefSysAdapter =
          (SimpleListInt2AnyViewAdapter) owner.f;
        if (mRefSysAdapter == null) {
          p4.m0_2.w("m_RefSysAdapter");
          throw null;
        }

        final Int2Any selectedItem = mRefSysAdapter.getItem(position);
        final boolean itemFound = (selectedItem != null);
        if (itemFound) {
          final String refSystem = selectedItem.toString();
          if (refSystem != null) {
            final WeakReference<TransformPrefsFragment> parentRef =
              (WeakReference<TransformPrefsFragment>) owner.a;
            if (parentRef == null) {
              p4.m0_2.w("m_Parent");
              throw null;
            }

            // If the fragment or its activity is gone, nothing is saved, but the dialog is still
            // cancelled.
            final TransformPrefsFragment prefsFragment = parentRef.get();
            if (prefsFragment != null) {
              final int mMaxRefsysLen =
                TransformPrefsFragment.MAX_REFSYS_LEN;
              final PrefsActivity prefsActivity = prefsFragment.getPrefsActivity();
              if (prefsActivity != null) {
                final AppSettings settings = prefsFragment.model.settings;
                // The value goes both into the in-memory settings and into shared preferences
                // under "pref_obj_trans_ref_system", so the two agree. apply() writes
                // asynchronously.
                settings.transRefSystem = refSystem;
                prefsActivity.getSharedPreferences(
                  androidx.preference.h0_2.a(prefsActivity), 0).edit()
                  .putString("pref_obj_trans_ref_system", refSystem).apply();
                final Preference refSystemPreference = prefsFragment.getRefSystemPreference();
                if (refSystemPreference != null) {
                  refSystemPreference.w((CharSequence) refSystem);
                }
              }
            }

            // Reached only for a non-null selection. Otherwise the dialog stays open.
            final Dialog mDialog = (e.p_2) owner.c;
            if (mDialog == null) {
              p4.m0_2.w("m_Dialog");
              throw null;
            }

            mDialog.cancel();
          }
        }
      }
    }
  }
}
