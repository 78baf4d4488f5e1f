/*
 * Drives the files screen over emulated external storage, which is seeded before each test with
 * b.txt and a Pics folder holding c.png. Each test builds a fresh MainActivity and opens the local
 * drive from the drawer after granting the storage permission. It then acts through row clicks,
 * long clicks, the toolbar menu, the bottom selection bar and the item menu callback, checking
 * both the listing in currentFiles and the files on disk. Row lookups first wait for the adapter
 * to match the listing, because listings load asynchronously.
 */
package allcloud.fragments

import all.drive.R
import allcloud.laidOutRows
import allcloud.waitFor
import android.Manifest
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mellania.QKSMS.feature.main.MainActivity
import com.squareup.picasso.PicassoProvider
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The files screen on the phone's storage, driven from the drawer, rows, menus and the selection bar.
 */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val storage = Environment.getExternalStorageDirectory()

    @Before
    fun start() {
        File(storage, "b.txt").writeText("bee")
        File(storage, "Pics").mkdirs()
        File(storage, "Pics/c.png").writeBytes(ByteArray(10))
        // Android creates these once per process; here every test has its own storage folder.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "all.drive.com.squareup.picasso")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The app starts on its virtual drive. Idling runs the work posted during start-up.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun stop() {
        // Destroying the activity keeps one test's screens and listeners from reaching the next
        // test.
        controller.pause().stop().destroy()
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Looked up each time, since opening a drive or folder can replace the fragment.
     */
    private val files get() = activity.supportFragmentManager.findFragmentById(R.id.fragment) as FilesFragment

    private fun names() = files.currentFiles.map { it.name }

    /**
     * The default listing puts folders first, so Pics comes before b.txt.
     */
    private fun openLocalDrive(expected: List<String> = listOf("Pics", "b.txt")) {
        // Granted before the drawer click so the storage can be listed (see
        // withoutTheStoragePermissionNothingIsListed).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.nav_local_drive).performClick()
        // The drive check excludes the virtual drive shown at start, and the names check waits for
        // the listing to load.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment).let { it is FilesFragment && it.drive !is allcloud.main.VirtualDrive } && names() == expected }
        idle()
    }

    /** The row of the named item, laid out as on a 1080 x 1920 screen. */
    private fun row(name: String): View {
        val list = files.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the adapter holds every listed item before the rows are laid out.
        waitFor { list.adapter?.itemCount == files.currentFiles.size }
        return list.laidOutRows().first { it.findViewById<TextView>(R.id.text_name).text == name }
    }

    @Test
    fun browsesFoldersFirstOpensAFolderAndGoesBackToTheCachedListing() {
        openLocalDrive()
        // At the root the toolbar shows the path "/".
        assertEquals("/", activity.findViewById<TextView>(R.id.toolbarSearch).text)

        row("Pics").performClick()
        waitFor { names() == listOf("c.png") }
        // Written after the root was listed, so the cached listing does not have it.
        File(storage, "new.txt").writeText("not yet listed")

        activity.onBackPressed()
        // Going back shows the cached root listing without new.txt. A navStack size of 1 means the
        // root is on top.
        waitFor { files.navStack.size == 1 && names() == listOf("Pics", "b.txt") }
        FilesFragmentRefreshListener(files).onRefresh()
        // A pull to refresh reads the folder again, and new.txt sorts after b.txt.
        waitFor { names() == listOf("Pics", "b.txt", "new.txt") }

        // A folder deleted behind the listing reloads as empty.
        File(storage, "Pics").deleteRecursively()
        row("Pics").performClick()
        // Opening Pics still shows the cached c.png, although the folder is gone from disk.
        waitFor { names() == listOf("c.png") }
        FilesFragmentRefreshListener(files).onRefresh()
        // After the refresh the folder lists as empty, while navStack still holds both the root
        // and Pics.
        waitFor { files.navStack.size == 2 && names().isEmpty() }
        activity.onBackPressed()
        // The root listing kept its refreshed entries, including new.txt.
        waitFor { files.navStack.size == 1 && names() == listOf("Pics", "b.txt", "new.txt") }

        // Leaving right after a pull to refresh, before the listing lands and the spinner is cleared.
        FilesFragmentRefreshListener(files).onRefresh()
        // Back at the root leaves the files screen for the accounts screen.
        activity.onBackPressed()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment) is AccountsFragment)
        Thread.sleep(300)
        // Idling for up to a second lets the late listing and spinner update run against the
        // screen that was left. The test fails only if that throws.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun withoutTheStoragePermissionNothingIsListed() {
        // There is no grant this time, so the permission request fragment is attached.
        activity.findViewById<View>(R.id.nav_local_drive).performClick()
        idle()
        val asker = activity.supportFragmentManager.findFragmentByTag("RxPermissions") as RxPermissions.PermissionsFragment
        // Answers the request as denied: -1 is PackageManager.PERMISSION_DENIED.
        asker.onRequestPermissionsResult(42, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        idle()
        assertEquals("permission required", ShadowToast.getTextOfLatestToast())
        // The screen stays on the virtual drive.
        assertTrue(files.drive is allcloud.main.VirtualDrive)
    }

    @Test
    fun tappingAFileOffersTheAppsForItsType() {
        openLocalDrive()
        row("b.txt").performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The app starts a chooser, and the ACTION_VIEW intent it wraps is in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The file is passed as a content: URI, not as a file path.
        assertEquals("content", view.data!!.scheme)
    }

    @Test
    fun makesANewFolderFromTheMenu() {
        openLocalDrive()
        shadowOf(activity).clickMenuItem(R.id.action_new_folder)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText("Music")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Folders come first and Music sorts before Pics, so the new folder heads the list.
        waitFor { names().firstOrNull() == "Music" }
        assertTrue(File(storage, "Music").isDirectory)
    }

    @Test
    fun selectionTogglesRowsSelectsAllAndDeletes() {
        openLocalDrive()
        // A long click selects b.txt and shows the selection bar.
        row("b.txt").performLongClick()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(View.VISIBLE, bar.visibility)
        // selectedItems is reached through the class, not through an instance.
        assertEquals(setOf("b.txt"), FilesFragment.selectedItems.map { it.name }.toSet())

        // In selection mode a click toggles the row instead of opening the folder.
        row("Pics").performClick()
        assertEquals(2, FilesFragment.selectedItems.size)
        row("Pics").performClick()
        assertEquals(setOf("b.txt"), FilesFragment.selectedItems.map { it.name }.toSet())

        bar.findViewById<View>(R.id.action_select_all).performClick()
        assertEquals(2, FilesFragment.selectedItems.size)
        // Pressed again while everything is selected, select all clears the selection.
        bar.findViewById<View>(R.id.action_select_all).performClick()
        assertEquals(0, FilesFragment.selectedItems.size)

        // Select all, delete and confirm removes both items from disk, Pics with its file
        // included, and hides the bar.
        bar.findViewById<View>(R.id.action_select_all).performClick()
        bar.findViewById<View>(R.id.action_delete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor { names().isEmpty() }
        assertFalse(File(storage, "b.txt").exists() || File(storage, "Pics").exists())
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun copyThenPasteInAnotherFolder() {
        openLocalDrive()
        row("b.txt").performLongClick()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Copy marks the selection. Opening Pics afterwards keeps the bar, so paste can be pressed
        // there.
        bar.findViewById<View>(R.id.action_copy).performClick()
        row("Pics").performClick()
        waitFor { names() == listOf("c.png") }

        bar.findViewById<View>(R.id.action_paste).performClick()
        // Paste writes b.txt into the open folder with the same content.
        waitFor { File(storage, "Pics/b.txt").exists() && File(storage, "Pics/b.txt").readText() == "bee" }
        assertEquals(View.GONE, bar.visibility)

        // A new long click starts a fresh selection holding only c.png, so the copied b.txt no
        // longer counts as selected.
        row("c.png").performLongClick()
        assertEquals(setOf("c.png"), FilesFragment.selectedItems.map { it.name }.toSet())
    }

    @Test
    fun itemMenuAddsToTheVirtualDriveAndDeletes() {
        openLocalDrive()
        val adapter = files.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as FilesFragment.MyRecyclerViewAdapter
        val menu = androidx.appcompat.view.menu.MenuBuilder(activity).also { activity.menuInflater.inflate(R.menu.menu_drive_item, it) }
        val item = files.currentFiles.first { it.name == "b.txt" }
        ContextMenuCallback(adapter, item).onMenuItemSelected(menu, menu.findItem(R.id.action_add_virtual_drive))
        idle()
        // After the menu action, AddVirtualDriveClick.onClick is called with the fragment
        // container as its view. It must open the virtual drive holding b.txt.
        AddVirtualDriveClick.onClick(activity.findViewById(R.id.fragment))
        waitFor { files.drive is allcloud.main.VirtualDrive && names() == listOf("b.txt") }

        // Opening the local drive again returns from the virtual drive to storage.
        openLocalDrive()
        row("Pics").performClick()
        waitFor { names() == listOf("c.png") }
        // The share item starts a chooser around ACTION_SEND, whose stream is a content: URI.
        ContextMenuCallback(files.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as FilesFragment.MyRecyclerViewAdapter, files.currentFiles.single())
            .onMenuItemSelected(menu, menu.findItem(R.id.action_share))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)
        activity.onBackPressed()
        waitFor { names() == listOf("Pics", "b.txt") }
        val pics = files.currentFiles.first { it.name == "Pics" }
        // Deleting from the item menu needs no confirmation click here, and the folder goes with
        // its contents.
        ContextMenuCallback(files.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as FilesFragment.MyRecyclerViewAdapter, pics)
            .onMenuItemSelected(menu, menu.findItem(R.id.action_delete))
        waitFor { names() == listOf("b.txt") }
        assertFalse(File(storage, "Pics").exists())
    }
}
