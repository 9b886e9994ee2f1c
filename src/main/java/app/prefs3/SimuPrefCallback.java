package app.prefs3;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

import app.prefs.BleViewModel;
import app.result.ActionResult;
import app.result.ResultListener;
import app.runtime.Intrinsics;
import app.viewmodel.ViewModelScopes;
import coroutine.job.Job;
import coroutine.launch.CoroutineLauncher;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.Serializable;

/**
 * One class with four roles, chosen by kind. 0 handles the file picker result, 1 and 2 react to
 * the two toggles, and d opens the picker.
 */
public final class SimuPrefCallback implements ResultListener, androidx.preference.p_2, androidx.preference.q_2 {
  // selects the preference this instance serves
  public final int kind;
  public final SimuPrefsFragment owner;

  public SimuPrefCallback(SimuPrefsFragment owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onActivityResult(Object result) {
    ActionResult actionResult = (ActionResult)result;
    SimuPrefsFragment owner = this.owner;
    // -1 is Activity.RESULT_OK. Cancelled picks and empty results are ignored.
    if (-1 == actionResult.resultCode) {
      Logger.INSTANCE.d("[FilePicker] data=" + (actionResult.data != null ? actionResult.data.getData() : null));
      if (actionResult.data != null) {
        Uri fileUri = actionResult.data.getData();
        if (fileUri != null) {
          PrefsActivity prefsActivity = owner.getPrefsActivity();
          if (null != prefsActivity) {
            final BleViewModel viewModel = owner.getViewModel();
            if (null != viewModel) {
              Job scope = ViewModelScopes.scopeFor(viewModel);
              if (null != scope) {
                // The import runs in the view model's scope. If the activity, view model or scope
                // is missing, the picked file is dropped without notice.
                CoroutineLauncher.launch(scope, null, new SimuFileImporter(owner, prefsActivity, fileUri, null), 3);
              }
            }
          }
        }
      }
    }
  }

  @Override
  public final void b(Preference preference, Serializable serializable) {
    // Kind 1 is the default-data toggle. Every other kind, here 2, is treated as the own-file
    // toggle.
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
        // A value that is not a Boolean counts as true. Only an explicit Boolean.FALSE passes
        // false.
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
  }

  @Override
  public final void d(Preference preference) {
    SimuPrefsFragment owner = this.owner;
    Intrinsics.checkNotNullParameter("it", preference);
    // Any MIME type is accepted, but only openable content is offered.
    Intent chooser = Intent.createChooser((new Intent()).setType("*/*").addCategory("android.intent.category.OPENABLE").setAction("android.intent.action.GET_CONTENT"), owner.getString(R.string.pref_obj_simu_my_file));
    owner.filePickerLauncher.launch(chooser);
  }
}
