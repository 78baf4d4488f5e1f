/*
 * Builds the download notification from the current state of TransferManager. Each
 * createNotification call fills a RemoteViews layout and wires its play and pause buttons to
 * intents for DownloadService. It shows only one of the two buttons, chosen by whether any tracked
 * download is running. The text shows either the number of tasks or the name and percentage of
 * TransferManager.lastTransfer. The result and the service are kept in static fields, and a
 * low-importance channel is registered first on Android O and later.
 */
package lib.downloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import lib.downloader.R;
import lib.transfer.Transfer;
import lib.transfer.TransferManager;

public class DownloadNotification {

    /**
     * The last notification built, replaced on every createNotification call.
     */
    public static Notification _notification;
    public static Service _service;
    /**
     * The activity opened when the notification body is tapped; it is expected to be set before
     * createNotification runs, since the content intent is built from it.
     */
    public static Class notificationIntentClass;

    /**
     * Builds a new notification on each call from the live transfer state, so callers re-post the
     * returned object to refresh it.
     */
    public static Notification createNotification(Service service) {

        _service = service;
        RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.notification_download);

        // NEW_TASK with CLEAR_TASK starts the activity as the only one in a fresh task, which a
        // tap from outside an activity context requires.
        Intent notificationIntent = new Intent(service, notificationIntentClass);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);

        Intent buttonPlayIntent = new Intent(service, DownloadService.class);
        buttonPlayIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        buttonPlayIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_PLAY);
        // The key code doubles as the request code, so the play and pause PendingIntents stay
        // distinct: extras do not count in intent matching, and with one shared request code
        // FLAG_UPDATE_CURRENT would make both buttons send the later key code.
        PendingIntent buttonPlayPendingIntent = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_PLAY, buttonPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.button_download, buttonPlayPendingIntent);

        Intent buttonpauseIntent = new Intent(service, DownloadService.class);
        buttonpauseIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        buttonpauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_PAUSE);
        PendingIntent buttonpausePendingIntent = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_PAUSE, buttonpauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        contentView.setOnClickPendingIntent(R.id.button_download, buttonPlayPendingIntent);
        contentView.setOnClickPendingIntent(R.id.button_pause, buttonpausePendingIntent);

        // The two buttons share one slot: while any tracked download runs only pause is visible,
        // otherwise only play.
        if(TransferManager.isDownloading()) {
            contentView.setViewVisibility(R.id.button_download, View.INVISIBLE);
            contentView.setViewVisibility(R.id.button_pause, View.VISIBLE);
        }else {
            contentView.setViewVisibility(R.id.button_download, View.VISIBLE);
            contentView.setViewVisibility(R.id.button_pause, View.INVISIBLE);
        }

        // With two or more tasks in the manager, no single file is shown: the bar is indeterminate
        // and the percentage text is blank.
        int taskSize =  TransferManager.getInternalManager().getTaskSize();
        if (taskSize > 1) {
            contentView.setTextViewText(R.id.text_title, "downloading "+ taskSize +" files...");
            contentView.setTextViewText(R.id.text_percentage, "");
            contentView.setProgressBar(R.id.progress,100,1,true);
        }else {
            // lastTransfer is set only by progress callbacks, so before the first one the title
            // and percentage keep the layout's defaults.
            Transfer transfer = TransferManager.lastTransfer;
            if (transfer != null) {
                String fileName = URLUtil.guessFileName(transfer.uriSource,null,null);
                contentView.setTextViewText(R.id.text_title,fileName);
                // Percentage with two decimals, e.g. 512 of 2048 bytes gives 25.00%. A total still
                // unknown (0) shows 0.00%.
                double progress = transfer.bytesTotal > 0 ? (double) transfer.bytesWritten / transfer.bytesTotal * 100 : 0;

                contentView.setTextViewText(R.id.text_percentage,String.format("%.2f", progress)+"%");
                // The cast truncates, e.g. 99.99% fills the bar to 99 of 100.
                contentView.setProgressBar(R.id.progress,100, (int)progress,false);
            }
        }


        // createChannel returns false below Android O, where channels do not exist, and the
        // channel id is set only when it returns true.
        createChannel(service);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.nnf_ic_create_new_folder_white_24dp);
        // Auto-cancel and not ongoing let the user dismiss the notification, or dismiss it by
        // tapping it.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        if (createChannel(service)) {
            builder.setChannelId("download");
        }
        _notification = builder.build();
        // The custom view and tap intent are set on the built Notification object itself, not
        // through the builder.
        _notification.contentView = contentView;
        _notification.contentIntent = pIntent;
        return _notification;
    }

    static boolean createChannel(Service service) {
        // create android channel
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationManager notificationManager =
                (NotificationManager) service.
                        getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = service.
                getApplicationContext()
                .getString(R.string.app_name);
        // Registering a channel id that already exists does not create a second channel, so
        // calling this on every build is harmless; low importance shows the notification without
        // sound.
        NotificationChannel mChannel = new NotificationChannel("download", name, NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription("player");
        notificationManager.createNotificationChannel(mChannel);
        return true;
    }
}
