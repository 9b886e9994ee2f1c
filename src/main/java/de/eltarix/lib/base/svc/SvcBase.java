package de.eltarix.lib.base.svc;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import de.eltarix.lib.tracelog.Logger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base class for any application service.
 */
public class SvcBase extends Service {

	/**
	 * IBinder class to get access to the service.
	 */
	public final class MyBinder extends Binder {

		/**
		 * The binder holds the outer service, so a client in the same process can reach the
		 * service object directly through getBoundService.
		 */
		final private SvcBase boundService = SvcBase.this;


		public final SvcBase getBoundService() {
			return boundService;
		}
	}

	/** Service Binder. */
	private final IBinder m_SvcBinder = new MyBinder();


	public final boolean hasPermissionAccessCoarse() {
		// Below API 23 this returns true without any check, because runtime permissions start at
		// API 23.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	public final boolean hasPermissionAccessFine() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	public final boolean hasWriteExternalPermission() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Handles the binding request of a bound activity.
	 *
	 * @param intent {@link Intent} from the binding item.
	 * @return Service Binder (should be != null).
	 */
	@Override
	public IBinder onBind(final Intent intent) {

		Intrinsics.checkNotNullParameter(intent, "intent");
		Logger.INSTANCE.d("intent: " + intent);
		// Every bind request gets the same binder instance, so all clients reach the same service
		// object.
		return m_SvcBinder;
	}
}
