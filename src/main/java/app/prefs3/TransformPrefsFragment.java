/*
 * Coordinate transformation preference page. onCreatePreferences reads the selected device's
 * settings and builds two-line rich entries for the online transformation list from a title array
 * and an info array. It attaches PrefsListener kinds 0 to 5 to the list, toggles and entries, sets
 * summaries, and then applies updateFixModeUi and setOffsetsEnabled so enabled states match the
 * stored fix mode and offset flag. The geoid launcher, registered with PrefsListener kind 6, is
 * also used by GeoidDialogCallback to open the file chooser.
 */
package app.prefs3;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.HtmlCompat;

import app.prefs.AppSettings;
import app.prefs.PrefsPage;
import app.report.TextInputConfigurator;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.ppmcommander.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TransformPrefsFragment extends BasePrefsFragment {
  /**
   * Indexed by FixMode ordinal. It stays null until onCreatePreferences fills it, and any read
   * before that throws.
   */
  public String[] m_OnlineTitles;
  public final ActivityResultLauncher geoidFileLauncher;

  /**
   * Returns null when the key is not in the hierarchy, so every caller checks the result.
   */
  public final Preference getRefSystemPreference() {
    return this.findPreference("pref_obj_trans_ref_system");
  }

  public final Preference getGeoidFilePreference() {
    return this.findPreference("pref_obj_trans_geoid_file");
  }

  /**
   * Enables or disables the X, Y and Z offset entries together. Any entry that is missing is
   * skipped.
   */
  public final void setOffsetsEnabled(boolean enabled) {
    Preference offsetPref = (Preference)((EditTextPreference)this.findPreference("pref_obj_trans_offset_x"));
    if (null != offsetPref) {
      offsetPref.setEnabled(enabled);
    }

    offsetPref = (Preference)((EditTextPreference)this.findPreference("pref_obj_trans_offset_y"));
    if (null != offsetPref) {
      offsetPref.setEnabled(enabled);
    }

    offsetPref = (Preference)((EditTextPreference)this.findPreference("pref_obj_trans_offset_z"));
    if (null != offsetPref) {
      offsetPref.setEnabled(enabled);
    }

  }

  public final void updateFixModeUi(RtcmEnums.FixMode fixMode) {
    boolean usesRefSystem = false;
    boolean usesXY = false;

    // Off and Z use the reference system, and System and XY use the geoid entries. Any other mode
    // leaves both flags false, which disables the reference system, local-use and both geoid
    // entries.
    switch (fixMode) {
      case Off:
      case Z:
        usesRefSystem = true;
        break;
      case System:
      case XY:
        usesXY = true;
        break;
      default:
        break;
    }

    Preference pref = this.getRefSystemPreference();
    if (null != pref) {
      pref.setEnabled(usesRefSystem);
    }

    // The local-use toggle follows usesRefSystem. When the mode does not use the reference system,
    // it also gets unchecked before it is disabled.
    TwoStatePreference localUsePref = (TwoStatePreference)this.findPreference("pref_obj_trans_local_use");
    if (null != localUsePref) {
      if (usesRefSystem) {
        localUsePref.setEnabled(true);
      } else {
        localUsePref.setChecked(false);
        localUsePref.setEnabled(false);
      }
    }

    // Runs after the local-use update above, so it sees the toggle as that step left it. A checked
    // toggle also enables the geoid entries for modes outside System and XY.
    if (!usesXY) {
      localUsePref = (TwoStatePreference)this.findPreference("pref_obj_trans_local_use");
      if (null != localUsePref) {
        // Example: Z with local-use checked turns usesXY true, so the geoid entries are enabled.
        // Off with local-use unchecked leaves them disabled.
        if (true == localUsePref.isChecked()) {
          usesXY = true;
        }
      }
    }

    pref = this.getGeoidFilePreference();
    if (null != pref) {
      pref.setEnabled(usesXY);
    }

    // The variable is reused for the geoid-use toggle. When disabled it is also unchecked, so a
    // disabled toggle never stays on.
    localUsePref = (TwoStatePreference)this.findPreference("pref_obj_trans_geoid_use");
    if (null != localUsePref) {
      if (usesXY) {
        localUsePref.setEnabled(true);
      } else {
        localUsePref.setChecked(false);
        localUsePref.setEnabled(false);
      }
    }

    ListPreference onlineListPref = (ListPreference)this.findPreference("pref_lvw_online_trans");
    if (null != onlineListPref) {
      String[] onlineTitles = this.m_OnlineTitles;
      if (onlineTitles == null)
         {
        // Reached only if this runs before onCreatePreferences has filled the titles.
        Intrinsics.throwUninitializedPropertyAccessException("m_OnlineTitles");
        throw null;
      }

      // The title array needs an entry for every FixMode ordinal, or this index throws.
      onlineListPref.setSummary(onlineTitles[fixMode.ordinal()]);
    }

  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    super.onCreatePreferences(savedInstanceState, rootKey);
    AppSettings settings = selectedDeviceHolder.settings;
    String[] titles = this.getResources().getStringArray(R.array.pref_lvw_online_trans_title);
    Intrinsics.checkNotNullExpressionValue(titles, "getStringArray(...)");
    this.m_OnlineTitles = titles;

    String[] infoList = this.getResources().getStringArray(R.array.pref_lvw_online_trans_info);
    Intrinsics.checkNotNullExpressionValue(infoList, "getStringArray(...)");

    ArrayList modeOptions = new ArrayList();
    // There are five fixed options, so both arrays need at least five entries. Entry i is built as
    // "<big><b>" plus title[i], then "</b></big><br/><small>" plus info[i], then "</small>".
    for (int modeIndex = 0; modeIndex < 5; ++modeIndex) {
      String[] onlineTitles = this.m_OnlineTitles;
      if (onlineTitles == null)
         {
        Intrinsics.throwUninitializedPropertyAccessException("m_OnlineTitles");
        throw null;
      }

      String optionHtml = "<big><b>" + onlineTitles[modeIndex] + "</b></big><br/><small>" + infoList[modeIndex] + "</small>";
      // Below API 24 the one-argument Html.fromHtml is used. From API 24 on, HtmlCompat in legacy
      // mode is used.
      modeOptions.add(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(optionHtml) : HtmlCompat.fromHtml(optionHtml, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    ListPreference onlineList = (ListPreference)this.findPreference("pref_lvw_online_trans");
    if (null != onlineList) {
      onlineList.setEntries((CharSequence[])modeOptions.toArray(new CharSequence[0]));
      String[] onlineTitles = this.m_OnlineTitles;
      if (onlineTitles == null)
         {
        Intrinsics.throwUninitializedPropertyAccessException("m_OnlineTitles");
        throw null;
      }
      // The summary shows the title of the stored fix mode, not the rich entry text.
      onlineList.setSummary(onlineTitles[settings.fixMode.ordinal()]);
      onlineList.setOnPreferenceChangeListener(new PrefsListener(this, 0));

    }

    TwoStatePreference localUsePref = (TwoStatePreference)this.findPreference("pref_obj_trans_local_use");
    if (null != localUsePref) {
      localUsePref.setOnPreferenceChangeListener(new PrefsListener(this, 1));

      Preference refSysPref = this.getRefSystemPreference();
      if (null != refSysPref) {
        // Sets a first enabled state from the toggle. updateFixModeUi at the end sets it again
        // from the fix mode.
        refSysPref.setEnabled(localUsePref.isChecked());
      }
    }

    Preference refSysPref = this.getRefSystemPreference();
    if (null != refSysPref) {
      refSysPref.setOnPreferenceClickListener(new PrefsListener(this, 2));

    }

    String refSystemId = settings.transRefSystem;
    // An empty id shows a click-here prompt instead of the id. transRefSystem must not be null for
    // length() to work.
    if (refSystemId.length() == 0) {
      refSysPref = this.getRefSystemPreference();
      if (null != refSysPref)
        refSysPref.setSummary(this.getString(R.string.pref_click_here_local_sys));

    } else {
      refSysPref = this.getRefSystemPreference();
      if (null != refSysPref)
        refSysPref.setSummary(refSystemId);
    }

    Preference geoidUsePref = (TwoStatePreference)this.findPreference("pref_obj_trans_geoid_use");
    if (null != geoidUsePref)
      geoidUsePref.setOnPreferenceChangeListener(new PrefsListener(this, 3));
    refSysPref = this.getGeoidFilePreference();
    if (null != refSysPref) {
      refSysPref.setOnPreferenceClickListener(new PrefsListener(this, 4));

      // The variable is reused for the geoid file name. An empty name is replaced by a click-here
      // prompt.
      refSystemId = settings.geoidFile;
      if (refSystemId.length() == 0) {
        refSystemId = this.getString(R.string.pref_click_here_geoid_file);
        Intrinsics.checkNotNullExpressionValue(refSystemId, "getString(...)");
      }

      refSysPref.setSummary(refSystemId);
    }

    Preference transToggle = (TwoStatePreference)this.findPreference("pref_obj_trans_offset_use");
    if (null != transToggle) {
      transToggle.setOnPreferenceChangeListener(new PrefsListener(this, 5));
    }

    EditTextPreference transAntennaPref = (EditTextPreference)this.findPreference("pref_obj_trans_antenna");
    if (null != transAntennaPref) {
      // Each of the antenna and X, Y, Z offset fields gets its own TextInputConfigurator kind, 4
      // to 7.
      transAntennaPref.setOnBindEditTextListener(new TextInputConfigurator(4));
    }

    EditTextPreference transXPref = (EditTextPreference)this.findPreference("pref_obj_trans_offset_x");
    if (null != transXPref) {
      transXPref.setOnBindEditTextListener(new TextInputConfigurator(5));
    }

    EditTextPreference transYPref = (EditTextPreference)this.findPreference("pref_obj_trans_offset_y");
    if (null != transYPref) {
      transYPref.setOnBindEditTextListener(new TextInputConfigurator(6));
    }

    EditTextPreference transZPref = (EditTextPreference)this.findPreference("pref_obj_trans_offset_z");
    if (null != transZPref) {
      transZPref.setOnBindEditTextListener(new TextInputConfigurator(7));
    }

    // hide the progress entry
    Preference geoidProgressPref = this.findPreference("pref_obj_geoid_progress");
    if (null != geoidProgressPref) {
      // Hidden at page creation, so no progress shows before a geoid download.
      geoidProgressPref.setVisible(false);
    }

    // Runs last so the enabled states derived from the fix mode override the ones set above.
    this.updateFixModeUi(settings.fixMode);
    this.setOffsetsEnabled(settings.offsetUse);
  }

  public TransformPrefsFragment() {
    super(PrefsPage.Transform);
    // Kind 6 handles the picked geoid file. Registration happens in the constructor because it
    // must come before the fragment is created.
    ActivityResultLauncher launcher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrefsListener(this, 6));
    Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResult(...)");
    this.geoidFileLauncher = launcher;
  }

  public static final int ID = 0;
}
