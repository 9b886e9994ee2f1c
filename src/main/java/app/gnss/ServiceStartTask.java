/*
 * A no-argument task bound to the main service; invoke always runs runTask and returns Unit. Kind
 * 0 starts the NMEA server and the settings client with the service's USB product id and registers
 * the service for status and update events. It also creates the tilt notification channel on
 * Android O and later, and records the service in the app state. Any other kind opens the system
 * developer settings and shows a toast when that fails.
 */
package app.gnss;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServiceStartTask extends Lambda implements Function0 {

  public final int kind;
  public final MainSvc service;

  public ServiceStartTask(@NonNull MainSvc svc, int kind) {
    super(0);
    this.kind = kind;
    this.service = svc;
  }

  public final void runTask() {
    final MainSvc svc = service;

    switch (kind) {
      case 0:
        // start NMEA server and client, create the tilt notification channel
        svc.getClass();
        Logger.INSTANCE.fe();
        svc.nmeaServer.startServer(svc.usbProductId);
        AppModel state = svc.appState;
        final var settingsStore = state.settingsStore;
        settingsStore.startClient(svc.usbProductId);
        settingsStore.registerStatusListener(svc);
        settingsStore.registerUpdateListener(svc);

        // A failure while creating the channel is only logged, so the service is still recorded
        // below.
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          {
            String channelName = svc.getString(R.string.ppm10xx_tilt);
            NotificationChannel channel = NotificationHelper.createChannel(svc.tiltChannelId, channelName);
            NotificationHelper.enableVibration(channel);

            NotificationManager notifyManager = svc.getNotificationManager();
            if (notifyManager != null)
              notifyManager.createNotificationChannel(channel);
          }
        }
        catch (Exception exception) {
          Logger.INSTANCE.e(exception, "[TiltChannel]");
        }

        // An existing reference is kept, even if it points to another service. The weak reference
        // does not keep the service from being collected.
        if (state.mainServiceRef == null) {
          Logger.INSTANCE.d("register main-svc");
          state.mainServiceRef = new WeakReference<>(svc);
        }

        return;

      default:
        // open the developer settings
        try {
          Intent devSettingsIntent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
          // Needed because a service is not an activity context, and starting an activity from one
          // requires a new task.
          devSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          svc.startActivity(devSettingsIntent);
        }
        catch (Exception exception) {
          Logger.INSTANCE.ex(exception);
          Toast.makeText(svc, svc.getString(R.string.no_dev_settings), Toast.LENGTH_LONG).show();
        }
    }
  }

  @Override
  public final Object invoke() {
    Unit unit = Unit.INSTANCE;
    switch (kind) {
      default:
        runTask();
        return unit;
    }
  }

}
