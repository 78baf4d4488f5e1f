/*
 * Covers the drawer's other screens: the accounts list with its sign-in and removal, the transfers
 * list with its error dialog and menu, the about screen's buttons, sharing and rating, and
 * Navigator called directly. Tests click drawer entries through openFromDrawer and read list rows
 * built from the adapters. They then check the intents Robolectric recorded as started, the latest
 * dialog, or the accounts and transfers held in the database.
 */
package allcloud.fragments

import all.drive.R
import allcloud.CloudTestBase
import allcloud.laidOutRows
import allcloud.waitFor
import allcloud.activities.AboutActivity
import allcloud.db.Account
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.mellania.QKSMS.common.MenuItemAdapter
import com.mellania.QKSMS.common.Navigator
import com.mellania.QKSMS.common.QkDialog
import com.mellania.QKSMS.feature.settings.SettingsActivity
import com.mellania.QKSMS.manager.AnalyticsManager
import com.mellania.QKSMS.manager.PermissionManager
import java.io.File
import lib.transfer.FileTransferSource
import lib.transfer.FileTransferTarget
import lib.transfer.Transfer
import lib.transfer.TransferManager
import lib.transfer.TransferStates
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The drawer's screens: accounts, transfers, about, share and rate, and Navigator's own calls.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : CloudTestBase() {

    private fun openFromDrawer(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling lets the screen switch finish before the test reads it.
        idle()
    }

    private fun accountRows(): List<View> {
        // Rows come from adapter.getView rather than from the list's children, so they exist
        // without a layout pass.
        val list = activity.findViewById<ListView>(R.id.list_view)
        waitFor { list.adapter != null }
        // The list may be rebuilt on another thread while it is read: a torn read counts as no rows yet.
        return runCatching { (0 until list.adapter.count).map { list.adapter.getView(it, null, list) } }.getOrDefault(emptyList())
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun accountsListEachProviderSignInFromAPlaceholderAndRemove() {
        signIn("Google Drive")
        openFromDrawer(R.id.nav_accounts)
        var rows = accountRows()
        // Both providers are listed even though only one is signed in. The One Drive row is a
        // placeholder with an empty email.
        assertEquals(listOf("Google Drive", "One Drive"), rows.map { text(it, R.id.text_name) })
        assertEquals(listOf(cloud.googleUser, ""), rows.map { text(it, R.id.text_email) })
        // Shows used space over total: the account's quota with nothing used yet.
        assertEquals("0 bytes/15.0 GB", text(rows[0], R.id.text_info2))

        // Clicking the placeholder starts the One Drive authorization request, which the redirect
        // then completes.
        rows[1].performClick()
        val request = startedAuthorizationRequest()
        redirect(AuthorizationResponse.Builder(request).setAuthorizationCode("code").setState(request.state).build().toIntent())
        waitFor { accountRows().getOrNull(1)?.let { text(it, R.id.text_email) == cloud.oneDriveUser } == true }

        val accounts = activity.supportFragmentManager.findFragmentById(R.id.fragment) as AccountsFragment
        // Removal asks for confirmation. Once confirmed, row 1 reverts to the placeholder and the
        // account is gone from storage.
        accounts.delete(accounts.accountList[1])
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { accountRows().getOrNull(1)?.let { text(it, R.id.text_email) } == "" }
        assertEquals(null, Account.get("One Drive", cloud.oneDriveUser))

        // Clicking the signed-in Google Drive row opens its files.
        accountRows()[0].performClick()
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.fragment) as? FilesFragment)?.drive is allcloud.api.google.GoogleDrive }
    }

    @Test
    fun transfersShowEachRowTheirErrorAndTheMenuActions() {
        val source = File(activity.cacheDir, "a.bin").apply { writeBytes(ByteArray(5000)) }
        val target = File(activity.cacheDir, "b.bin")
        // Queues a local copy of a 5000-byte file and blocks until it completes, giving one
        // finished transfer row.
        TransferManager.queue(FileTransferSource(source.path).apply { name = "a.bin"; provider = "Local Drive" },
            FileTransferTarget(target.path).apply { provider = "Local Drive" }).onComplete.blockingFirst()
        // A saved transfer in the ERRORED state, with empty source and target JSON, gives a second
        // row that carries an error message.
        Transfer().apply { name = "broken.bin"; sourceId = "s"; targetId = "t"; state = TransferStates.ERRORED.ordinal; errorMsg = "Error code: 2: gone"
            transferSourceJson = "{}"; transferSourceClass = FileTransferSource::class.java.name; transferTargetJson = "{}"; transferDestinationClass = FileTransferTarget::class.java.name }.save()

        openFromDrawer(R.id.nav_transfers)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment) as TransfersFragment
        val list = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        val rows = list.laidOutRows()
        val done = rows.first { text(it, R.id.text_name) == "a.bin" }
        assertEquals("source: Local Drive", text(done, R.id.text_source))
        assertEquals("100%", text(done, R.id.text_percentage))
        // 5000 / 1024 = 4.88, shown as "4 kb", so the size is cut down rather than rounded.
        assertEquals("4 kb/", text(done, R.id.text_size))

        val broken = rows.first { text(it, R.id.text_name) == "broken.bin" }
        broken.findViewById<View>(R.id.button_error).performClick()
        // The error button shows a dialog whose message carries the stored error text.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.contains("gone"))

        openFromDrawer(R.id.nav_accounts)
        // Leaving the transfers screen dropped the completed transfer from storage, while the
        // errored one stays.
        assertEquals(listOf("broken.bin"), Transfer.getAll().map { it.name })

        openFromDrawer(R.id.nav_transfers)
        // Remove all then empties the stored transfers.
        shadowOf(activity).clickMenuItem(R.id.action_remove_all)
        assertTrue(Transfer.getAll().isEmpty())
    }

    @Test
    fun aboutShowsTheVersionAndItsButtonsOpenTheirScreens() {
        // The about activity is built on its own, outside MainActivity.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("All Drive 1.0", about.findViewById<TextView>(R.id.text_version).text)

        about.findViewById<View>(R.id.button_contact).performClick()
        // Contact starts a chooser around a mailto intent.
        val mail = shadowOf(about).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:contact@app.example", mail.dataString)
        about.findViewById<View>(R.id.button_privacy).performClick()
        assertEquals("https://www.app.example/privacy", shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.button_share).performClick()
        // Share sends text that includes the app's store page id.
        assertTrue(shadowOf(about).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=all.drive"))
        about.findViewById<View>(R.id.button_rate).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is com.codemybrainsout.ratingdialog.RatingDialog)
    }

    @Test
    fun drawerShareAndRateAndNavigatorCalls() {
        openFromDrawer(R.id.nav_share)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("All Drive"))

        openFromDrawer(R.id.nav_rate)
        val rating = ShadowDialog.getLatestDialog() as com.codemybrainsout.ratingdialog.RatingDialog
        val stars = rating.findViewById<android.widget.RatingBar>(R.id.dialog_rating_rating_bar)
        // Setting five stars opens the store page at once.
        stars.rating = 5f
        assertEquals("https://play.google.com/store/apps/details?id=all.drive", shadowOf(activity).nextStartedActivity.dataString)

        openFromDrawer(R.id.nav_rate)
        val low = ShadowDialog.getLatestDialog() as com.codemybrainsout.ratingdialog.RatingDialog
        // Setting two stars shows the feedback form instead.
        low.findViewById<android.widget.RatingBar>(R.id.dialog_rating_rating_bar).rating = 2f
        assertEquals(View.VISIBLE, low.findViewById<View>(R.id.dialog_rating_feedback).visibility)

        openFromDrawer(R.id.nav_about)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Navigator is built here with new manager instances, outside the activity.
        val navigator = Navigator(activity, AnalyticsManager(), PermissionManager())
        navigator.showSettings()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        navigator.showRating()
        assertEquals("http://play.google.com/store/apps/details?id=all.drive", shadowOf(activity).nextStartedActivity.dataString)
        navigator.showInvite()
        val invite = shadowOf(activity).nextStartedActivity
        // showInvite starts a chooser, as the drawer's share entry does.
        assertEquals(Intent.ACTION_CHOOSER, invite.action)

        val adapter = MenuItemAdapter(listOf(MenuItemAdapter.MenuItem("Rename", 1), MenuItemAdapter.MenuItem("Delete", 2)))
        QkDialog(activity, adapter).show(activity)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(2, adapter.itemCount)
        // Emitting item id 2 on menuItemClicks stands for a click on Delete, and the dialog must
        // close.
        adapter.menuItemClicks.onNext(2)
        idle()
        assertFalse(dialog.isShowing)
    }
}
