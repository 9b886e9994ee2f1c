/*
 * One class serves three callback roles on the simulation page. As the activity result callback,
 * it takes the URI of a picked file and launches an import on the view model's scope. As the
 * change listener, it passes the toggle's new state to the owner's updateSimuFileState. As the
 * click listener, it opens the file chooser. Only onPreferenceChange reads kind: 1 selects the
 * default source, and any other value selects the user's file.
 */
package app.prefs3;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.ViewModelKt;
import androidx.preference.Preference;

import app.prefs.BleViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.Serializable;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class SimuPrefCallback implements ActivityResultCallback<ActivityResult>, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
  // selects the preference this instance serves
  public final int kind;
  public final SimuPrefsFragment owner;

  public SimuPrefCallback(SimuPrefsFragment owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onActivityResult(ActivityResult actionResult) {
    SimuPrefsFragment owner = this.owner;
    // -1 is Activity.RESULT_OK. Canceled or any other result codes are ignored.
    if (-1 == actionResult.getResultCode()) {
      Logger.INSTANCE.d("[FilePicker] data=" + (actionResult.getData() != null ? actionResult.getData().getData() : null));
      if (actionResult.getData() != null) {
        Uri fileUri = actionResult.getData().getData();
        if (fileUri != null) {
          PrefsActivity prefsActivity = owner.getPrefsActivity();
          if (null != prefsActivity) {
            final BleViewModel viewModel = owner.getViewModel();
            if (null != viewModel) {
              CoroutineScope scope = ViewModelKt.getViewModelScope(viewModel);
              if (null != scope) {
                // The import needs the owner, its activity and the URI. A missing activity, view
                // model or scope drops the result without any message.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new SimuFileImportStarter(owner, prefsActivity, fileUri).start(c));
              }
            }
          }
        }
      }
    }
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    Serializable serializable = (Serializable) newValue;
    // The fragment uses kind 1 for the default toggle and kind 2 for the my-file toggle, which
    // lands in default.
    int switchCase = kind;

    SimuPrefsFragment owner;
    switch (switchCase) {
      case 1:
        owner = this.owner;
        if (serializable instanceof Boolean)  {
          serializable = (Serializable)serializable;
        }
        else {
          serializable = null;
        }
        // The flag is false only when the new value is Boolean false. A non-Boolean value becomes
        // null and counts as true. Examples: false gives false, true gives true, a String gives
        // true.
        owner.updateSimuFileState(Intrinsics.areEqual(serializable, Boolean.FALSE) ^ true, NmeaSource.NmeaDefault);
        break;
      default:
        owner = this.owner;
        if (serializable instanceof Boolean)  {
          serializable = (Serializable)serializable;
        }
        else {
          serializable = null;
        }
        owner.updateSimuFileState(Intrinsics.areEqual(serializable, Boolean.FALSE) ^ true, NmeaSource.NmeaMyFile);
        break;
    }
    // Returning true lets the preference store the new value.
    return true;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    SimuPrefsFragment owner = this.owner;
    Intrinsics.checkNotNullParameter(preference, "it");
    Intent chooser = Intent.createChooser((new Intent()).setType("*/*").addCategory("android.intent.category.OPENABLE").setAction("android.intent.action.GET_CONTENT"), owner.getString(R.string.pref_obj_simu_my_file));
    // The result reaches the kind-0 instance that was registered with filePickerLauncher.
    owner.filePickerLauncher.launch(chooser);
    return true;
  }
}
