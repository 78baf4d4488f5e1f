/*
 * Holds shared UI helpers. One shows a transfer progress dialog fragment. The other builds and
 * shows a rating dialog whose threshold listener opens the app's store page. storeUrl is built
 * once from the package name and used for both the store link and that listener.
 */
package allcloud.main

import all.drive.R
import allcloud.App
import allcloud.fragments.TransferProgressFragment
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.codemybrainsout.ratingdialog.RatingDialog
import lib.transfer.TransferProgress
import lib.utils.Utils

object AppUtil{

    /**
     * Computed when AppUtil is first accessed, so App.context must be available by then.
     */
    val storeUrl = "https://play.google.com/store/apps/details?id=" + Utils.getPackageInfo(App.context).packageName

    fun showTransferProgressFragment(activity: Activity, transferProgress: TransferProgress) {
        // For any other kind of Activity, nothing is shown.
        if (activity is AppCompatActivity) {
            TransferProgressFragment(transferProgress).show(activity.supportFragmentManager, "TransferProgressFragment")
        }
    }


    fun showRatingDialog(activity: Activity, count: Int = 0) {

        // The 4F threshold decides when onThresholdCleared runs. Feedback form text is set here,
        // but submissions go to an empty listener.
        val ratingDialog = RatingDialog.Builder(activity)
            .title("How was your experience with us?")
            .positiveButtonText("Not Now")
            .negativeButtonText("Never")
            .formTitle("Submit Feedback")
            .formHint("Tell us where we can improve")
            .formSubmitText("Submit")
            .formCancelText("Cancel")
            .feedbackTextColor(R.color.black)
            .playstoreUrl(storeUrl)
            .ratingBarColor(R.color.holo_orange_light)
            .threshold(4F)
            .onThresholdCleared(object : RatingDialog.Builder.RatingThresholdClearedListener {
                override fun onThresholdCleared(dialog: RatingDialog, rating: Float, thresholdCleared: Boolean) {
                    // Opens the store page without looking at the rating or thresholdCleared
                    // values.
                    Utils.openInSystemBrowser(activity, storeUrl)
                }
            })
            .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(feedback: String) {
                    // Submitted feedback is not used
                }
            })
            .build()

        ratingDialog.show()
    }
}
