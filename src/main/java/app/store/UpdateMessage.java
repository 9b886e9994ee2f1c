/*
 * Message holding a transform, the job to complete, a state and the caller's context. CombineOp
 * index 0 completes its scope exceptionally.
 */
package app.store;

import coroutine.context.CoroutineContext;
import functions.Function2Callback;
import checks.Intrinsics;
import jobs.CompletableJob;
import kotlinx.coroutines.job.JobImpl;

public final class UpdateMessage extends StoreMessage {

    public final Function2Callback handler;

    public final CompletableJob scope;

    public final DataStoreState parentContext;

    public final CoroutineContext callerContext;

    public UpdateMessage(Function2Callback transform, JobImpl ack, DataStoreState onWrite, CoroutineContext callerContext) {
        super();
        // Only callerContext is checked for null, and the other arguments are stored as given.
        Intrinsics.checkNotNullParameter("callerContext", callerContext);
        this.handler = transform;
        this.scope = ack;
        this.parentContext = onWrite;
        this.callerContext = callerContext;
    }
}
