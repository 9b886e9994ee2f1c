/*
 * Completes one report upload. A failure goes straight to onFailure. On success, a blocking send
 * first starts a thread running SenderRunnable with the sender and a latch and waits at most two
 * seconds for it. Then the item goes to onResponse.
 */
package app.report;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import crash.CrashReportItem;
import crash.ExecutorHolder;

import events.ResultCallback;

import callbacks.ResponseCallback;

import tasks.SenderRunnable;

public final class ReportUploadCallback implements ResultCallback {
    public final boolean blocking;
    public final ResponseCallback callback;
    public final CrashReportItem report;
    public final ReportSender sender;

    public ReportUploadCallback(ReportSender sender, ResponseCallback responseCallback, boolean blocking, CrashReportItem crashReportItem) {
        this.sender = sender;
        this.callback = responseCallback;
        this.blocking = blocking;
        this.report = crashReportItem;
    }

    @Override // events.ResultCallback
    public final void onComplete(Exception exc) {
        this.sender.getClass();
        ResponseCallback responseCallback = this.callback;
        // A failure returns here, so onResponse is never called for the same upload.
        if (exc != null) {
            responseCallback.onFailure(exc);
            return;
        }
        if (this.blocking) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            new Thread(new SenderRunnable(this.sender, 10, countDownLatch)).start();
            TimeUnit timeUnit = TimeUnit.SECONDS;
            ExecutorService executor = ExecutorHolder.EXECUTOR;
            // Wait up to two seconds; interrupts are deferred until the wait is over
            boolean interrupted = false;
            try {
                long remainingNanos = timeUnit.toNanos(2L);
                long deadline = System.nanoTime() + remainingNanos;
                while (true) {
                    try {
                        // The result is ignored, so a timeout and a count-down both continue to
                        // onResponse the same way. After an interrupt the wait resumes with only
                        // the time left, and if none is left it returns at once.
                        countDownLatch.await(remainingNanos, TimeUnit.NANOSECONDS);
                        break;
                    } catch (InterruptedException e) {
                        interrupted = true;
                        remainingNanos = deadline - System.nanoTime();
                    }
                }
            } finally {
                if (interrupted) {
                    // Restoring the flag lets code further up the thread see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        }
        responseCallback.onResponse(this.report);
    }
}
