/*
 * Makes a service a foreground service as soon as it is created. onCreate first registers the
 * notification channel and then calls startForeground with the notification that a subclass
 * supplies. Subclasses supply the channel ID, channel name, notice ID, notification and service
 * type through the abstract getters. Before use, the notification is checked against the expected
 * channel. When the service is destroyed, the app's notifications are cancelled through the
 * notification manager.
 */
package de.eltarix.lib.base.svc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for any foreground service.
 */
public abstract class SvcForeground extends SvcBase {

	/**
	 * Foreground channel ID.
	 */
	public abstract String getFgndChannelId();

	/**
	 * User visible foreground channel name.
	 */
	public abstract String getFgndChannelName();

	/**
	 * Foreground notification ID within the notification channel.
	 */
	public abstract int getFgndNoticeId();

	/**
	 * Builds the service notification.
	 *
	 * @return Prepared Notification instance or null, if SvcForeground has an invalid notification.
	 */
	public abstract Notification getFgndNotification();

	/**
	 * Service type passed to startForeground on API 29 and above.
	 * @return Valid type.
	 */
	public abstract int getServiceInfoType();


	// Sets the service to a foreground service with its notification.
	private void setForeground() {

		Logger.INSTANCE.d("set foreground service");
		FbCrashLogger.INSTANCE.logMsg("[SvcFgnd:setForeground]");
		// The channel is created before the notification is posted so that, on API 26 and above,
		// startForeground refers to a channel that is already registered.
		createForegroundChannel();
		setForegroundServiceState();
	}

	private void setForegroundServiceState() {
		// Test for correct notification channel.
		Notification notice;
		// On API 26 and above, a notification is treated as invalid when it is null or when its
		// channel ID differs from getFgndChannelId. Intrinsics.areEqual is null-safe, so a null
		// notification compares as null against the ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notice = getFgndNotification();
			if (!Intrinsics.areEqual(this.getFgndChannelId(), (notice != null) ? notice.getChannelId() : null)) {
				notice = null;
			}
		}
		else {
			notice = getFgndNotification();
		}

		// An invalid notification is fatal because this exception propagates out of onCreate. By
		// contrast, failures inside startForeground below are only logged and swallowed.
		if (notice == null) {
			final String msg = "Invalid Foreground-Notification";
			Logger.INSTANCE.e(msg);
			FbCrashLogger.INSTANCE.logMsg("[SvcFgnd:setFgndSvcState] " + msg);
			throw new RuntimeException(msg);
		}
		try {
			final String txt = "start as foreground service: type=" + getServiceInfoType();
			Logger.INSTANCE.d(txt);
			FbCrashLogger.INSTANCE.logMsg("[SvcFgnd:setFgndSvcState] " + txt);

			// Install the service as foreground service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From API 29 on, the three-argument overload also passes the foreground service
				// type from getServiceInfoType.
				startForeground(getFgndNoticeId(), notice, getServiceInfoType());
			}
			else {
				startForeground(getFgndNoticeId(), notice);
			}
		}
		catch (Exception exc) {
			Logger.INSTANCE.e(exc, "[SvcFgnd:setFgndSvcState]");
			FbCrashLogger.INSTANCE.logExc(exc, "[SvcFgnd:setFgndSvcState]");
		}
	}

	public void createForegroundChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				NotificationChannel fgChannel = new NotificationChannel(
						getFgndChannelId(), getFgndChannelName(), NotificationManager.IMPORTANCE_DEFAULT);

				AudioAttributes.Builder builder = new AudioAttributes.Builder();
				builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
				// Passing a null sound URI gives the channel no sound. The attributes only mark
				// its usage as a notification.
				fgChannel.setSound(null, builder.build());

				NotificationManager notificationManager = getNotificationManager();
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(fgChannel);
				}
			}
			catch (Exception exc) {
				Logger.INSTANCE.e(exc, "[FgChannel]");
				FbCrashLogger.INSTANCE.logExc(exc, "[createFgndChannel]");
			}
		}
	}

	public final NotificationManager getNotificationManager() {
		Object systemService = getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null, rather than throwing, when the system service is missing or is not a
		// NotificationManager. Every caller in this class checks for that null.
		return (systemService instanceof NotificationManager) ? (NotificationManager) systemService : null;
	}


	public final NotificationChannel getForegroundChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = getNotificationManager();
			if (notificationManager != null) {
				// Gives null below API 26 or without a manager. It also gives null when no channel
				// with this ID has been created.
				return notificationManager.getNotificationChannel(this.getFgndChannelId());
			}
		}
		return null;
	}


	@Override
	public void onCreate() {

		Logger.INSTANCE.fe();
		super.onCreate();
		setForeground();
	}

	@Override
	public void onDestroy() {

		Logger.INSTANCE.fe();
		NotificationManager notificationManager = getNotificationManager();
		if (notificationManager != null) {
			// cancelAll removes every notification this app has posted through the manager, not
			// only the foreground notice.
			notificationManager.cancelAll();
		}
		super.onDestroy();
	}
}
