/*
 * Builds share intents and launches them through the system chooser. One recommends the app with
 * its store link; the other sends a local file through a FileProvider content URI.
 */
package allcloud.main

import all.drive.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object ShareUtil {
    //share app
    fun openShareIntent(activity: Activity) {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "*/*"

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

        i.putExtra(Intent.EXTRA_SUBJECT, "Check out this app I'm using.")

        // The first %s takes the app name and the second takes the store URL.
        var body = "I'm using %s to manage my files! \n\n%s"
            .format(activity.resources.getString(R.string.app_name), AppUtil.storeUrl)
        i.putExtra(Intent.EXTRA_TEXT, body)

        activity.startActivity(Intent.createChooser(i, "Share..."))
    }

    //share image
    fun shareImage(context: Context, uri: String, mimeType: String) {
        val share: Intent = Intent(Intent.ACTION_SEND)
        share.setType(mimeType)
        // The uri is read as a file path, and getUriForFile needs a provider declared for this
        // authority whose paths cover that file.
        val image = File(uri)
        val photoURI = FileProvider.getUriForFile(
            context, context.applicationContext.getPackageName() + ".provider", image
        )
        share.putExtra(Intent.EXTRA_STREAM, photoURI)
        // Lets the receiving app read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, "Share..."))
    }
}
