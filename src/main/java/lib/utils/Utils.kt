/*
 * Holds small helpers around a Context: package info, intents for feedback mail, the browser and
 * opening a file, and toasts that ThreadUtil.runOnMain shows on the main thread.
 */
package lib.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object Utils {

    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun openFeedbackIntent(context: Context, email: String) {
        // SENDTO with a mailto URI offers only mail apps, and the subject is set to the package
        // name. No new-task flag is added, so the context has to be an Activity.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        intent.putExtra(Intent.EXTRA_SUBJECT, context.packageName)
        context.startActivity(Intent.createChooser(intent, "Send feedback"))
    }

    fun openInSystemBrowser(context: Context, url: String) {
        // The new-task flag lets a context that is not an Activity start the browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    fun toast(context: Context, message: String?) {
        // A null message shows an empty toast.
        ThreadUtil.runOnMain { Toast.makeText(context, message ?: "", Toast.LENGTH_LONG).show() }
    }

    /**
     * Offers the apps that open the given type: a local path through this app's FileProvider, a URL as it is.
     */
    fun openWith(context: Context?, path: String?, mimeType: String?) {
        if (context == null || path.isNullOrEmpty()) return
        val uri = if (path.contains("://")) Uri.parse(path)
        else FileProvider.getUriForFile(context, context.packageName + ".provider", File(path))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
