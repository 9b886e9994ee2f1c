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
import androidx.preference.Preference;

import app.ble.BleScanBinding;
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

/**
 * Preference-click listener for the BLE settings page, where the position field picks the action.
 * 0 opens the scan dialog. Any other value asks before disconnecting the paired device.
 */
public final class BleScanPreferenceListener implements androidx.preference.q_2
{
  // Instance fields
  public final int position;
  public final BleSettingsFragment owner;

  public BleScanPreferenceListener(final BleSettingsFragment owner, final int position)
  {
    this.position = position;
    this.owner = owner;
  }

  @Override
  public final void d(final Preference it)
  {
    switch (this.position) {
      default: {
        final int BLE_PAGE_ID = BleSettingsFragment.BLE_PAGE_ID;
        final PrefsActivity context = owner.getPrefsActivity();
        if (context != null) {
          final AppSettings settings = owner.model.settings;
          // The confirmation is offered only when the check on the stored paired address fails. It
          // shows the name and address, and the answer goes to MultiTaskLambda with code 1.
          if (!s6.h_2.J(settings.btlePairedAddr)) {
            final String msg = owner.getString(R.string.btle_dev_disconnect,
              settings.btlePairedName, settings.btlePairedAddr);
            final String yesButtonLabel = owner.getString(android.R.string.ok);
            final String noButtonLabel = owner.getString(android.R.string.cancel);

            final c0.c_2 colorDialogHelper = new c0.c_2(context);
            final MultiTaskLambda callbackHandler = new MultiTaskLambda(1,
              settings, context, owner);

            colorDialogHelper.h(msg, yesButtonLabel, noButtonLabel,
              callbackHandler);
          }
        }
        break;
      }
      case 0: {
        final int BLE_PAGE_ID = BleSettingsFragment.BLE_PAGE_ID;
        // When Bluetooth LE is the current input source, devices are shut down through the main
        // service before the scan starts. Without a service this step is skipped.
        if (owner.model.settings.inputSource == InputSource.BluetoothLE) {
          final MainSvc mainService = owner.model.getMainService();
          if (mainService != null) {
            mainService.shutdownDevices();
          }
        }

        // ScanStopper carries the binding, the dialog and the parent reference. The list, button
        // and scan-result handlers below all receive it.
        final ScanStopper dialog = new ScanStopper();

        final PrefsActivity context = owner.getPrefsActivity();
        if (context != null) {
          // Prepare binding for GUI controls
          final View rootView = context.getLayoutInflater()
            .inflate(R.layout.dlg_ble_scan, null, false);
          // As in the terms dialog, id tracks the current lookup so the error at the end can name
          // the missing view.
          int id = R.id.btnStart;
          final AppCompatButton btnStart = (AppCompatButton) c4.b_2.g(rootView, id);
          if (btnStart != null) {
            id = R.id.btnStop;
            final AppCompatButton btnStop = (AppCompatButton) c4.b_2.g(rootView, id);
            if (btnStop != null) {
              id = R.id.lvwScanList;
              final ListView lvwScanList = (ListView) c4.b_2.g(rootView, id);
              if (lvwScanList != null) {
                id = R.id.pgbProgress;
                final ProgressBar pgbProgress = (ProgressBar) c4.b_2.g(rootView, id);
                if (pgbProgress != null) {
                  final ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                  dialog.binding = new BleScanBinding(constraintLayout, btnStart, btnStop,
                    lvwScanList, pgbProgress);
                  final i3.b_2 builder = new i3.b_2(context, R.style.AppTheme_AlertDlg);
                  final View titleView = context.getLayoutInflater()
                    .inflate(R.layout.dlg_alert_title, null);
                  final AppCompatTextView txvTitle = ((AppCompatTextView) titleView
                    .findViewById(R.id.txvDlgTitle));
                  if (txvTitle != null) {
                    txvTitle.setText(context.getString(R.string.pref_scan_btle));
                    final Resources res = context.getResources();

                    // A failure with the title icon is only logged, and the dialog is still shown.
                    try {
                      final Drawable image = c0.i_2
                        .a(res, R.drawable.ic_pref_bt_config, null);
                      if (image != null) {
                        final Drawable imageClone = u6.w_2.J(image);
                        final int imgColor = c0.p_2
                          .b(res, R.color.colorText1OnPrimary);
                        e0.b_2.g(imageClone, imgColor);
                        txvTitle.setCompoundDrawablesWithIntrinsicBounds(imageClone, null, null, null);
                      }
                    }
                    catch (final Exception e) {
                      Logger.INSTANCE.ex(e);
                    }
                  }
                  builder.h(titleView);
                  ((ProgressBar) dialog.binding.pgbProgress).setVisibility(View.GONE);
                  final ConstraintLayout root = (ConstraintLayout) dialog.binding.root;
                  builder.p(root);

                  dialog.controller = builder.a();
                  // Held weakly so that the open dialog does not keep the fragment reachable.
                  dialog.parentRef = new WeakReference<>(this.owner);
                  final Context baseContext = context.getBaseContext();

                  final ArrayAdapter<Int2Any> adapter = new BleScanAdapter(baseContext);
                  ((ListView) dialog.binding.lvwScanList).setAdapter(adapter);
                  ((ListView) dialog.binding.lvwScanList).setOnItemClickListener(
                    new ScanItemClickListener(dialog, 0, adapter));

                  final BleViewModel model = this.owner.getBleViewModel();
                  if (model != null) {
                    // Scan results reach the dialog only if the view model and its event both
                    // exist. Otherwise the list stays empty. The observer is tied to
                    // getViewLifecycleOwner().
                    final androidx.lifecycle.f0_2 scanResultEvent = model.scanResultEvent;
                    if (scanResultEvent != null) {
                      final androidx.lifecycle.x_2 obs = this.owner.getViewLifecycleOwner();
                      final ListenerLambda scanResultEventHandler = new ListenerLambda(dialog, 3);

                      scanResultEvent.observe(obs,
                        new FunctionObserver(0, scanResultEventHandler));
                    }
                  }

                  adapter.clear();
                  ((AppCompatButton) dialog.binding.btnStart)
                    .setOnClickListener(new ClickHandler(dialog, 0));
                  ((AppCompatButton) dialog.binding.btnStop)
                    .setOnClickListener(new ClickHandler(dialog, 1));

                  final Dialog mDialog = dialog.controller;
                  if (mDialog == null) {
                    p4.m0_2.w("m_Dialog");
                    throw null;
                  }

                  mDialog.show();
                  return;
                }
              }
            }
          }

          final String missingId = rootView.getResources().getResourceName(id);
          final String msg = "Missing required view with ID: ".concat(missingId);
          throw new NullPointerException(msg);
        }
        // Reached without a dialog when the fragment has no PrefsActivity.
        break;
      }
    }
  }
}
