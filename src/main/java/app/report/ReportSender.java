/*
 * Sends crash reports through a Transport. sendReport wraps each report in a highest-priority
 * event and passes completion to a ReportUploadCallback, flagged blocking when sent within two
 * seconds of construction. availableTokens keeps a counter that rises while the single-thread
 * executor's queue is full and falls otherwise, one step per elapsed interval.
 */
package app.report;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import storage.ReportStore;

import crash.CrashReportItem;

import common.CrashReport;

import events.Priority;
import events.TransportEvent;

import settings.SenderConfig;

import callbacks.ResponseCallback;

import transport.Transport;

public final class ReportSender {
    public final double availablePermits;
    public final ArrayBlockingQueue<Runnable> queue;
    public final ThreadPoolExecutor executor;
    public final long intervalMillis;
    public final Transport transport;
    public final ReportStore reportStore;
    public final long startTime;
    public final int queueCapacity;
    public final double ratePerSecond;
    public int tokens;
    public long lastUpdateTime;

    public ReportSender(Transport transport, SenderConfig senderConfig, ReportStore reportStore2) {
        double maxPermits = senderConfig.maxPermits;
        long millis = senderConfig.intervalSeconds * 1000L;
        availablePermits = maxPermits;
        ratePerSecond = senderConfig.ratePerSecond;
        intervalMillis = millis;
        this.transport = transport;
        this.reportStore = reportStore2;
        startTime = SystemClock.elapsedRealtime();
        // maxPermits is truncated, so 4.9 gives a capacity of 4. With one thread, waiting tasks
        // sit in this queue.
        queueCapacity = (int)availablePermits;
        queue = new ArrayBlockingQueue<>(queueCapacity);
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        tokens = 0;
        lastUpdateTime = 0L;
    }

    // Tokens grow while the queue is full and shrink otherwise, once per elapsed interval
    public final int availableTokens() {
        if (lastUpdateTime == 0L) lastUpdateTime = System.currentTimeMillis();
        // intervalSeconds must be positive, or this division throws. Example: with an interval of
        // 60000 ms, 150000 ms elapsed and tokens at 5, a full queue gives 7 and a non-full one
        // gives 3, kept within 0 to 100.
        int elapsedIntervals = (int)((System.currentTimeMillis() - lastUpdateTime) / intervalMillis);
        int updatedTokens;
        if (queue.size() == queueCapacity) updatedTokens = Math.min(100, tokens + elapsedIntervals);
        else updatedTokens = Math.max(0, tokens - elapsedIntervals);
        // The timestamp moves only when the count changes, so elapsed time below one interval
        // accumulates across calls. On a change, the leftover part of an interval is dropped.
        if (tokens != updatedTokens) {
            tokens = updatedTokens;
            lastUpdateTime = System.currentTimeMillis();
        }
        return updatedTokens;
    }

    public final void sendReport(CrashReportItem reportItem, ResponseCallback callback) {
        String message = "Sending report through Google DataTransport: " + reportItem.name;
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", message, null);
        }

        boolean blocking = SystemClock.elapsedRealtime() - startTime < 2000L;
        Priority priority = Priority.HIGHEST;
        CrashReport report = reportItem.report;
        TransportEvent transportEvent = new TransportEvent(report, priority);
        transport.send(transportEvent, new ReportUploadCallback(this, callback, blocking, reportItem));
    }
}
