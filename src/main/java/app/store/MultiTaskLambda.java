package app.store;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.internal.UndeliveredElementException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import app.prefs3.BleSettingsFragment;
import status.ui.NmeaLogFragment;
import app.prefs.AppSettings;
import androidx.fragment.app.FragmentActivity;

/**
 * Callback whose behaviour is chosen by kind. The meaning of receiver, payload and extra depends
 * on the kind, so each branch casts them to its own types.
 */
public final class MultiTaskLambda extends Lambda implements Function1 {
    public final int kind;
    public final Object receiver;
    public final Object payload;
    public final Object extra;

    public MultiTaskLambda(int kind, Object receiver, Object payload, Object extra) {
        super(1);
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * For kind 0, reports the error to the handler, closes the channel with the error as cause,
     * runs the close handler at most once, then passes every element still buffered to the payload
     * callback together with the error.
     */
    public final void handleError(Throwable error) {
        int dispatch = this.kind;
        Object payload = this.extra;
        Object state = this.payload;
        Object handler = this.receiver;
        switch (dispatch) {
            /* Kinds 0, 3 and the rest are kotlinx.coroutines' own channel code (closing a
             BufferedChannel and handing on its undelivered elements), merged into this class. They
             need that class's private members, which no public API offers, and no job reaches them.
            case 0: {
                ((SingleArgCallback) handler).invoke(error);
                StatusBinding binding = (StatusBinding) state;
                BufferedChannel channel = (BufferedChannel) (Channel) binding.channel;
                channel.getClass();
                Symbol noCloseCause = ChannelConstants.NO_CLOSE_CAUSE;
                boolean cancelledOnThisCall;
                // Only the call whose compareAndSet installs the cause sees cancelledOnThisCall as
                // true. The loop repeats only when the swap failed but the field still holds
                // NO_CLOSE_CAUSE.
                while (true) {
                    AtomicReferenceFieldUpdater closeCause = BufferedChannel.CLOSE_CAUSE;
                    if (closeCause.compareAndSet(channel, noCloseCause, error)) {
                        cancelledOnThisCall = true;
                        break;
                    }
                    if (closeCause.get(channel) != noCloseCause) {
                        cancelledOnThisCall = false;
                        break;
                    }
                }
                // Moves the close status in the top bits from 0 to 2 or from 1 to 3
                AtomicLongFieldUpdater sendersUpdater;
                long sendersState;
                long sendersCounter;
                int closeStatus;
                // Bits 60 to 63 hold the close status and the low 60 bits hold the senders
                // counter, which is kept unchanged. For example, status 1 with counter 5 becomes 5
                // + (3 << 60). Statuses 2 and 3 are left as they are, and a concurrent change
                // retries.
                do {
                    sendersUpdater = BufferedChannel.SENDERS_AND_CLOSE_STATUS;
                    sendersState = sendersUpdater.get(channel);
                    int status = (int) (sendersState >> 60);
                    if (status != 0) {
                        if (status != 1) {
                            break;
                        }
                        sendersCounter = sendersState & 0xfffffffffffffffL;
                        closeStatus = 3;
                    } else {
                        sendersCounter = sendersState & 0xfffffffffffffffL;
                        closeStatus = 2;
                    }
                } while (!sendersUpdater.compareAndSet(channel, sendersState, sendersCounter + ((long) closeStatus << 60)));
                // Runs after the status bits are updated, so it reads the closed status.
                channel.tryCompleteClose();
                // The close handler runs only for the call that set the cause, so a repeated error
                // does not invoke it a second time.
                if (cancelledOnThisCall) {
                    handlerLoop:
                    while (true) {
                        AtomicReferenceFieldUpdater handlerUpdater = BufferedChannel.CLOSE_HANDLER;
                        Object closeHandler = handlerUpdater.get(channel);
                        // An absent handler is marked CLOSE_HANDLER_CLOSED and a registered one
                        // CLOSE_HANDLER_INVOKED, so a later registration or call can tell which
                        // case applied.
                        Symbol symb_ClosedHandler = closeHandler == null
                                ? ChannelConstants.CLOSE_HANDLER_CLOSED
                                : ChannelConstants.CLOSE_HANDLER_INVOKED;
                        while (true) {
                            boolean swapped;
                            if (handlerUpdater.compareAndSet(channel, closeHandler, symb_ClosedHandler)) {
                                swapped = true;
                            } else {
                                // While the field still holds the value read, the swap is retried.
                                // If another thread replaced it, the outer loop reads it again.
                                if (handlerUpdater.get(channel) == closeHandler) {
                                    continue;
                                }
                                swapped = false;
                            }
                            if (swapped) {
                                if (closeHandler == null) {
                                    break handlerLoop;
                                }
                                CoroutineLauncher.checkFunctionArity(1, closeHandler);
                                ((SingleArgCallback) closeHandler).invoke((Throwable) BufferedChannel.CLOSE_CAUSE.get(channel));
                                break handlerLoop;
                            }
                            break;
                        }
                    }
                }
                // Hands remaining elements to the callback until none is left
                UnitValue delivered;
                // Each pass receives at most one element. The loop ends as soon as the result is a
                // NoValue.
                do {
                    BufferedChannel bufferedChannel = (BufferedChannel) (Channel) binding.channel;
                    bufferedChannel.getClass();
                    AtomicLongFieldUpdater atomicLongFieldUpdater = BufferedChannel.RECEIVERS;
                    long receivers = atomicLongFieldUpdater.get(bufferedChannel);
                    long senders = BufferedChannel.SENDERS_AND_CLOSE_STATUS.get(bufferedChannel);
                    Object ret;
                    tryReceive:
                    {
                        if (bufferedChannel.isClosed(senders, true)) {
                            Throwable cause = (Throwable) BufferedChannel.CLOSE_CAUSE.get(bufferedChannel);
                            ret = new ChannelClosed(cause);
                        } else {
                            NoValue failed = Intrinsics.CHANNEL_FAILED;
                            // A receive is tried only while the receivers counter is below the
                            // senders counter in the low 60 bits. Otherwise nothing is pending and
                            // the result is CHANNEL_FAILED.
                            if (receivers < (senders & 0xfffffffffffffffL)) {
                                Symbol noWaiter = ChannelConstants.NO_WAITER;
                                ChannelSegment segment = (ChannelSegment) BufferedChannel.RECEIVE_SEGMENT.get(bufferedChannel);
                                while (true) {
                                    if (bufferedChannel.isClosed(BufferedChannel.SENDERS_AND_CLOSE_STATUS.get(bufferedChannel), true)) {
                                        Throwable cause = (Throwable) BufferedChannel.CLOSE_CAUSE.get(bufferedChannel);
                                        ret = new ChannelClosed(cause);
                                        break tryReceive;
                                    }
                                    // Claims the next receive index atomically. For example, with
                                    // a segment size of 32, index 70 maps to segment 2, cell 6.
                                    long receiveIndex = atomicLongFieldUpdater.getAndIncrement(bufferedChannel);
                                    long segmentSize = ChannelConstants.SEGMENT_SIZE;
                                    long segmentId = receiveIndex / segmentSize;
                                    int cellIndex = (int) (receiveIndex % segmentSize);
                                    ChannelSegment cellSegment;
                                    if (segment.id != segmentId) {
                                        cellSegment = bufferedChannel.findSegmentReceive(segmentId, segment);
                                        // If the segment cannot be found, the loop starts over
                                        // with a fresh index.
                                        if (cellSegment == null) {
                                            continue;
                                        }
                                    } else {
                                        cellSegment = segment;
                                    }
                                    ret = bufferedChannel.updateCellReceive(cellSegment, cellIndex, receiveIndex, noWaiter);
                                    // A receive that would suspend ends the attempt. After the
                                    // wait and cleanup, the break falls through to CHANNEL_FAILED,
                                    // which stops the drain.
                                    if (ret == ChannelConstants.SUSPEND) {
                                        Waiter waiter;
                                        if ((Object) noWaiter instanceof Waiter) {
                                            waiter = (Waiter) (Object) noWaiter;
                                        } else {
                                            waiter = null;
                                        }
                                        if (waiter != null) {
                                            waiter.invokeOnCancellation(cellSegment, cellIndex);
                                        }
                                        bufferedChannel.waitExpandBufferCompletion(receiveIndex);
                                        cellSegment.onSlotCleaned();
                                        break;
                                    }
                                    // A failed cell is skipped. Earlier segments are cleaned only
                                    // when the index is below the senders counter, and the search
                                    // continues from this segment.
                                    if (ret == ChannelConstants.FAILED) {
                                        if (receiveIndex < bufferedChannel.getSendersCounter()) {
                                            cellSegment.cleanPrev();
                                        }
                                        segment = cellSegment;
                                        continue;
                                    }
                                    if (ret == ChannelConstants.SUSPEND_NO_WAITER) {
                                        throw new IllegalStateException("unexpected".toString());
                                    }
                                    // Any other result is the element itself and is kept as ret.
                                    cellSegment.cleanPrev();
                                    break tryReceive;
                                }
                            }
                            ret = failed;
                        }
                    }
                    Object item = ret instanceof NoValue ? null : ret;
                    if (item == null) {
                        delivered = null;
                    } else {
                        ((Function2Callback) payload).invoke(item, error);
                        delivered = UnitValue.INSTANCE;
                    }
                } while (delivered != null);
                return;
            }
            // A real receive result ends in throwUnreachable. The throw null after it makes this
            // branch end in a throw either way.
            case 3:
                if (handler != ChannelConstants.NO_RECEIVE_RESULT) {
                    SingleArgCallback onUndelivered = ((BufferedChannel) state).onUndeliveredElement;
                    FormatHelper.throwUnreachable(payload);
                    throw null;
                }
                return;
            default:
                SingleArgCallback singleArgCallback = (SingleArgCallback) handler;
                CoroutineContext context = (CoroutineContext) payload;
                // The state is offered as the undelivered element. Any resulting exception is
                // reported to the context instead of being thrown.
                UndeliveredElementException unhandledException = EqualityUtil.undeliveredException(singleArgCallback, state, null);
                if (unhandledException != null) {
                    CoroutineLauncher.reportUndelivered(context, unhandledException);
                    return;
                }
                return;
            */
        }
    }

    /**
     * The locals here swap names compared with handleError: receiver is read into payload and
     * extra into handler.
     */
    @Override
    public final Object invoke(Object val) {
        Unit u = Unit.INSTANCE;
        int dispatch = this.kind;
        Object handler = this.extra;
        Object state = this.payload;
        Object payload = this.receiver;
        switch (dispatch) {
            case 0:
                handleError((Throwable) val);
                return u;
            case 1:
                // Only a true result stores empty strings as the paired values and then refreshes
                // the summary.
                if ((Boolean) val) {
                    AppSettings appSettings = (AppSettings) payload;
                    appSettings.saveBtlePaired((PrefsActivity) state, "", "");
                    ((BleSettingsFragment) handler).updateSelectedSummary();
                }
                return u;
            case 2:
                // val indexes the name list, so "track1" gives logDir/track1.log. A bad index
                // throws here, outside the try below.
                int i = ((Number) val).intValue();
                NmeaLogFragment nmeaLogFragment = (NmeaLogFragment) payload;
                File f = new File(nmeaLogFragment.model.logDir, ((List<String>) state).get(i) + ".log");
                FragmentActivity activity = (FragmentActivity) handler;
                Intrinsics.checkNotNullExpressionValue(activity, "$acty");
                File shareFile = new File(f.getAbsolutePath());
                // Any failure while building or starting the share chooser is logged and
                // swallowed.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    String shareTitle = nmeaLogFragment.getString(R.string.share_nmea);
                    Intrinsics.checkNotNullExpressionValue(shareTitle, "getString(...)");
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shareFile);
                    sharingIntent.setType("*/*");
                    sharingIntent.putExtra("android.intent.extra.STREAM", fileUri);
                    sharingIntent.putExtra("android.intent.extra.SUBJECT",
                            nmeaLogFragment.getString(R.string.app_name) + " - " + shareTitle);
                    nmeaLogFragment.startActivity(Intent.createChooser(sharingIntent, shareTitle));
                } catch (Exception e) {
                    Logger.INSTANCE.ex(e);
                }
                return u;
            // Kinds 3 and above go through handleError, where kind 3 has its own branch and the
            // rest take the default.
            case 3:
                handleError((Throwable) val);
                return u;
            default:
                handleError((Throwable) val);
                return u;
        }
    }
}
