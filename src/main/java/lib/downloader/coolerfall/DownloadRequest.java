/*
 * Holds the settings that DownloadManager's tasks read directly through package access; the
 * Builder fills in a single instance.
 */
package lib.downloader.coolerfall;

import java.util.concurrent.TimeUnit;

import lib.transfer.TransferSource;
import lib.transfer.TransferTarget;

/**
 * One transfer: bytes read from the source are written to the destination.
 */
public class DownloadRequest {
    /**
     * DownloadManager reads the bytes from transferSource, not from this url.
     */
    String url;
    TransferSource transferSource;
    TransferTarget transferDestination;
    /**
     * This is the number of retries after the first failed run, so a value of 2 allows three runs.
     */
    int retryTime;
    /**
     * The builder converts the interval with TimeUnit; for example, retryInterval(2, SECONDS)
     * stores 2000.
     */
    long retryIntervalMillis;
    /**
     * Left at 0, this makes the manager report progress after every chunk.
     */
    long progressIntervalMillis;
    Priority priority = Priority.NORMAL;
    /**
     * 2: Wi-Fi only, 3: any network.
     */
    int allowedNetworkTypes = 3;
    /**
     * This path is only passed to onSuccess; the bytes themselves go to transferDestination.
     */
    String destinationFilePath;
    DownloadCallback downloadCallback;

    public static class Builder {
        private final DownloadRequest request = new DownloadRequest();

        public Builder url(String url) { request.url = url; return this; }

        public Builder transferSource(TransferSource source) { request.transferSource = source; return this; }

        public Builder transferDestination(TransferTarget target) { request.transferDestination = target; return this; }

        public Builder retryTime(int retryTime) { request.retryTime = retryTime; return this; }

        public Builder retryInterval(long interval, TimeUnit unit) { request.retryIntervalMillis = unit.toMillis(interval); return this; }

        public Builder progressInterval(long interval, TimeUnit unit) { request.progressIntervalMillis = unit.toMillis(interval); return this; }

        public Builder priority(Priority priority) { request.priority = priority; return this; }

        public Builder allowedNetworkTypes(int types) { request.allowedNetworkTypes = types; return this; }

        public Builder destinationFilePath(String path) { request.destinationFilePath = path; return this; }

        public Builder downloadCallback(DownloadCallback callback) { request.downloadCallback = callback; return this; }

        /**
         * build returns the builder's single instance, so setters called after build still change
         * that request.
         */
        public DownloadRequest build() { return request; }
    }
}
