package lib.downloader.coolerfall;

/**
 * Lifecycle of one download; every method runs on the download's worker thread.
 */
public interface DownloadCallback {
    /**
     * totalBytes is 0 or less when the source's length is unknown.
     */
    void onStart(int downloadId, long totalBytes);

    void onRetry(int downloadId);

    void onProgress(int downloadId, long bytesWritten, long totalBytes);

    void onSuccess(int downloadId, String filePath);

    /**
     * statusCode is ERROR_NETWORK_NOT_ALLOWED or ERROR_TRANSFER.
     */
    void onFailure(int downloadId, int statusCode, String errMsg);
}
