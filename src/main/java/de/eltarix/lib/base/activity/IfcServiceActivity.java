package de.eltarix.lib.base.activity;

import android.content.Intent;

import de.eltarix.lib.base.svc.SvcBase;
import de.eltarix.lib.base.svc.SvcBinder;
import de.eltarix.lib.tracelog.Logger;

import kotlin.jvm.internal.Intrinsics;

public interface IfcServiceActivity {

    /**
     * @return Returns a SvcBinder that provides access to the SvcBase service.
     */
    SvcBinder createSvcBinder();

    /**
     * @return Intent for the controlled service implementation
     */
    Intent createSvcIntent();

    /**
     * Static default behaviour for the callbacks. Implementers can forward to it, passing
     * themselves as thisActivity, which is not used.
     */
    final class DefaultImpls {
        /**
         * Default implementation for a connected service: logs the service.
         *
         * @param service Reference to the connected service.
         */
        public static void onSvcConnected(IfcServiceActivity thisActivity, SvcBase service) {
            Intrinsics.checkNotNullParameter(service, "service");

            // Only logs at debug level, with the service's toString in the message.
            Logger.INSTANCE.d("Service: " + service);
        }

        /**
         * Default implementation for a disconnected service: logs the service.
         *
         * @param service Reference to the disconnected service.
         */
        public static void onSvcDisconnected(IfcServiceActivity thisActivity, SvcBase service) {
            Intrinsics.checkNotNullParameter(service, "service");

            // Logs the same text as onSvcConnected, so the line alone does not tell connect from
            // disconnect.
            Logger.INSTANCE.d("Service: " + service);
        }
    }

    /**
     * @param service Reference to the connected service.
     */
    void onSvcConnected(SvcBase service);

    /**
     * @param service Reference to the disconnected service.
     */
    void onSvcDisconnected(SvcBase service);
}
