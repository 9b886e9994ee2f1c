/*
 * Holds two unrelated two-argument functions, chosen by kind. Kind 0 handles a USB permission
 * result by starting GNSS on a GnssActivity target or logging the refusal. Any other kind checks
 * one coroutine context element of an emission against the collecting SafeCollector's
 * collectContext. It takes a running count and returns it plus one for a match, returns
 * Integer.MIN_VALUE for a mismatch, or throws when a Job comes from a different coroutine.
 */
package app.dialog;

import android.hardware.usb.UsbDevice;

import de.eltarix.lib.tracelog.Logger;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

public final class UsbPermissionAction extends Lambda implements Function2 {
    public final int kind;
    public final Object target;

    /**
     * target must be a GnssActivity for kind 0 and a SafeCollector for any other kind. A wrong
     * type fails with ClassCastException when invoke runs.
     */
    public UsbPermissionAction(Object obj, int kind) {
        super(2);
        this.kind = kind;
        this.target = obj;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                UsbDevice usbDevice = (UsbDevice) obj;
                boolean granted = (Boolean) obj2;
                Intrinsics.checkNotNullParameter(usbDevice, "usbDevice");
                if (granted) {
                    ((GnssActivity) target).startGnss();
                } else {
                    Logger.INSTANCE.e("[USB] Permission not granted: " + usbDevice);
                }
                return Unit.INSTANCE;
            default:
                int count = ((Number) obj).intValue();
                Element element = (Element) obj2;
                Key key = element.getKey();
                SafeCollector collector = (SafeCollector) target;
                Element collectElement = collector.collectContext.get(key);
                // Every key except Job.Key needs the very same instance on both sides. Any
                // difference returns Integer.MIN_VALUE, so later +1 steps keep the total far below
                // any real count.
                if (key != Job.Key) {
                    // Example: count 2 with the same instance on both sides gives 3.
                    return element == collectElement ? count + 1 : Integer.MIN_VALUE;
                }
                Job collectJob = (Job) collectElement;
                Job emissionJob = (Job) element;
                // Walk up from the emitting job through scoped jobs until the collecting job is reached
                while (true) {
                    // This is reset on every pass, so a job with no parent handle ends the walk
                    // with null.
                    Job parentJob = null;
                    if (emissionJob == null) {
                        break;
                    }
                    // Scoped jobs count as transparent. The walk stops at the collector's job or
                    // at the first job that is not a ScopeCoroutine.
                    if (emissionJob == collectJob || !(emissionJob instanceof ScopeCoroutine)) {
                        break;
                    }
                    JobSupport job = (JobSupport) emissionJob;
                    ChildHandle childNode = job.getParentHandle$kotlinx_coroutines_core();
                    if (childNode != null) {
                        parentJob = childNode.getParent();
                    }
                    emissionJob = parentJob;
                }
                // The walk ends on the collector's job only if the emission comes from that job or
                // from scoped jobs under it. A null emission job against a non-null collector job
                // also fails here.
                if (emissionJob != collectJob) {
                    throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + emissionJob + ", expected child of " + collectJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                }
                // When both jobs are null, the element counts as absent and the count is returned
                // unchanged.
                return collectJob != null ? count + 1 : count;
        }
    }
}
