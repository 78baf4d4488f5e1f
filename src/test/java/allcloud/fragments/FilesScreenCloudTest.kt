/*
 * Exercises the files screen and its pickers with signed-in cloud accounts, moving bytes between
 * emulated external storage and the cloud fixture's maps. Tests reach a cloud folder through
 * Navigator.showFiles or the drawer, and act through menu items, dialogs and row clicks. Each then
 * waits on the cloud map or the local file until the background work lands, comparing bytes
 * exactly. Several tests leave the screen, or press back, while work is still running, to show the
 * work finishes anyway.
 */
package allcloud.fragments

import all.drive.R
import allcloud.CloudTestBase
import allcloud.laidOutRows
import allcloud.waitFor
import allcloud.db.DriveItem
import allcloud.main.TransferUtil
import allcloud.standin.CloudStandIn
import android.Manifest
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.mellania.QKSMS.common.Navigator
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The files screen's transfer jobs between the phone and the clouds, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FilesScreenCloudTest : CloudTestBase() {
    private val storage = Environment.getExternalStorageDirectory()
    /**
     * 700,000 bytes of a repeating pattern, compared byte for byte after each transfer.
     */
    private val content = ByteArray(700_000) { (it % 253).toByte() }

    /**
     * Looked up on each use, because navigation replaces the fragment in R.id.fragment.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.fragment) as FilesFragment

    /** The named row of a files list, laid out as on a 1080 x 1920 screen. */
    private fun row(files: FilesFragment, name: String): View {
        val list = files.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the name is listed and the adapter has caught up with currentFiles, so the
        // laid-out rows match the listing.
        waitFor { files.currentFiles.any { it.name == name } && list.adapter?.itemCount == files.currentFiles.size }
        // Only rows that fit in the 1920-pixel height are laid out. first throws if the name is
        // not among them.
        return list.laidOutRows().first { it.findViewById<TextView>(R.id.text_name).text == name }
    }

    @Test
    fun makesACloudFolderEvenWhenTheScreenIsLeftBeforeItIsMade() {
        val account = signIn("Google Drive")
        Navigator.showFiles(account.drive!!, DriveItem("", "Google Drive", true).apply { name = "/"; user = account.user })
        // Requiring identity with account.drive makes the menu below act on this cloud screen, not
        // on one shown before the navigation.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment) is FilesFragment && screen.drive === account.drive }

        shadowOf(activity).clickMenuItem(R.id.action_new_folder)
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply { getInputField().setText("Docs") }.getActionButton(WhichButton.POSITIVE).performClick()
        // Leaves at once, before the folder exists on the cloud, so the creation must finish
        // without its screen.
        Navigator.showAccounts()
        waitFor { cloud.google.values.any { it.name == "Docs" } }
        // Gives any late result of the creation time to arrive. The accounts screen must still be
        // showing afterwards, so that result neither navigates away nor fails.
        Thread.sleep(300)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment) is AccountsFragment)
    }

    @Test
    fun deletesEachConfirmedItemWhenBackIsPressedAsTheDeletesStart() {
        repeat(5) { cloud.put(cloud.google, CloudStandIn.ROOT, "f$it.txt", ByteArray(1), "text/plain") }
        val account = signIn("Google Drive")
        Navigator.showFiles(account.drive!!, DriveItem("", "Google Drive", true).apply { name = "/"; user = account.user })
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.fragment) as? FilesFragment)?.currentFiles?.size == 5 }
        // A long click starts selection mode and shows the bottom bar used next.
        row(screen, "f0.txt").performLongClick()
        val bar = activity.findViewById<View>(R.id.bottom_navigation)
        bar.findViewById<View>(R.id.action_select_all).performClick()
        // Delete asks for confirmation, and back is pressed right after confirming, while the
        // deletes are starting.
        bar.findViewById<View>(R.id.action_delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        activity.onBackPressed()
        // All five entries must still be removed from the cloud map.
        waitFor { cloud.google.isEmpty() }
    }

    /**
     * single() throws if no picker, or more than one, is attached.
     */
    private fun picker() = activity.supportFragmentManager.fragments.filterIsInstance<TransferSelectionsFragment>().single()

    @Test
    fun uploadsThroughThePickerOfTheCloudMenu() {
        File(storage, "photo.bin").writeBytes(content)
        val account = signIn("Google Drive")
        Navigator.showFiles(account.drive!!, DriveItem("", "Google Drive", true).apply { name = "/"; user = account.user })
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment) is FilesFragment && screen.drive === account.drive }

        // The upload item opens a TransferSelectionsFragment that lists local files to choose
        // from.
        shadowOf(activity).clickMenuItem(R.id.action_upload)
        waitFor { activity.supportFragmentManager.fragments.any { it is TransferSelectionsFragment } }
        row(picker().filesFragment, "photo.bin").findViewById<CheckBox>(R.id.checkbox).performClick()
        // Starting the transfer also brings up the transfers screen, which is checked at the end.
        picker().requireView().findViewById<View>(R.id.button_transfer).performClick()

        waitFor(60) { cloud.google.values.any { it.name == "photo.bin" } }
        assertArrayEquals(content, cloud.google.values.first { it.name == "photo.bin" }.bytes)
        assertTrue(activity.supportFragmentManager.fragments.any { it is TransfersFragment })
    }

    @Test
    fun downloadsThroughTheAccountPickerOfTheLocalMenu() {
        cloud.put(cloud.oneDrive, CloudStandIn.ROOT, "song.mp3", content, "audio/mpeg")
        signIn("One Drive")
        // Without this grant the local screen lists nothing (see FilesScreenTest).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.nav_local_drive).performClick()
        // Waits for the local drive to be on screen before its menu is used.
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.fragment) as? FilesFragment)?.drive is allcloud.main.LocalDrive }

        shadowOf(activity).clickMenuItem(R.id.action_download)
        waitFor { activity.supportFragmentManager.fragments.any { it is AccountsFragment } }
        val accounts = activity.supportFragmentManager.fragments.filterIsInstance<AccountsFragment>().single()
        val list = accounts.requireView().findViewById<ListView>(R.id.list_view)
        // There are two rows, one per provider. Row 1 is the One Drive entry, the same order
        // ScreensTest checks.
        waitFor { list.adapter?.count == 2 }
        // The row view comes straight from the adapter, and clicking it runs the row's own click
        // handler.
        list.adapter.getView(1, null, list).performClick()

        waitFor { activity.supportFragmentManager.fragments.any { it is TransferSelectionsFragment } }
        row(picker().filesFragment, "song.mp3").findViewById<CheckBox>(R.id.checkbox).performClick()
        picker().requireView().findViewById<View>(R.id.button_transfer).performClick()

        waitFor(60) { File(storage, "song.mp3").length() == content.size.toLong() }
        assertArrayEquals(content, File(storage, "song.mp3").readBytes())
    }

    @Test
    fun itemMenuDownloadShowsItsProgressAndRefusesNamesLeavingTheFolder() {
        cloud.put(cloud.google, CloudStandIn.ROOT, "clip.mp4", content, "video/mp4")
        val account = signIn("Google Drive")
        Navigator.showFiles(account.drive!!, DriveItem("", "Google Drive", true).apply { name = "/"; user = account.user })
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.fragment) as? FilesFragment)?.currentFiles?.size == 1 }
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val adapter = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as FilesFragment.MyRecyclerViewAdapter
        val menu = MenuBuilder(activity).also { activity.menuInflater.inflate(R.menu.menu_drive_item, it) }

        // Calls the item menu's callback directly with an inflated menu, instead of opening a
        // popup.
        ContextMenuCallback(adapter, screen.currentFiles.single()).onMenuItemSelected(menu, menu.findItem(R.id.action_download))

        // The download shows a progress fragment, found by this tag, before the file is complete.
        waitFor { activity.supportFragmentManager.findFragmentByTag("TransferProgressFragment") != null }
        waitFor(60) { File(downloads, "clip.mp4").length() == content.size.toLong() }
        assertArrayEquals(content, File(downloads, "clip.mp4").readBytes())

        // A name starting with ../ would resolve outside the target folder. download must refuse
        // it with an error mentioning an invalid file name.
        val escaping = DriveItem("x", "Google Drive").apply { name = "../escape.txt"; user = account.user }
        val error = runCatching { runBlocking { escaping.download(downloads.path) } }.exceptionOrNull()
        // If nothing was thrown, error is null and the comparison with true fails.
        assertTrue(error?.message?.contains("invalid file name") == true)
    }

    @Test
    fun copiesAFileFromOneCloudToTheOther() {
        cloud.put(cloud.google, CloudStandIn.ROOT, "report.pdf", content, "application/pdf")
        val google = signIn("Google Drive")
        val oneDrive = signIn("One Drive")
        val item = runBlocking { google.drive!!.getItems(null).await() }.single()

        // The copy runs from one signed-in cloud straight into the root of the other.
        TransferUtil.copy(activity, listOf(item), DriveItem("", "One Drive", true).apply { name = "/"; user = oneDrive.user })

        waitFor(60) { cloud.oneDrive.values.any { it.name == "report.pdf" } }
        assertArrayEquals(content, cloud.oneDrive.values.first { it.name == "report.pdf" }.bytes)
    }
}
