/*
 * Waiting tasks are taken by priority and, within one priority, in the order they were added. Each
 * run checks the network rule, streams from the target's next byte into the target, and reports
 * through the request's callback. The tasks map holds an id from add until the task finishes or is
 * cancelled, and isDownloading and getTaskSize read that map. Cancelling sets a flag and drops the
 * task from the queue, so a running task stops only at its next check.
 */
package lib.downloader.coolerfall;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lib.transfer.TransferSource;
import lib.transfer.TransferTarget;

/**
 * Runs transfers on a pool of worker threads. Each one reads its source from the byte its target stands at,
 * in chunks of the target's buffer size, and retries a failed run after the request's interval.
 */
public class DownloadManager {
    /**
     * These status codes go to onFailure: 1 when the Wi-Fi-only rule blocks a run, and 2 when the
     * last allowed attempt threw.
     */
    public static final int ERROR_NETWORK_NOT_ALLOWED = 1;
    public static final int ERROR_TRANSFER = 2;

    private final Context context;
    private final ThreadPoolExecutor executor;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private DownloadManager(Builder builder) {
        context = builder.context;
        // Core and maximum size are equal and the queue is unbounded, so the pool keeps
        // threadPoolSize threads. Task's ordering applies only to tasks waiting for a free thread.
        executor = new ThreadPoolExecutor(builder.threadPoolSize, builder.threadPoolSize, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>());
    }

    /**
     * Queues the request and returns its id, always positive.
     */
    public int add(DownloadRequest request) {
        Task task = new Task(ids.incrementAndGet(), request);
        // The id is put in the map before execute, so it already counts as downloading when a
        // worker picks the task up.
        tasks.put(task.id, task);
        executor.execute(task);
        return task.id;
    }

    /**
     * True while the download is queued or running.
     */
    public boolean isDownloading(int downloadId) {
        return tasks.containsKey(downloadId);
    }

    /**
     * Stops the download before its next chunk; it reports nothing more.
     */
    public void cancel(int downloadId) {
        Task task = tasks.remove(downloadId);
        if (task != null) {
            task.cancelled = true;
            // Removing the task from the executor keeps a still-queued task from ever starting.
            executor.remove(task);
        }
    }

    public void remove(int downloadId) {
        cancel(downloadId);
    }

    public void cancelAll() {
        // ConcurrentHashMap's key view allows entries to be removed while it is being iterated, so
        // cancel can remove them inside this loop.
        for (Integer id : tasks.keySet()) {
            cancel(id);
        }
    }

    /**
     * Number of downloads queued or running.
     */
    public int getTaskSize() {
        return tasks.size();
    }

    private boolean networkAllowed(int allowedNetworkTypes) {
        // Only the value 2 (Wi-Fi only) is checked. Any other value, including the default 3, lets
        // the run go ahead.
        if (allowedNetworkTypes != 2) {
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private class Task implements Runnable, Comparable<Task> {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            // The reversed comparison puts the higher Priority first. For this HIGH and other
            // NORMAL, NORMAL.compareTo(HIGH) is negative, so this task goes first. Equal
            // priorities fall back to the smaller, earlier id.
            int byPriority = other.request.priority.compareTo(request.priority);
            return byPriority != 0 ? byPriority : Integer.compare(id, other.id);
        }

        @Override
        public void run() {
            // A caller that adds under the lock on this manager can register the id before any callback.
            synchronized (DownloadManager.this) {
                // nothing to do but wait for that caller
            }
            DownloadCallback callback = request.downloadCallback;
            // attempt counts failed runs, and a cancelled task leaves the loop at this check with
            // no callback.
            for (int attempt = 0; !cancelled; attempt++) {
                try {
                    if (!networkAllowed(request.allowedNetworkTypes)) {
                        finish();
                        callback.onFailure(id, ERROR_NETWORK_NOT_ALLOWED, "no Wi-Fi connection");
                        return;
                    }
                    if (transfer(callback)) {
                        request.transferDestination.reset();
                        // finish runs before the callback, so isDownloading is already false
                        // inside onSuccess.
                        finish();
                        callback.onSuccess(id, request.destinationFilePath);
                    }
                    // A false result from transfer means the task was cancelled part way, so the
                    // run ends with no callback.
                    return;
                } catch (Exception e) {
                    // With retryTime 2, attempts 0 and 1 wait and retry, and attempt 2 reports the
                    // failure: three runs in all. A value of 0 or less fails on the first
                    // exception.
                    if (attempt >= request.retryTime) {
                        request.transferDestination.reset();
                        finish();
                        callback.onFailure(id, ERROR_TRANSFER, String.valueOf(e.getMessage()));
                        return;
                    }
                    try {
                        Thread.sleep(request.retryIntervalMillis);
                    } catch (InterruptedException ignored) {
                        // An interrupt during the wait ends the run with no callback.
                        return;
                    }
                    // A cancel that arrives during the wait skips onRetry, and the loop condition
                    // then ends the run.
                    if (!cancelled) {
                        callback.onRetry(id);
                    }
                }
            }
        }

        private void finish() {
            tasks.remove(id);
        }

        /**
         * Returns false when cancelled part way.
         */
        private boolean transfer(DownloadCallback callback) throws Exception {
            TransferSource source = request.transferSource;
            TransferTarget target = request.transferDestination;
            long total = source.getLength();
            // Each attempt reads the target's next byte again, so a later attempt starts from the
            // offset the target reports.
            target.setContentLength(total);
            long offset = target.getNextByte();
            callback.onStart(id, total);

            byte[] buffer = new byte[target.getBufferSize()];
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = source.getInputStream(offset)) {
                // A total of 0 or less is taken as an unknown length, and the loop then reads
                // until the stream ends.
                while (total <= 0 || offset < total) {
                    if (cancelled) {
                        return false;
                    }
                    int count = 0;
                    int read;
                    // The buffer is filled unless the stream ends, so every write but the last is
                    // full. For example, with an 8192-byte buffer and 20000 bytes, the writes are
                    // 8192, 8192 and 3616, which brings offset to 20000.
                    while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) != -1) {
                        count += read;
                    }
                    // A pass that reads no bytes means the stream has ended.
                    if (count == 0) {
                        break;
                    }
                    offset = target.write(offset, count, buffer);
                    // A progressIntervalMillis of 0 reports after every chunk; a value of 500
                    // reports at most once per half second.
                    if (System.currentTimeMillis() - lastProgress >= request.progressIntervalMillis) {
                        lastProgress = System.currentTimeMillis();
                        callback.onProgress(id, offset, total);
                    }
                }
            }
            // A stream that ends short of a known length throws here, and run counts that as a
            // failed attempt.
            if (total > 0 && offset < total) {
                throw new java.io.IOException("stream ended at byte " + offset + " of " + total);
            }
            // When the length is unknown, offset is reported as the total, so the final progress
            // reads complete.
            callback.onProgress(id, offset, total <= 0 ? offset : total);
            return true;
        }
    }

    public static class Builder {
        private Context context;
        /**
         * The default of one thread runs downloads one at a time.
         */
        private int threadPoolSize = 1;

        public Builder context(Context context) { this.context = context; return this; }

        public Builder threadPoolSize(int threadPoolSize) { this.threadPoolSize = threadPoolSize; return this; }

        public DownloadManager build() { return new DownloadManager(this); }
    }
}
