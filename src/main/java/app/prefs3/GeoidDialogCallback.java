package app.prefs3;

import android.content.Intent;

import app.dialog.DialogAction;
import app.function.Function2Callback;
import app.lambda.LambdaImpl;
import app.prefs.BleViewModel;
import app.runtime.Intrinsics;
import app.unit.UnitValue;
import app.viewmodel.ViewModelScopes;
import coroutine.job.Job;
import coroutine.launch.CoroutineLauncher;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/**
 * Handles the geoid dialog answer. Yes downloads a country geoid and No lets the user pick a file.
 */
public final class GeoidDialogCallback extends LambdaImpl implements Function2Callback {
  public GeoidDialogCallback(TransformPrefsFragment fragment, PrefsActivity activity) {
    super(2);
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object action, Object index) {

    Intrinsics.checkNotNullParameter("actionId", (DialogAction)action);
    if (DialogAction.Yes == action) {
      String country;
      // Index 1 selects "at" and 2 selects "ch". Any other index, including 0, falls back to "de".
      switch (((Number)index).intValue()) {
        case 1:
          country = "at";
          break;
        case 2:
          country = "ch";
          break;
        default:
          country = "de";
      }

      BleViewModel viewModel = this.fragment.getViewModel();
      if (null != viewModel) {
        Job scope = ViewModelScopes.scopeFor(viewModel);
        if (null != scope) {
          // The download starts in the view model's scope. Nothing happens if the view model or
          // the scope is null.
          CoroutineLauncher.launch(scope, null, new GeoidDownloadStarter(this.fragment, this.activity, country, null), 3);
        }
      }
    } else if (DialogAction.No == action) {
      TransformPrefsFragment fragment = this.fragment;
      Intent chooser = Intent.createChooser((new Intent()).setType("*/*").addCategory("android.intent.category.OPENABLE").setAction("android.intent.action.GET_CONTENT"), fragment.getString(R.string.pref_obj_trans_geoid_file));
      fragment.geoidFileLauncher.launch(chooser);
    }

    // Any other action is ignored, and the result is always Unit.
    return UnitValue.INSTANCE;
  }

  public final TransformPrefsFragment fragment;
  public final PrefsActivity activity;
}
