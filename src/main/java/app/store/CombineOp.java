/*
 * Implements a two-argument callback whose behaviour is picked by the fixed index, with one shared
 * instance for each index from 0 to 8. Index 0 ends the job of an UpdateMessage exceptionally.
 * Index 1 joins elements into a comma-separated string, and index 5 counts calls. Indexes 2 and 3
 * merge a context element into an accumulated context through combine. The other indexes hand back
 * the accumulator or pass it to FormatHelper.throwUnreachable.
 */
package app.store;

import com.google.android.gms.internal.measurement.n0_2;

import java.util.concurrent.CancellationException;

import basics.UnitValue;
import jobs.CompletedExceptionally;
import kotlinx.coroutines.job.JobImpl;
import jobs.JobSupport;
import coroutine.context.CoroutineContext;
import coroutine.context.Element;
import coroutine.context.ContextElementMarker;
import coroutine.context.EmptyCoroutineContext;
import coroutine.context.CombinedContext;
import functions.Function2Callback;
import lambdas.LambdaImpl;
import checks.Intrinsics;
import util.CoroutineLauncher;
import format.FormatHelper;

public final class CombineOp extends LambdaImpl implements Function2Callback {

    /**
     * Set once in the constructor and read by both combine and invoke to choose a branch.
     */
    public final int index;

    /**
     * Index 8 has no case of its own and falls to the default branch of invoke.
     */
    public static final CombineOp foldZero = new CombineOp(0);
    public static final CombineOp foldOne = new CombineOp(1);
    public static final CombineOp foldTwo = new CombineOp(2);
    public static final CombineOp foldThree = new CombineOp(3);
    public static final CombineOp foldFour = new CombineOp(4);
    public static final CombineOp foldFive = new CombineOp(5);
    public static final CombineOp foldSix = new CombineOp(6);
    public static final CombineOp foldSeven = new CombineOp(7);
    public static final CombineOp foldEight = new CombineOp(8);

    public CombineOp(int fold) {
        // Passes arity 2 to LambdaImpl, which matches the two-argument invoke.
        super(2);
        this.index = fold;
    }

    /**
     * Only index 2 runs the custom merge. Index 3 and every other index use acc.plus(element).
     */
    public final CoroutineContext combine(Element element, CoroutineContext acc) {
        int derFold = this.index;
        switch (derFold) {
            case 2:
                Intrinsics.checkNotNullParameter("acc", acc);
                Intrinsics.checkNotNullParameter("element", element);
                // Drops any entry under the same key first, so the new element replaces it rather
                // than appearing twice.
                CoroutineContext removed = acc.minusKey(element.getKey());
                EmptyCoroutineContext emptyCoroutineContext = EmptyCoroutineContext.INSTANCE;
                if (removed == emptyCoroutineContext) {
                    return element;
                }
                n0_2 continuationInterceptor = n0_2.p;
                // If the remainder holds no entry under n0_2.p, the element is simply paired with
                // the remainder.
                ContextElementMarker contextElementMarker = (ContextElementMarker) removed.get(continuationInterceptor);
                if (contextElementMarker == null) {
                    return new CombinedContext(element, removed);
                }
                // An entry under n0_2.p is taken out and placed in the first slot of the outer
                // CombinedContext. For example, with remainder {A, M} where M is under n0_2.p,
                // adding E gives CombinedContext(M, CombinedContext(E, {A})). With only M left,
                // the result is CombinedContext(M, E).
                CoroutineContext left = removed.minusKey(continuationInterceptor);
                return left == emptyCoroutineContext ? new CombinedContext(contextElementMarker, element) : new CombinedContext(contextElementMarker, new CombinedContext(element, left));
            default:
                return acc.plus(element);
        }
    }

    @Override
    public final Object invoke(Object acc, Object p2) {
        String str;
        boolean z = false;
        int i = this.index;
        Object value = p2;
        switch (i) {
            case 0:
                StoreMessage storeMessage = (StoreMessage) acc;
                Throwable incomingError = (Throwable) value;
                Intrinsics.checkNotNullParameter("msg", storeMessage);
                // Only an UpdateMessage carries a job. Any other message returns Unit and changes
                // nothing.
                if (storeMessage instanceof UpdateMessage) {
                    UpdateMessage updateMessage = (UpdateMessage) storeMessage;
                    Throwable throwableIfNull = incomingError;
                    if (incomingError == null) {
                        // A null cause is replaced, so the job still completes exceptionally with
                        // a readable reason.
                        throwableIfNull = new CancellationException("DataStore scope was cancelled before updateData could complete");
                    }
                    JobSupport jobImpl = (JobImpl) updateMessage.scope;
                    jobImpl.getClass();
                    CompletedExceptionally completedExceptionally = new CompletedExceptionally(throwableIfNull, false);
                    // Retries only on COMPLETING_RETRY, which means the state changed between the
                    // read and the attempt. Any other outcome ends the loop, and the result is not
                    // used.
                    while (true) {
                        Object finishHandle = jobImpl.tryMakeCompleting(jobImpl.getState(), completedExceptionally);
                        if (finishHandle != CoroutineLauncher.COMPLETING_ALREADY) {
                            if (finishHandle != CoroutineLauncher.COMPLETING_WAITING_CHILDREN) {
                                if (finishHandle == CoroutineLauncher.COMPLETING_RETRY) {
                                    continue;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    return UnitValue.INSTANCE;
                }
                return UnitValue.INSTANCE;
            case 1:
                String acc2 = (String) acc;
                Element element = (Element) value;
                Intrinsics.checkNotNullParameter("acc", acc2);
                Intrinsics.checkNotNullParameter("element", element);
                // An empty accumulator means this is the first element, so no separator goes
                // before it. For example, "" and B give "B", and "A" and B give "A, B".
                boolean isEmpty = acc2.length() == 0;
                if(isEmpty) {
                    z = true;
                }
                if (z) {
                    str = element.toString();
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(acc2);
                    sb.append(", ");
                    sb.append(element);
                    str = sb.toString();
                }
                return str;
            case 2:
            case 3:
                // Both cases call combine, but its custom path depends on this.index, not on the
                // case label.
                CoroutineContext context2 = (CoroutineContext) acc;
                return combine((Element) value, context2);
            case 4:
                // Returns acc as a Boolean and ignores p2.
                return Boolean.valueOf(((Boolean) acc).booleanValue());
            case 5:
                // Adds one for each call, so folding three elements from 0 gives 3.
                return Integer.valueOf(((Number) acc).intValue() + 1);
            case 6:
                return acc;
            case 7:
                FormatHelper.throwUnreachable(acc);
                return null;
            default:
                // Index 8 and any index outside 0 to 7 return acc unchanged.
                return acc;
        }
    }
}
