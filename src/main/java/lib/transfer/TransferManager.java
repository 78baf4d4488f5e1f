/*
 * Runs downloads and keeps their database rows and listeners in step. queue resolves the source
 * and target URIs on a background task, saves a Transfer row and adds a DownloadRequest to a
 * lazily built DownloadManager. It then maps the returned id to that row in downloadsMap. Manager
 * callbacks look the row up by id, update and save it, and publish it on the static processors,
 * while also driving the TransferProgress returned by that queue call. initialize must run first.
 * resume and startAll rebuild requests from saved rows, and the cancel, remove and delete methods
 * stop work and drop tracking.
 */
package lib.transfer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import bolts.Task;

import com.orhanobut.logger.Logger;

import io.reactivex.processors.PublishProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;

import lib.downloader.coolerfall.DownloadCallback;
import lib.downloader.coolerfall.DownloadManager;
import lib.downloader.coolerfall.DownloadRequest;
import lib.downloader.coolerfall.Priority;
import lib.downloader.service.DownloadService;

public class TransferManager {

    static final String TAG = "TransferManager";

    /**
     * Publish processors replay nothing, so a subscriber sees only events emitted after it
     * subscribes.
     */
    public static PublishProcessor<Transfer> QueuedEvents = PublishProcessor.create();
    public static PublishProcessor<Transfer> StartedEvents = PublishProcessor.create();
    public static PublishProcessor<Transfer> ProgressEvents = PublishProcessor.create();
    public static PublishProcessor<Transfer> CompleteEvents = PublishProcessor.create();
    public static PublishProcessor<Transfer> CancelEvents = PublishProcessor.create();
    public static PublishProcessor<Transfer> DeleteEvents = PublishProcessor.create();
    public static PublishProcessor<Transfer> ErrorEvents = PublishProcessor.create();

    private static Context context;
    static DownloadManager manager;
    /**
     * Only holds downloads accepted in this process. Entries are removed on success, cancel,
     * cancelAll and DeleteAll.
     */
    static ConcurrentHashMap<Integer, Transfer> downloadsMap = new ConcurrentHashMap<>();

    /**
     * Set on each tracked progress callback, so it is the transfer that reported most recently;
     * DownloadNotification reads it for its single-file view.
     */
    public static Transfer lastTransfer;

    /**
     * Read only when the manager is first built; changing it later does not affect an existing
     * manager.
     */
    static int threadPoolSize = 2;
    /**
     * Read each time a request is built, so a change affects only downloads queued afterwards.
     */
    public static boolean onlyOnWifi = true;
    /**
     * Checked only inside initialize.
     */
    public static boolean startOnAppStartup = false;

    /**
     * Must run before queue, because getInternalManager
     * uses it to build the manager.
     */
    public static void initialize(Context context) {
        TransferManager.context = context;

        //if there is any downloads that we could not complete gracefully in the previous app
        //session, we reset their state to QUEUED
        for (Transfer transfer : Transfer.getByState(TransferStates.STARTED)) {
            transfer.state = TransferStates.QUEUED.ordinal();
            transfer.save();
        }
        if (startOnAppStartup) {
            startAll();
        }
    }

    /**
     * Synchronized so concurrent first calls build a single manager; it uses the context stored by
     * initialize.
     */
    public synchronized static DownloadManager getInternalManager() {
        if (manager == null) {
            Log.d(TAG, "getInternalManager");
            manager = new DownloadManager.Builder()
                    .context(context)
                    .threadPoolSize(threadPoolSize)
                    .build();
        }
        return manager;
    }


    public static TransferProgress queue(String url, Map<String, String> headers, String destinationPath) {
        HttpTransferSource transferSource = new HttpTransferSource(url);
        transferSource.setHeaders(headers);
        // The name is the last path segment of the destination, e.g. "/sdcard/Download/a.mp4"
        // gives "a.mp4".
        transferSource.setName(new java.io.File(destinationPath).getName());
        return queue(transferSource, new FileTransferTarget(destinationPath));
    }
    public static TransferProgress queue(TransferSource transferSource, TransferTarget transferDestination) {

        Logger.d("transfer source: %s transfer target: %s ", transferSource.getName(), transferDestination.getName());
        // Returned at once; its streams emit later from the background task and the manager
        // callbacks, for this request only.
        TransferProgress transferProgress = new TransferProgress();

        try {
            Task.callInBackground(() -> {

                // Each URI lookup may block for up to 10 seconds; a timeout, like any other error
                // inside the task, reaches onError through the continuation below, on the main
                // thread, so that a caller there that subscribes once queue returns still gets it.
                String uri = transferSource.getUri().get(10, TimeUnit.SECONDS);
                String destinationPath = transferDestination.getUri().get(10, TimeUnit.SECONDS);

                Log.i(TAG, "queue: " + uri + " to " + destinationPath);

                // A saved row for the same id pair means an earlier attempt exists, so the target
                // is told to resume instead of starting fresh.
                boolean overwrite = Transfer.exists(transferSource.getId(), transferDestination.getId());
                transferDestination.setResuming(overwrite);

                // Up to 3 retries, 5 seconds apart, with progress reported about once per second.
                DownloadRequest request = new DownloadRequest.Builder()
                        .url(uri)
                        .transferSource(transferSource)
                        .transferDestination(transferDestination)
                        .retryTime(3)
                        .retryInterval(5, TimeUnit.SECONDS)
                        .progressInterval(1, TimeUnit.SECONDS)
                        .priority(Priority.HIGH)
                        // 2 = wifi only, 3 = any network
                        .allowedNetworkTypes(onlyOnWifi ? 2 : 3)
                        .destinationFilePath(destinationPath)
                        .downloadCallback(new DownloadCallback() {

                            @Override
                            public void onStart(int downloadId, long totalBytes) {
                                Log.i(TAG, "onStart: " + downloadId + " = " + totalBytes);
                                // Callbacks for ids not in downloadsMap skip the row update but
                                // still reach this call's TransferProgress.
                                Transfer download = downloadsMap.get(downloadId);
                                if (download != null) {
                                    download.state = TransferStates.STARTED.ordinal();
                                    download.save();
                                    StartedEvents.onNext(download);
                                }
                                transferProgress.getOnStart().onNext(Unit.INSTANCE);
                            }

                            @Override
                            public void onRetry(int downloadId) {
                                Log.i(TAG, "onRetry: " + downloadId);
                            }

                            @Override
                            public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                                Transfer download = downloadsMap.get(downloadId);
                                if (download != null) {
                                    download.state = TransferStates.STARTED.ordinal();
                                    download.bytesWritten = bytesWritten;
                                    download.bytesTotal = totalBytes;
                                    ProgressEvents.onNext(download);
                                    // The row is written to the database only when bytesWritten is
                                    // even, e.g. 1024 saves and 1025 does not; the fields in
                                    // memory and the events update on every call.
                                    if (bytesWritten % 2 == 0) {
                                        download.save();
                                    }
                                    lastTransfer = download;
                                }
                               transferProgress.getOnProgress().onNext(new Pair<>(bytesWritten,totalBytes));
                                Log.i(TAG, "onProgress: " + downloadId + ": " + bytesWritten + "/" + totalBytes);
                            }

                            @Override
                            public void onSuccess(int downloadId, String filePath) {
                                Log.i(TAG, "onSuccess: " + downloadId + ":" + filePath);
                                // onComplete removes the id from downloadsMap, so later callbacks
                                // for it find no row.
                                TransferManager.onComplete(downloadId);
                                transferProgress.getOnComplete().onNext(Unit.INSTANCE);
                            }

                            @Override
                            public void onFailure(int downloadId, int statusCode, String errMsg) {
                                Log.e(TAG, "onFailure: " + downloadId + ":" + statusCode + ":" + errMsg);
                                Transfer transfer = TransferManager.downloadsMap.get(downloadId);
                                if (transfer != null) {
                                    transfer.errorMsg = "Error code: " + statusCode + ": " + errMsg;
                                    transfer.state = TransferStates.ERRORED.ordinal();
                                    transfer.save();
                                    TransferManager.ErrorEvents.onNext(transfer);
                                }
                                transferProgress.getOnError().onNext(new Exception(errMsg));
                            }
                        })
                        .build();

                // The row is saved only after both URIs resolved; a lookup failure leaves the
                // database untouched.
                Transfer transfer = saveTransfer(transferSource, transferDestination, uri, destinationPath);

                int downloadId;
                // The id is tracked before the download can call back: it starts only once the lock on
                // the manager is released. Only positive ids are tracked; a rejected add still emits
                // QueuedEvents but no later callbacks will find the transfer.
                DownloadManager internalManager = getInternalManager();
                synchronized (internalManager) {
                    downloadId = internalManager.add(request);
                    if (downloadId > 0) {
                        downloadsMap.put(downloadId, transfer);
                    }
                }

                QueuedEvents.onNext(transfer);
                Log.i(TAG, "request added downloadId: " + downloadId);

                return transfer;
            }).continueWith(task -> {
                if (task.isFaulted()) transferProgress.getOnError().onNext(task.getError());
                return null;
            }, Task.UI_THREAD_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            Toast.makeText(context, e.getMessage() + "", Toast.LENGTH_LONG).show();
            transferProgress.getOnError().onNext(e);
        }

        return transferProgress;
    }

    /**
     * Reuses the existing row for the id pair, so bytesWritten and state carry over, while the
     * URIs, names, serialized objects and content length are overwritten.
     */
    public static Transfer saveTransfer(TransferSource transferSource, TransferTarget transferTarget, String uriSource, String uriDestination) {
        Transfer transfer = Transfer.get(transferSource.getId(),transferTarget.getId());
        if(transfer == null){
            transfer = new Transfer();
        }


        transfer.sourceId = transferSource.getId();
        transfer.targetId = transferTarget.getId();
        transfer.uriSource = uriSource;
        transfer.uriDestination = uriDestination;
        transfer.name = transferSource.getName();
        transfer.transferSourceJson = transfer.getTransferSourceJson(transferSource);
        transfer.transferTargetJson = transfer.getTransferTargetJson(transferTarget);
        transfer.transferDestinationClass = transferTarget.getClass().getName();
        transfer.transferSourceClass = transferSource.getClass().getName();
        transfer.mimeType = transferTarget.getMimeType();
        transfer.bytesTotal = transferSource.getContentLength();
        transfer.save();
        return transfer;
    }

    /**
     * A row whose source or target cannot be rebuilt fails inside the try and is only logged; the
     * TransferProgress returned then is new and never emits.
     */
    public static TransferProgress resume(Transfer transfer) {
        if (transfer != null) {
            try {
                TransferSource transferSource = transfer.getTransferSource();
                transferSource.setName(transfer.name);

                TransferTarget transferTarget = transfer.getTransferTarget();
                transferTarget.setMimeType(transfer.mimeType);
                transferTarget.setResuming(true);

                // Set back to QUEUED before queueing; the callbacks move it to STARTED once the
                // download begins.
                transfer.state = TransferStates.QUEUED.ordinal();
                transfer.save();

                return queue(transferSource, transferTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new TransferProgress();

    }

    /**
     * One failing row is handled inside resume, so the rest are still queued.
     */
    public static void startAll() {
        try {
            for (Transfer pending : Transfer.getAllPending()) {
                resume(pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if the manager reports any tracked id as running; the first call builds the manager if
     * needed.
     */
    public static boolean isDownloading(){
        for (HashMap.Entry<Integer, Transfer> entry : TransferManager.downloadsMap.entrySet()) {
            if(getInternalManager().isDownloading(entry.getKey())){
                return true;
            }
        }
        return false;
    }

    /**
     * Setting the total to the written count takes the row out of getAllPending, unless nothing
     * was written.
     */
    private static Transfer onComplete(int downloadId) {
        Transfer transfer = TransferManager.downloadsMap.remove(downloadId);
        if (transfer != null) {
            transfer.state = TransferStates.COMPLETED.ordinal();
            transfer.bytesTotal = transfer.bytesWritten;
            transfer.save();
            TransferManager.CompleteEvents.onNext(transfer);
            return transfer;
        }
        return null;
    }

    /**
     * Matches on the source and target id pair, not on the object, so a row reloaded from the
     * database still finds its tracked entry. Returns the manager id, or -1 when nothing is
     * tracked.
     */
    public static int cancel(Transfer transfer) {
        Log.i(TAG,"cancel: "+transfer.name);
        Map.Entry<Integer,Transfer> current = null;
        for (HashMap.Entry<Integer, Transfer> entry: TransferManager.downloadsMap.entrySet()){
            if(entry.getValue().sourceId.equals(transfer.sourceId) && entry.getValue().targetId.equals(transfer.targetId)){
                current = entry;
                break;
            }
        }
        if(current != null) {
            Transfer trackedTransfer = current.getValue();
            // The row returns to QUEUED, not a cancelled state, so startAll and resume can pick it
            // up again.
            trackedTransfer.state = TransferStates.QUEUED.ordinal();
            trackedTransfer.save();
            getInternalManager().cancel(current.getKey());
            TransferManager.downloadsMap.remove(current.getKey());
            TransferManager.CancelEvents.onNext(current.getValue());
            return current.getKey();
        }
        return -1;
    }

    /**
     * Cancels and untracks the download first, then drops it from the manager and deletes its row.
     */
    public static void remove(Transfer transfer) {
        int taskId = cancel(transfer);
        getInternalManager().remove(taskId);
        transfer.delete();
    }

    /**
     * Every tracked row is saved as QUEUED and announced as cancelled before tracking is cleared,
     * and then the service leaves the foreground.
     */
    public static void cancelAll() {
        getInternalManager().cancelAll();
        for (HashMap.Entry<Integer, Transfer> entry : TransferManager.downloadsMap.entrySet()) {
            Transfer transfer = entry.getValue();
            transfer.state = TransferStates.QUEUED.ordinal();
            transfer.save();
            TransferManager.CancelEvents.onNext(transfer);
        }
        TransferManager.downloadsMap.clear();
        DownloadService downloadService = DownloadService.Companion.getInstance();
        if(downloadService != null){
            downloadService.stopForeground();
        }
    }

    /**
     * Deletes every row and announces each one before stopping the manager's work; the rows are
     * not re-saved, so they stay deleted.
     */
    public static void DeleteAll() {
        try {
            for (Transfer transfer : Transfer.getAll()) {
                transfer.delete();
                DeleteEvents.onNext(transfer);
            }
            TransferManager.getInternalManager().cancelAll();
            TransferManager.downloadsMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
