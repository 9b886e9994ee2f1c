/*
 * Handles clicks, value changes and text binding for the NTRIP settings preferences. Each
 * preference gets its own instance, and that instance's selector picks the branch every callback
 * takes. Switch changes go to the owning fragment's setLvwEnabled and fill one of its three slots.
 * A click opens one of three dialogs: the saved profiles read from a file in the app folder, a
 * caster list, or the mountpoint list of the configured host and port. Each dialog stores its view
 * binding, the dialog and a weak link to the fragment in a fresh state holder, and the list
 * dialogs start a coroutine on the activity's lifecycle scope to fill their adapter.
 */
package app.prefs3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.gnss.AppModels;
import app.prefs.AppSettings;
import de.eltarix.lib.base.adapter.MultiLayoutListViewAdapter;
import de.eltarix.lib.core.ntrip.NtripProfile;
import de.eltarix.lib.core.ntrip.NtripTable;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Preference listeners of the NTRIP settings screen.
 */
public final class NtripPrefsListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, EditTextPreference.OnBindEditTextListener {
  /**
   * Picks the branch in every callback. The values 0, 1, 3, 4 and 6 have their own cases, and any
   * other value falls to the default branch of each switch.
   */
  public final int selector;
  /**
   * Fragment that owns the preferences and supplies strings, the hosting activity, preference
   * lookups and the setLvwEnabled target.
   */
  public final NtripSettingsFragment owner;

  /**
   * The same listener class serves several preferences, so the caller passes the selector that
   * decides which branch this instance runs.
   */
  public NtripPrefsListener(NtripSettingsFragment context, int requestId) {
    super();
    this.selector = requestId;
    this.owner = context;
  }

  @Override
  public final void onBindEditText(final EditText editText) {
    // Both branches make the field single-line and set the IME action id 6, which Android's
    // EditorInfo defines as IME_ACTION_DONE. Only the action label differs.
    switch (this.selector) {
      // Selector 6 labels the action with the user string resource.
      case 6:
        editText.setSingleLine();
        editText.setImeActionLabel(this.owner.getString(R.string.pref_ntrip_user), 6);
        return;
      // Every other selector uses the mountpoint string resource as the label.
      default:
        editText.setSingleLine();
        editText.setImeActionLabel(this.owner.getString(R.string.pref_ntrip_mountpoint), 6);
        return;
    }
  }

  @Override
  public final boolean onPreferenceChange(final Preference preference, final Object serializable) {
    // The new value counts as enabled unless it is exactly Boolean.FALSE, so true, null and
    // non-Boolean values all give true. For example, unchecking a switch passes false, and the
    // chosen slot gets false.
    switch (this.selector) {
      case 0:
        // Selector 0 fills the first slot of setLvwEnabled and leaves the other two null.
        this.owner.setLvwEnabled(!Objects.equals(serializable instanceof Boolean ? (Boolean) serializable : null, Boolean.FALSE), null, null);
        return true;
      // Selector 1 fills only the second slot.
      case 1:
        this.owner.setLvwEnabled(null, !Objects.equals(serializable instanceof Boolean ? (Boolean) serializable : null, Boolean.FALSE), null);
        return true;
      // Every other selector fills the third slot. Each branch returns true, which tells the
      // preference framework to store the new value.
      default:
        this.owner.setLvwEnabled(null, null, !Objects.equals(serializable instanceof Boolean ? (Boolean) serializable : null, Boolean.FALSE));
        return true;
    }
  }

  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    // Every branch that returns gives true, so the click counts as handled even when no activity
    // is attached and nothing is shown.
    switch (this.selector) {
      // Selector 3 opens the saved-profile dialog. It shows the current host and mountpoint, a
      // name field with an add button, and the profiles read from ntrip_profiles.dat.
      case 3: {
        final NtripProfileStore ntripProfileStore = new NtripProfileStore();
        final PrefsActivity prefsActivity = this.owner.getPrefsActivity();
        if (prefsActivity != null) {
          // The store reaches the fragment only through a weak reference, so a later get(), such
          // as the one below, can return null and must be checked.
          ntripProfileStore.m_Parent = new WeakReference<>(this.owner);
          final View view = prefsActivity.getLayoutInflater().inflate(R.layout.dlg_ntrip_profiles, null, false);
          // bind the dialog views; the first missing one is reported below
          int missingId = R.id.btnAddNew;
          final AppCompatButton btnAddNew = ViewBindings.findChildViewById(view, R.id.btnAddNew);
          if (btnAddNew != null) {
            missingId = R.id.lvwProfiles;
            final ListView lvwProfiles = ViewBindings.findChildViewById(view, R.id.lvwProfiles);
            if (lvwProfiles != null) {
              missingId = R.id.tilProfileName;
              final TextInputLayout tilProfileName = ViewBindings.findChildViewById(view, R.id.tilProfileName);
              if (tilProfileName != null) {
                missingId = R.id.txvConnection;
                final AppCompatTextView txvConnection = ViewBindings.findChildViewById(view, R.id.txvConnection);
                if (txvConnection != null) {
                  missingId = R.id.txvHostMount;
                  final AppCompatTextView txvHostMountView = ViewBindings.findChildViewById(view, R.id.txvHostMount);
                  if (txvHostMountView != null) {
                    missingId = R.id.txvListHint;
                    final AppCompatTextView txvListHint = ViewBindings.findChildViewById(view, R.id.txvListHint);
                    if (txvListHint != null) {
                      missingId = R.id.txvProfileName;
                      final TextInputEditText txvProfileName = ViewBindings.findChildViewById(view, R.id.txvProfileName);
                      if (txvProfileName != null) {
                        // Reached only when all seven views were found. The binding keeps them for
                        // the click handlers that receive the store.
                        ntripProfileStore.m_Binding = new app.databinding.DlgNtripProfilesBinding((LinearLayout) view,
                            btnAddNew, lvwProfiles, tilProfileName, txvConnection, txvHostMountView, txvListHint, txvProfileName);
                        // The title view is inflated separately and attached as a custom title so
                        // it can carry a tinted icon next to the text.
                        final MaterialAlertDialogBuilder title = new MaterialAlertDialogBuilder(prefsActivity, R.style.AppTheme_AlertDlg);
                        final View titleView = prefsActivity.getLayoutInflater().inflate(R.layout.dlg_alert_title, null);
                        final AppCompatTextView txvDlgTitle = titleView.findViewById(R.id.txvDlgTitle);
                        if (txvDlgTitle != null) {
                          txvDlgTitle.setText(prefsActivity.getString(R.string.pref_ntrip_profile));
                          final Resources resources = prefsActivity.getResources();
                          // The icon is optional. If loading or tinting it throws, the exception
                          // is logged and the title keeps its text with no icon.
                          try {
                            final Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_ntrip_profile, null);
                            if (drawable != null) {
                              final Drawable icon = DrawableCompat.wrap(drawable);
                              DrawableCompat.setTint(icon, ResourcesCompat.getColor(resources, R.color.colorText1OnPrimary, null));
                              txvDlgTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                            }
                          }
                          catch (Exception ex) {
                            Logger.INSTANCE.ex(ex);
                          }
                        }
                        title.setCustomTitle(titleView);
                        // The summary line prefers a profile built from the fragment's current
                        // inputs. It falls back to the stored settings when the fragment is gone
                        // or no profile results.
                        final TextView txvHostMount = (AppCompatTextView) ntripProfileStore.m_Binding.txvHostMount;
                        final NtripSettingsFragment ntripSettingsFragment = (NtripSettingsFragment) ntripProfileStore.m_Parent.get();
                        NtripProfile buildProfile;
                        if (ntripSettingsFragment != null) {
                          buildProfile = NtripSettingsFragment.buildProfile(ntripSettingsFragment, "");
                        } else {
                          buildProfile = null;
                        }
                        String hostMount;
                        // Without a profile, the stored host and mountpoint are joined with a
                        // colon, for example caster.example and MNT1 give caster.example:MNT1. An
                        // empty part is replaced by its string resource.
                        if (buildProfile == null) {
                          final AppSettings settings = AppModels.getAppModel().inputSources;
                          String ntrip_host = settings.ntripHost;
                          if (ntrip_host.length() == 0) {
                            ntrip_host = prefsActivity.getString(R.string.pref_ntrip_host);
                          }
                          String ntrip_mountpoint = settings.ntripMountpoint;
                          if (ntrip_mountpoint.length() == 0) {
                            ntrip_mountpoint = prefsActivity.getString(R.string.pref_ntrip_mountpoint);
                          }
                          hostMount = ntrip_host + ":" + ntrip_mountpoint;
                        } else {
                          hostMount = buildProfile.getHostOrIP() + ":" + buildProfile.getMountPoint();
                        }
                        txvHostMount.setText(hostMount);
                        ((TextInputEditText) ntripProfileStore.m_Binding.txvProfileName).setText("");
                        ((AppCompatButton) ntripProfileStore.m_Binding.btnAddNew).setOnClickListener(new ClickDispatcher(ntripProfileStore, 1, prefsActivity));
                        // The store's list is cleared first so it holds only what this read
                        // yields. It stays empty when the file does not exist.
                        final ArrayList<NtripProfile> profiles = ntripProfileStore.m_Profiles;
                        profiles.clear();
                        // Profiles are kept one per line in ntrip_profiles.dat inside the app
                        // folder.
                        final File file = new File(AppModels.getAppModel().appFolderPath, "ntrip_profiles.dat");
                        if (file.exists()) {
                          try {
                            final ArrayList<String> list = new ArrayList<String>();
                            // All lines are read as UTF-8 first, and try-with-resources closes the
                            // reader before any parsing starts.
                            try (BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 8192)) {
                              String line;
                              while ((line = bufferedReader.readLine()) != null) {
                                list.add(line);
                              }
                            }
                            for (String line : list) {
                              final NtripProfile value = NtripProfile.Companion.createFromString(line);
                              // A line that createFromString cannot parse, or whose profile has a
                              // blank name, is skipped instead of failing the whole load.
                              if (value != null && !StringsKt.isBlank(value.getName())) {
                                profiles.add(value);
                              }
                            }
                            // Sorting uses NtripProfile's natural order; a list of zero or one
                            // entries is left as it is.
                            if (profiles.size() > 1) {
                              Collections.sort(profiles);
                            }
                          }
                          catch (Exception ex) {
                            // A read or parse exception is logged, and its text is shown in a
                            // toast with duration 1, which is Toast.LENGTH_LONG. Profiles added
                            // before the failure stay in the list.
                            Logger.INSTANCE.ex(ex);
                            Toast.makeText(prefsActivity, ex.toString(), 1).show();
                          }
                        }
                        // With no profiles, the hint and the list are hidden, so only the name
                        // field and add button remain.
                        if (profiles.isEmpty()) {
                          ((AppCompatTextView) ntripProfileStore.m_Binding.txvListHint).setVisibility(View.GONE);
                          ((ListView) ntripProfileStore.m_Binding.lvwProfiles).setVisibility(View.GONE);
                        }
                        else {
                          ((AppCompatTextView) ntripProfileStore.m_Binding.txvListHint).setVisibility(View.VISIBLE);
                          ((ListView) ntripProfileStore.m_Binding.lvwProfiles).setVisibility(View.VISIBLE);
                          // Each profile is wrapped as a view item with -1 as its second argument,
                          // in the list's sorted order.
                          final ArrayList<MultiLayoutListViewAdapter.ViewItem> list2 = new ArrayList<MultiLayoutListViewAdapter.ViewItem>();
                          for (NtripProfile profile : profiles) {
                            list2.add(new MultiLayoutListViewAdapter.ViewItem(profile, -1));
                          }
                          final Context baseContext = prefsActivity.getBaseContext();
                          final NtripProfileAdapter ntripProfileAdapter = new NtripProfileAdapter(baseContext);
                          ((ListView) ntripProfileStore.m_Binding.lvwProfiles).setAdapter(ntripProfileAdapter);
                          // The adapter is attached before its items are set. The item-click
                          // listener, with code 3, and the long-click listener both receive the
                          // adapter and the store.
                          ntripProfileAdapter.setItemList(list2);
                          ((ListView) ntripProfileStore.m_Binding.lvwProfiles).setOnItemClickListener(new ListItemClickListener(ntripProfileAdapter, 3, ntripProfileStore));
                          ((ListView) ntripProfileStore.m_Binding.lvwProfiles).setOnItemLongClickListener(new ProfileLongClickListener(ntripProfileAdapter, ntripProfileStore, prefsActivity));
                        }
                        // The dialog is created only after the view is filled. It is kept in the
                        // store, where the handlers given the store can reach it.
                        title.setView((LinearLayout) ntripProfileStore.m_Binding.root);
                        ntripProfileStore.m_Dialog = title.create();
                        ntripProfileStore.m_Dialog.show();
                        return true;
                      }
                    }
                  }
                }
              }
            }
          }
          // Reached only when a lookup failed. missingId then holds the id of the first absent
          // view, and its full resource name goes into the exception message.
          final String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
          throw new NullPointerException(message);
        }
        // With no attached activity, nothing is shown.
        return true;
      }
      // Selector 4 opens the caster list: a progress bar and an empty list that a coroutine fills.
      case 4: {
        final ComponentRefs componentRefs = new ComponentRefs();
        final PrefsActivity prefsActivity2 = this.owner.getPrefsActivity();
        if (prefsActivity2 != null) {
          final View view = prefsActivity2.getLayoutInflater().inflate(R.layout.dlg_ntrip_casters, null, false);
          // missingId starts at the progress bar id and changes to the list id only when the list
          // is missing, because the list is looked up first.
          int missingId = R.id.pgbProgress;
          final ListView lvwList = ViewBindings.findChildViewById(view, R.id.lvwList);
          if (lvwList != null) {
            final ProgressBar pgbProgress = ViewBindings.findChildViewById(view, R.id.pgbProgress);
            if (pgbProgress != null) {
              // The binding keeps the list and progress bar for the loader started below.
              componentRefs.m_Binding = new app.databinding.DlgNtripCastersBinding((LinearLayout) view, lvwList, pgbProgress);
              final MaterialAlertDialogBuilder p4 = new MaterialAlertDialogBuilder(prefsActivity2, R.style.AppTheme_AlertDlg);
              final View titleView = prefsActivity2.getLayoutInflater().inflate(R.layout.dlg_alert_title, null);
              final AppCompatTextView txvDlgTitle = titleView.findViewById(R.id.txvDlgTitle);
              if (txvDlgTitle != null) {
                txvDlgTitle.setText(prefsActivity2.getString(R.string.pref_ntrip_broadcaster));
                final Resources resources = prefsActivity2.getResources();
                try {
                  final Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_pref_download, null);
                  if (drawable != null) {
                    final Drawable icon = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(icon, ResourcesCompat.getColor(resources, R.color.colorText1OnPrimary, null));
                    txvDlgTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                  }
                }
                catch (Exception ex) {
                  Logger.INSTANCE.ex(ex);
                }
              }
              p4.setCustomTitle(titleView);
              p4.setView((LinearLayout) componentRefs.m_Binding.root);
              componentRefs.m_Dialog = p4.create();
              // The weak link to the fragment is set after the dialog is created and before the
              // loader starts. The loader and the item-click listener, with code 1, can then reach
              // it through the state.
              componentRefs.m_Parent = new WeakReference<>(this.owner);
              final Context baseContext2 = prefsActivity2.getBaseContext();
              final NtripCasterAdapter ntripCasterAdapter = new NtripCasterAdapter(baseContext2);
              ((ListView) componentRefs.m_Binding.listView).setAdapter(ntripCasterAdapter);
              ((ListView) componentRefs.m_Binding.listView).setOnItemClickListener(new ListItemClickListener(componentRefs, 1, ntripCasterAdapter));
              // The loader runs on the activity's lifecycle scope, so it is cancelled when the
              // activity is destroyed. Launching with DEFAULT start only schedules it, and the
              // dialog is shown right after.
              BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(prefsActivity2), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new NtripCasterLoadStarter(componentRefs).start(c));
              componentRefs.m_Dialog.show();
              return true;
            }
          }
          else {
            missingId = R.id.lvwList;
          }
          // Same failure path as in the profile dialog, with the message naming the missing view.
          final String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
          throw new NullPointerException(message);
        }
        return true;
      }
      // The default branch opens the mountpoint list for the host and port held in the two
      // preferences.
      default: {
        // findPreference returns null when no preference has that key, and a preference that
        // exists may still hold null text.
        final EditTextPreference e = this.owner.findPreference("pref_ntrip_host");
        String text;
        if (e != null) {
          text = e.getText();
        }
        else {
          text = null;
        }
        final EditTextPreference e2 = this.owner.findPreference("pref_ntrip_port");
        String text2;
        Short a;
        // The port is kept as the bits of a Short, so "40000" and "-25536" give the same value,
        // while "70000" or "abc" gives null.
        if (e2 != null && (text2 = e2.getText()) != null) {
          final Integer portValue = StringsKt.toIntOrNull(text2);
          a = (portValue != null && portValue >= Short.MIN_VALUE && portValue <= 65535) ? (short) portValue.intValue() : null;
        }
        else {
          a = null;
        }
        // Without a host text or a usable port, the click is consumed and no dialog opens, for
        // example when the port is 70000 or abc.
        if (text == null) {
          return true;
        }
        if (a == null) {
          return true;
        }
        // Each click gets a fresh state holder, so a second dialog does not share its list, table
        // or binding with the first.
        final NtripDialogState ntripDialogState = new NtripDialogState();
        final short shortValue = a;
        final PrefsActivity prefsActivity3 = this.owner.getPrefsActivity();
        if (prefsActivity3 != null) {
          // Unlike the caster branch, missingId is assigned only on the failure paths, right after
          // the lookup that found nothing.
          final View view = prefsActivity3.getLayoutInflater().inflate(R.layout.dlg_ntrip_mountpoints, null, false);
          int missingId;
          final ListView lvwList = ViewBindings.findChildViewById(view, R.id.lvwList);
          if (lvwList != null) {
            final ProgressBar pgbProgress = ViewBindings.findChildViewById(view, R.id.pgbProgress);
            if (pgbProgress != null) {
              final TextView txvNtripServer = ViewBindings.findChildViewById(view, R.id.txvNtripServer);
              if (txvNtripServer != null) {
                // All three views were found. The server line, list and progress bar go into the
                // binding that the loader uses.
                ntripDialogState.m_Binding = new app.databinding.DlgNtripMountpointsBinding((LinearLayout) view, lvwList, pgbProgress, txvNtripServer);
                final MaterialAlertDialogBuilder p6 = new MaterialAlertDialogBuilder(prefsActivity3, R.style.AppTheme_AlertDlg);
                final View titleView = prefsActivity3.getLayoutInflater().inflate(R.layout.dlg_alert_title, null);
                final AppCompatTextView txvDlgTitle = titleView.findViewById(R.id.txvDlgTitle);
                if (txvDlgTitle != null) {
                  txvDlgTitle.setText(prefsActivity3.getString(R.string.pref_ntrip_select_svc));
                  final Resources resources = prefsActivity3.getResources();
                  try {
                    final Drawable drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_pref_download, null);
                    if (drawable != null) {
                      final Drawable icon = DrawableCompat.wrap(drawable);
                      DrawableCompat.setTint(icon, ResourcesCompat.getColor(resources, R.color.colorText1OnPrimary, null));
                      txvDlgTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    }
                  }
                  catch (Exception ex) {
                    Logger.INSTANCE.ex(ex);
                  }
                }
                p6.setCustomTitle(titleView);
                p6.setView((LinearLayout) ntripDialogState.m_Binding.root);
                ntripDialogState.m_Dialog = p6.create();
                ntripDialogState.m_Parent = new WeakReference<>(this.owner);
                final Context baseContext3 = prefsActivity3.getBaseContext();
                // Item clicks use code 2, together with the state and this adapter.
                final ArrayAdapter<Int2Any> ntripSourceAdapter = new NtripSourceAdapter(baseContext3);
                ((ListView) ntripDialogState.m_Binding.listView).setAdapter(ntripSourceAdapter);
                ((ListView) ntripDialogState.m_Binding.listView).setOnItemClickListener(new ListItemClickListener(ntripDialogState, 2, ntripSourceAdapter));
                // The adapter is emptied before the loader starts, so the list opens without
                // entries.
                ntripSourceAdapter.clear();
                // The mask prints the port as an unsigned decimal number, for example
                // "caster.example:2101".
                final String string = text + ":" + (shortValue & 0xFFFF);
                ((TextView) ntripDialogState.m_Binding.txvNtripServer).setText(string);
                ((ProgressBar) ntripDialogState.m_Binding.progressBar).setVisibility(View.VISIBLE);
                // A new NtripTable is stored in the state before the coroutine is launched, so the
                // loader finds it set. The progress bar was made visible just before.
                ntripDialogState.m_NtripTable = new NtripTable();
                final String host = text;
                // The host text and the port bits are captured in final locals for the lambda. The
                // loader gets the signed short, and the dialog is shown without waiting for the
                // loader.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(prefsActivity3), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> SourceListLoaderKt.loadSourceList(ntripDialogState, host, shortValue, c));
                ntripDialogState.m_Dialog.show();
                return true;
              }
              // The server text view is the missing one.
              missingId = R.id.txvNtripServer;
            }
            else {
              missingId = R.id.pgbProgress;
            }
          }
          else {
            missingId = R.id.lvwList;
          }
          // missingId holds the first view, in lookup order, that was not found: the list, then
          // the progress bar, then the server text.
          final String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
          throw new NullPointerException(message);
        }
        // As in the other branches, no attached activity means no dialog.
        return true;
      }
    }
  }

}
