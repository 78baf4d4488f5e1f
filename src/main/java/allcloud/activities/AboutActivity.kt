/*
 * Shows the app name and version on the about screen and wires four buttons: one sends feedback,
 * one opens the privacy page in the system browser, one shows the rating dialog and one opens a
 * share intent. The layout is inflated in onCreate, and its views are looked up only in
 * onPostCreate, once the content view exists.
 */
package allcloud.activities

import all.drive.R

import allcloud.main.AppUtil
import allcloud.main.ShareUtil

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.mellania.QKSMS.common.widget.QkTextView

import lib.utils.Utils

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }

    /**
     * Runs after onCreate and onStart have completed, so findViewById here finds the inflated
     * views.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)


        val info = Utils.getPackageInfo(this)
        // The view ids come from the com.mellania.QKSMS resource package, not all.drive.R.
        val version = findViewById<QkTextView>(com.mellania.QKSMS.R.id.text_version)
        // For example, an app_name of "Drive" and a versionName of "2.1" display "Drive 2.1".
        version.text = getString(R.string.app_name) + " " + info.versionName

        // Each listener captures this activity as the context for the intent or dialog it starts.
        findViewById<Button>(com.mellania.QKSMS.R.id.button_contact).setOnClickListener {
            Utils.openFeedbackIntent(this, "contact@app.example")
        }

        findViewById<Button>(com.mellania.QKSMS.R.id.button_privacy).setOnClickListener {
            Utils.openInSystemBrowser(this, "https://www.app.example/privacy")
        }

        findViewById<Button>(com.mellania.QKSMS.R.id.button_rate).setOnClickListener {
            AppUtil.showRatingDialog(this)
        }

        findViewById<Button>(com.mellania.QKSMS.R.id.button_share).setOnClickListener {
            ShareUtil.openShareIntent(this)
        }
    }
}
