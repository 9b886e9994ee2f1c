/*
 * Handles the answer of the geoid dialog on the transform page. Yes starts a geoid download for a
 * country code on the view model's coroutine scope. No opens the system file chooser through the
 * fragment's geoid launcher, so the user can pick a file instead. Any other answer does nothing,
 * and every path returns Unit as Function2 requires.
 */
package app.prefs3;

import android.content.Intent;

import androidx.lifecycle.ViewModelKt;

import app.dialog.DialogAnswer;
import app.prefs.BleViewModel;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class GeoidDialogCallback extends Lambda implements Function2 {
  public GeoidDialogCallback(TransformPrefsFragment fragment, PrefsActivity activity) {
    super(2);
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object action, Object index) {

    // The cast throws ClassCastException for non-DialogAnswer input, and the check rejects null,
    // before any branch runs.
    Intrinsics.checkNotNullParameter((DialogAnswer)action, "actionId");
    if (DialogAnswer.Yes == action) {
      String country;
      // Index 1 maps to "at" and 2 to "ch". Any other index, including 0 or an out-of-range value,
      // falls back to "de".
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
        CoroutineScope scope = ViewModelKt.getViewModelScope(viewModel);
        if (null != scope) {
          GeoidDownloadStarter starter = new GeoidDownloadStarter(this.fragment, this.activity, country);
          // The download runs inside the view model's scope. If there is no view model or scope,
          // the Yes answer is silently dropped.
          BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> starter.start(c));
        }
      }
    } else if (DialogAnswer.No == action) {
      TransformPrefsFragment fragment = this.fragment;
      // Any MIME type is accepted, limited to openable content. The picked file comes back through
      // the callback registered with geoidFileLauncher.
      Intent chooser = Intent.createChooser((new Intent()).setType("*/*").addCategory("android.intent.category.OPENABLE").setAction("android.intent.action.GET_CONTENT"), fragment.getString(R.string.pref_obj_trans_geoid_file));
      fragment.geoidFileLauncher.launch(chooser);
    }

    return Unit.INSTANCE;
  }

  public final TransformPrefsFragment fragment;
  public final PrefsActivity activity;
}
