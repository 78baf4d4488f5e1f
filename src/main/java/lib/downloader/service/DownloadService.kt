/*
 * Runs a background service that queues downloads and keeps a progress notification in the
 * foreground while they run. A start intent carries one of two things. A media key code starts or
 * cancels every transfer through TransferManager. Extras with a url, JSON headers and a file path
 * are sent as a message to a handler on its own background thread, which queues the download and
 * restarts a one-second timer. That timer's task shows the notification while TransferManager
 * reports downloading, and otherwise takes the service out of the foreground. The companion holds
 * the live instance from onCreate until onDestroy.
 */
package lib.downloader.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import android.util.Log
import android.view.KeyEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Timer
import java.util.TimerTask
import lib.transfer.TransferManager

class DownloadService : Service() {

   private var progressTimer: Timer? = null

   private var handler: MessageHandler? = null

   companion object {
      private val TAG = DownloadService::class.java.simpleName
      var instance: DownloadService? = null
         private set
   }

   override fun onBind(intent: Intent?): IBinder? = null

   override fun onCreate() {
      super.onCreate()
      Companion.instance = this

      // The handler thread keeps queue work off the main thread; onDestroy quits its looper.
      val handlerThread = HandlerThread("DownloadService", THREAD_PRIORITY_BACKGROUND)
      handlerThread.start()
      handler = MessageHandler(handlerThread.looper)
   }

   override fun onStartCommand(
      intent: Intent?,
      flags: Int,
      startId: Int
   ): Int {

      if (intent != null) {
         // -1 is returned when EXTRA_KEY_EVENT is absent, which picks the queue branch; any other
         // key code matches nothing and is ignored.
         when (intent.getIntExtra(Intent.EXTRA_KEY_EVENT, -1)) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
               Log.d(TAG, "KEYCODE_MEDIA_PLAY")
               TransferManager.startAll()
               startProgressTimer()
            }

            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
               Log.d(TAG, "KEYCODE_MEDIA_PAUSE")
               TransferManager.cancelAll()
            }

            // No media key: the extras describe a download to queue
            -1 -> {
               Log.d(TAG, "handler?.obtainMessage")
               val msg = handler?.obtainMessage()!!
               msg.arg1 = startId
               msg.data = intent.extras
               handler?.sendMessage(msg)
            }
         }
      }

      // START_STICKY lets the system recreate the service after it is killed, passing a null
      // intent, which the check above skips.
      return START_STICKY
   }

   // Refreshes the foreground notification every second while downloads are running
   @Synchronized
   fun startProgressTimer() {
      // The earlier timer is cancelled first so that only one task at a time refreshes the
      // notification.
      progressTimer?.cancel()
      progressTimer = null
      progressTimer = Timer()
      progressTimer?.scheduleAtFixedRate(
         object : TimerTask() {
            override fun run() {
               if (TransferManager.isDownloading())
                  startForeground(
                     1,
                     DownloadNotification.createNotification(this@DownloadService)
                  )
               else
                  stopForeground()
            }
         },
         0,
         1000
      )
   }

   fun stopProgressTimer() {
      progressTimer?.cancel()
      // The notification is posted once more so that its last state stays shown after
      // stopForeground(false) detaches it.
      startForeground(1, DownloadNotification.createNotification(this))
      stopForeground(false)
   }

   fun stopForeground() {
      stopProgressTimer()
      stopForeground(false)
   }

   override fun onDestroy() {
      progressTimer?.cancel()
      progressTimer = null
      handler?.looper?.quit()
      Companion.instance = null
      super.onDestroy()
   }

   inner class MessageHandler(looper: Looper) : Handler(looper) {
      override fun handleMessage(msg: Message) {
         super.handleMessage(msg)

         // These keys must match the start intent's extras, and headers must be a JSON object of
         // string pairs for Gson to read it as a map.
         val uri = msg.data.getString("url")
         val headers = msg.data.getString("headers")
         TransferManager.queue(
            uri,
            Gson().fromJson<Map<String, String>>(headers, object : TypeToken<Map<String, String>>() {}.type),
            msg.data.getString("filePath")
         )
         startProgressTimer()
      }
   }
}
