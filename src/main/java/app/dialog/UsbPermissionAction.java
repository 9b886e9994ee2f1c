package app.dialog;

import android.hardware.usb.UsbDevice;

import com.google.android.gms.internal.measurement.n0_2;

import de.eltarix.lib.tracelog.Logger;

import core.UnitValue;

import coroutine.context.Element;
import coroutine.context.Key;

import functions.Function2Callback;

import lambdas.LambdaImpl;

import common.Intrinsics;

import jobs.ChildNode;
import kotlinx.coroutines.job.JobImpl;
import jobs.ParentJob;

import flows.CheckedCollector;

import scopes.ScopedJob;

/**
 * Kind 0 handles a USB permission answer for GnssActivity. Any other kind folds over an emission's
 * coroutine context and checks each element against the collector's context.
 */
public final class UsbPermissionAction extends LambdaImpl implements Function2Callback {
    public final int kind;
    public final Object target;

    public UsbPermissionAction(Object obj, int kind) {
        super(2);
        this.kind = kind;
        this.target = obj;
    }

    @Override // functions.Function2Callback
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                UsbDevice usbDevice = (UsbDevice) obj;
                boolean granted = (Boolean) obj2;
                Intrinsics.checkNotNullParameter("usbDevice", usbDevice);
                // GNSS starts only when permission is granted. A denial is only logged and not
                // retried.
                if (granted) {
                    ((GnssActivity) target).startGnss();
                } else {
                    Logger.INSTANCE.e("[USB] Permission not granted: " + usbDevice);
                }
                return UnitValue.INSTANCE;
            default:
                // count goes up by one for each element that matches.
                int count = ((Number) obj).intValue();
                Element element = (Element) obj2;
                Key key = element.getKey();
                CheckedCollector collector = (CheckedCollector) target;
                Element collectElement = collector.collectContext.get(key);
                // Every key except n0_2.B needs the very same instance on both sides. Any
                // difference returns Integer.MIN_VALUE, so later +1 steps keep the total far below
                // any real count.
                if (key != n0_2.B) {
                    return element == collectElement ? count + 1 : Integer.MIN_VALUE;
                }
                ParentJob collectJob = (ParentJob) collectElement;
                ParentJob emissionJob = (ParentJob) element;
                // Walk up from the emitting job through scoped jobs until the collecting job is reached
                while (true) {
                    ParentJob parentJob = null;
                    if (emissionJob == null) {
                        break;
                    }
                    // Scoped jobs count as transparent. The walk stops at the collector's job or
                    // at the first job that is not a ScopedJob.
                    if (emissionJob == collectJob || !(emissionJob instanceof ScopedJob)) {
                        break;
                    }
                    JobImpl job = (JobImpl) emissionJob;
                    // A job with no parent ends the walk with null. That only passes the check
                    // below if the collector also has no job.
                    ChildNode childNode = (ChildNode) JobImpl.PARENT.get(job);
                    if (childNode != null) {
                        parentJob = childNode.getParent();
                    }
                    emissionJob = parentJob;
                }
                // Emitting from any coroutine other than the collecting one breaks the flow
                // contract and always throws.
                if (emissionJob != collectJob) {
                    throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + emissionJob + ", expected child of " + collectJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                }
                // When neither side has a job, the emission is accepted but the job does not add
                // to the count.
                return collectJob != null ? count + 1 : count;
        }
    }
}
