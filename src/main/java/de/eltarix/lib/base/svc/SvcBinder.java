package de.eltarix.lib.base.svc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.eltarix.lib.base.activity.BaseActivity;
import de.eltarix.lib.base.activity.IfcServiceActivity;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

/**
 * Service Binder Class.
 */
public class SvcBinder implements ServiceConnection {

	private final boolean isBackground;

	/** Bound service or null (if service is unbound). */
	private SvcBase boundSvc;

	/** Reference to BaseActivity that binds the service. */
	private WeakReference<BaseActivity> m_SvcActivity;


	/**
	 * Creates a new service binder instance.
	 *
	 * @param background Value returned by {@link #isBackground()}.
	 */
	public SvcBinder(final boolean background) {

		isBackground = background;
	}

	/**
	 * Binds the application service.
	 *
	 * @param svcActivity BaseActivity that binds the service.
	 * @param svcIntent {@link Intent} of the service that should be bound.
	 * @return TRUE if the binding was successful or FALSE on error.
	 */
	public final boolean bind(final BaseActivity svcActivity, final Intent svcIntent) {

		Intrinsics.checkNotNullParameter(svcActivity, "svcActivity");
		Intrinsics.checkNotNullParameter(svcIntent, "svcIntent");

		// One binding per instance. While a service or an activity reference is held, a second
		// bind returns false and does not bind.
		if ((boundSvc == null) && (m_SvcActivity == null)) {
			try {
				String txt = "bind service to activity: " + svcActivity;
				Logger.INSTANCE.v(txt);
				FbCrashLogger.INSTANCE.logMsg("[SvcBinder:bind] " + txt);

				// This is set before bindService because onServiceConnected reads it. It is weak
				// so the binder does not keep the activity alive.
				m_SvcActivity = new WeakReference<BaseActivity>(svcActivity);
				// BIND_ADJUST_WITH_ACTIVITY ties the service's process importance to whether the
				// activity is visible.
				final boolean bound = svcActivity.bindService(svcIntent, this, Context.BIND_ADJUST_WITH_ACTIVITY);
				if (!bound) {
					m_SvcActivity = null;
				}
				return bound;
			}
			catch (Exception exc) {
				m_SvcActivity = null;
				Logger.INSTANCE.ex(exc);
			}
		}
		return false;
	}

	public final SvcBase getBoundSvc$baseapp_lib_jniRelease() {
		return boundSvc;
	}

	public final boolean isBackground() {
		return isBackground;
	}

	/**
	 * Callback notifying the binder about the service connection.
	 *
	 * @param componentName Application service name.
	 * @param iBinder Application service binder.
	 */
	@Override
	public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {

		Intrinsics.checkNotNullParameter(componentName, "name");
		Intrinsics.checkNotNullParameter(iBinder, "service");
		final String txt = "service connected: " + componentName.toShortString();
		Logger.INSTANCE.d(txt);
		FbCrashLogger.INSTANCE.logMsg("[SvcBinder:onSvcConnected] " + txt);

		// Binders of any other type, such as a proxy from another process, are ignored, and
		// boundSvc stays null.
		if (iBinder instanceof SvcBase.MyBinder) {
			SvcBase.MyBinder myBinder = (SvcBase.MyBinder) iBinder;
			boundSvc = myBinder.getBoundService();

			WeakReference<BaseActivity> weakRef = m_SvcActivity;
			BaseActivity baseActivity;
			baseActivity = weakRef != null ? weakRef.get() : null;
			// boundSvc is already set at this point, even though no activity is told about the
			// connection.
			if (baseActivity == null) {
				Logger.INSTANCE.e("Service activity is null");
				return;
			}

			if (baseActivity instanceof IfcServiceActivity) {
				((IfcServiceActivity) baseActivity).onSvcConnected(myBinder.getBoundService());
				return;
			}
			Logger.INSTANCE.e("Activity doesn't implement IfcServiceActivity");
		}
	}

	/**
	 * Callback notify the binder about the service disconnection.
	 *
	 * @param componentName Application service name.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName componentName) {

		// Clearing both references lets bind succeed again after the service goes away.
		Intrinsics.checkNotNullParameter(componentName, "name");
		final String txt = "service disconnected: " + componentName.toShortString();
		Logger.INSTANCE.d(txt);
		FbCrashLogger.INSTANCE.logMsg("[SvcBinder:onSvcDisconnected] " + txt);
		WeakReference<BaseActivity> weakRef = m_SvcActivity;
		if (weakRef != null) {
			weakRef.clear();
		}
		m_SvcActivity = null;
		boundSvc = null;
	}

	public final void setBoundSvc$baseapp_lib_jniRelease(final SvcBase svcBase) {

		boundSvc = svcBase;
	}

	/**
	 * Unbinds the application service.
	 */
	public final void unbind() {

		final String txt = "unbind service: bound=" + ((boundSvc != null));
		Logger.INSTANCE.d(txt);
		FbCrashLogger.INSTANCE.logMsg("[SvcBinder:unbind] " + txt);

		SvcBase svcBase = boundSvc;
		// This acts once bind has set the activity reference, also while the connection has
		// not yet arrived.
		if ((svcBase == null) && (m_SvcActivity == null)) {
			return;
		}
		try {
			WeakReference<BaseActivity> weakRef = m_SvcActivity;
			BaseActivity baseActivity;
			baseActivity = weakRef != null ? weakRef.get() : null;
			if (baseActivity == null) {
				Logger.INSTANCE.e("Activity was cleared while Service-Binder is alive");
				m_SvcActivity = null;
				boundSvc = null;
				return;
			}

			if (!(baseActivity instanceof IfcServiceActivity)) {
				Logger.INSTANCE.e("Activity doesn't implement IfcServiceActivity");
			} else if (svcBase != null) {
				((IfcServiceActivity) baseActivity).onSvcDisconnected(svcBase);
			}
			Logger.INSTANCE.v("unbind service from " + baseActivity);
			baseActivity.unbindService(this);

			// Drop the activity reference from now on.
			WeakReference<BaseActivity> svcActRef = m_SvcActivity;
			if (svcActRef != null) {
				svcActRef.clear();
			}
			m_SvcActivity = null;
			boundSvc = null;
		}
		catch (Exception exc) {
			Logger.INSTANCE.ex(exc);
		}
	}
}
