/*
 * Handles a click on one of two Bluetooth LE preferences, chosen by the position given at
 * construction. Position 0 builds and shows a scan dialog: it inflates the dialog layout and binds
 * its views into a ScanStopper. It then attaches a BleScanAdapter list and start and stop
 * handlers, and subscribes to the view model's scanResults until the dialog is dismissed. Any
 * other position asks for confirmation before acting on the paired device stored in the settings.
 * Both branches do nothing without a PrefsActivity, and the click is always reported as handled
 * unless a required view is missing.
 */
package app.prefs3;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.Preference;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ble.BleScanBinding;
import app.color.ColorDialogHelper;
import app.prefs.AppSettings;
import app.prefs.BleViewModel;
import app.prefs.InputSource;
import app.store.ListenerLambda;
import app.store.MultiTaskLambda;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.utils.data.Int2Any;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BleScanPreferenceListener implements Preference.OnPreferenceClickListener
{
  // Instance fields
  public final int position;
  /**
   * Fragment that supplies the activity, the settings model, the view model and the view lifecycle
   * owner used by both branches.
   */
  public final BleSettingsFragment owner;

  public BleScanPreferenceListener(final BleSettingsFragment owner, final int position)
  {
    this.position = position;
    this.owner = owner;
  }

  @Override
  public final boolean onPreferenceClick(final Preference it)
  {
    // this.position picks the branch: 0 opens the scan dialog, and any other value opens the
    // disconnect confirmation.
    switch (this.position) {
      default: {
        final PrefsActivity context = owner.getPrefsActivity();
        if (context != null) {
          final AppSettings settings = owner.model.inputSources;
          // The confirmation is offered only when a paired address is stored; with a blank address
          // the click does nothing beyond returning true.
          if (!StringsKt.isBlank(settings.btlePairedAddr)) {
            // The message is filled with the stored device name and then its address.
            final String msg = owner.getString(R.string.btle_dev_disconnect,
              settings.btlePairedName, settings.btlePairedAddr);
            final String yesButtonLabel = owner.getString(android.R.string.ok);
            final String noButtonLabel = owner.getString(android.R.string.cancel);

            final ColorDialogHelper colorDialogHelper = new ColorDialogHelper(context);
            // Bundles the settings, activity and fragment into the callback that the confirm
            // dialog receives.
            final MultiTaskLambda callbackHandler = new MultiTaskLambda(1,
              settings, context, owner);

            colorDialogHelper.showConfirmDialog(msg, yesButtonLabel, noButtonLabel,
              callbackHandler);
          }
        }
        break;
      }
      case 0: {
        // With Bluetooth LE as the active input, the main service's devices are shut down before
        // the scan dialog is built; other connection types are left alone.
        if (owner.model.inputSources.connectionType == InputSource.BluetoothLE) {
          final MainSvc mainService = owner.model.getMainService();
          if (mainService != null) {
            mainService.shutdownDevices();
          }
        }

        final ScanStopper dialog = new ScanStopper();

        final PrefsActivity context = owner.getPrefsActivity();
        if (context != null) {
          // Prepare binding for GUI controls
          final View rootView = context.getLayoutInflater()
            .inflate(R.layout.dlg_ble_scan, null, false);
          // id is overwritten before each lookup, so when one fails it still holds the resource
          // that was not found and the exception below can name it. For example, a layout without
          // btnStop leaves id at R.id.btnStop.
          int id = R.id.btnStart;
          final AppCompatButton btnStart = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
          if (btnStart != null) {
            id = R.id.btnStop;
            final AppCompatButton btnStop = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (btnStop != null) {
              id = R.id.lvwScanList;
              final ListView lvwScanList = (ListView) ViewBindings.findChildViewById(rootView, id);
              if (lvwScanList != null) {
                id = R.id.pgbProgress;
                final ProgressBar pgbProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (pgbProgress != null) {
                  final ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                  dialog.m_Binding = new BleScanBinding(constraintLayout, btnStart, btnStop,
                    lvwScanList, pgbProgress);
                  final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.AppTheme_AlertDlg);
                  final View titleView = context.getLayoutInflater()
                    .inflate(R.layout.dlg_alert_title, null);
                  final AppCompatTextView txvTitle = ((AppCompatTextView) titleView
                    .findViewById(R.id.txvDlgTitle));
                  if (txvTitle != null) {
                    txvTitle.setText(context.getString(R.string.pref_scan_btle));
                    final Resources res = context.getResources();

                    // A failing drawable or colour lookup is only logged, and the title then keeps
                    // its text without an icon.
                    try {
                      final Drawable image = ResourcesCompat
                        .getDrawable(res, R.drawable.ic_pref_bt_config, null);
                      if (image != null) {
                        final Drawable imageClone = DrawableCompat.wrap(image);
                        final int imgColor = ResourcesCompat
                          .getColor(res, R.color.colorText1OnPrimary, null);
                        DrawableCompat.setTint(imageClone, imgColor);
                        txvTitle.setCompoundDrawablesWithIntrinsicBounds(imageClone, null, null, null);
                      }
                    }
                    catch (final Exception e) {
                      Logger.INSTANCE.ex(e);
                    }
                  }
                  // The custom title is attached, then the progress bar is hidden so the dialog
                  // opens without a visible indicator.
                  builder.setCustomTitle(titleView);
                  ((ProgressBar) dialog.m_Binding.pgbProgress).setVisibility(View.GONE);
                  final ConstraintLayout root = (ConstraintLayout) dialog.m_Binding.root;
                  builder.setView(root);

                  dialog.m_Dialog = builder.create();
                  // Only a weak reference to the fragment is kept, so the dialog object does not
                  // hold the fragment alive.
                  dialog.m_Parent = new WeakReference<>(this.owner);
                  final Context baseContext = context.getBaseContext();

                  final ArrayAdapter<Int2Any> adapter = new BleScanAdapter(baseContext);
                  ((ListView) dialog.m_Binding.lvwScanList).setAdapter(adapter);
                  ((ListView) dialog.m_Binding.lvwScanList).setOnItemClickListener(
                    new ListItemClickListener(dialog, 0, adapter));

                  // Scan results are wired only if the fragment has a view model with a
                  // scanResults LiveData; without one the dialog still opens, but nothing here
                  // feeds the list.
                  final BleViewModel model = this.owner.getViewModel();
                  if (model != null) {
                    final MutableLiveData scanResultEvent = model.scanResults;
                    if (scanResultEvent != null) {
                      // An observer bound to the view lifecycle owner would only stop when the
                      // view is destroyed. The dismiss listener therefore removes it as well, so a
                      // closed dialog stops receiving results.
                      final LifecycleOwner obs = this.owner.getViewLifecycleOwner();
                      final ListenerLambda scanResultEventHandler = new ListenerLambda(dialog, 3);

                      final FunctionObserver scanResultObserver =
                        new FunctionObserver(0, scanResultEventHandler);
                      scanResultEvent.observe(obs, scanResultObserver);
                      dialog.m_Dialog.setOnDismissListener(
                        d -> scanResultEvent.removeObserver(scanResultObserver));
                    }
                  }

                  // The list is emptied before the buttons get their handlers and the dialog is
                  // shown.
                  adapter.clear();
                  ((AppCompatButton) dialog.m_Binding.btnStart)
                    .setOnClickListener(new ClickHandler(dialog, 0));
                  ((AppCompatButton) dialog.m_Binding.btnStop)
                    .setOnClickListener(new ClickHandler(dialog, 1));

                  final Dialog mDialog = dialog.m_Dialog;
                  if (mDialog == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_Dialog");
                    throw null;
                  }

                  mDialog.show();
                  return true;
                }
              }
            }
          }

          // Reached only when one of the four views is missing; the message carries the resource
          // name held in id, and the dialog is never shown.
          final String missingId = rootView.getResources().getResourceName(id);
          final String msg = "Missing required view with ID: ".concat(missingId);
          throw new NullPointerException(msg);
        }
        break;
      }
    }
    // Reached from the confirmation branch and whenever no PrefsActivity is available.
    return true;
  }
}
