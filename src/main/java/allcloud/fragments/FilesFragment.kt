/*
 * A dialog fragment that browses one drive's folder tree and lists the current folder's items.
 * loadFolder pushes a folder onto navStack and runs loadFolderContents on an IO coroutine.
 * loadFiles stores a listing, clears the shared selection set, rebuilds the list adapter on the
 * main thread and posts a navigation event. onBack caches the shown listing under cacheKey before
 * popping the stack. Finished transfers and file-structure events both trigger loadFiles, and
 * those subscriptions live from onCreateView to onDestroyView.
 */
package allcloud.fragments

import all.drive.R
import allcloud.App
import allcloud.db.DriveItem
import allcloud.db.ItemsCache
import allcloud.db.VirtualItem
import allcloud.events.OnFileStructureChange
import allcloud.events.OnNavigatingEvent
import allcloud.main.FileTypeUtil
import allcloud.main.ICloudDrive
import allcloud.main.IDrive
import allcloud.main.LocalDrive
import allcloud.main.TransferUtil
import allcloud.misc.FilePicker

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import khronos.toString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import lib.transfer.TransferManager
import lib.utils.FormatUtil
import lib.utils.IconMenuBuilder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
@SuppressLint("CheckResult")
class FilesFragment(val drive: IDrive, currentFolder: DriveItem): DialogFragment() {

    /**
     * Only the latest folder load is kept; loadFolder cancels the previous job before launching
     * another.
     */
    private var job: Job? = null
    /**
     * When set, it gets the first chance at each selected menu item id; returning true skips the
     * built-in handling in onOptionsItemSelected.
     */
    private var onMenuOptionSelect: ((itemId: Int) -> Boolean)? = null
    /**
     * Row index that loadFiles scrolls back to after it installs a new adapter.
     */
    var scrollPosition = 0
    /**
     * Folder whose items are shown; outside the constructor only loadFiles assigns it, together
     * with currentFiles, so the two stay paired.
     */
    var currentFolder = currentFolder

        private set
    private val compositeDisposable = CompositeDisposable()
    /**
     * Rows the adapter binds; loadFiles replaces the list object, so the adapter reads it through
     * the fragment on every call.
     */
    var currentFiles: MutableList<DriveItem> = ArrayList()
        private set
    val selections: MutableSet<DriveItem> = mutableSetOf()
    lateinit var filePicker: FilePicker
    /**
     * Folders from the starting one to the shown one; the last element is the current folder, and
     * cacheKey's last() throws while the list is empty.
     */
    val navStack: MutableList<DriveItem> = arrayListOf()
    /**
     * When true, rows show a checkbox in place of the actions button.
     */
    var enableSelections = false

    companion object {
        /**
         * Shared by every FilesFragment instance, so the clear in loadFiles drops selections
         * everywhere; onBindViewHolder greys rows found here.
         */
        val selectedItems: MutableSet<DriveItem> = mutableSetOf()
    }

    /**
     * Joins the top folder's id with the drive class name, for example id "abc" on a LocalDrive
     * gives "abc LocalDrive", so equal ids on different drive types get separate cache entries.
     */
    val cacheKey: String
        get() = navStack.last()._id + " " + drive::class.java.simpleName

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
        // A finished transfer reloads the current listing two seconds later, on the main thread;
        // the subscription is held in compositeDisposable and cleared in onDestroyView.
        TransferManager.CompleteEvents
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    loadFiles()
                }.apply{
                    compositeDisposable.add(this)
                }

        // The registration here is matched by the unregister in onDestroyView; registering twice on
        // the same instance would make EventBus throw.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pull-to-refresh is handled by a listener that holds this fragment.
        view.findViewById<SwipeRefreshLayout>(com.mellania.QKSMS.R.id.swipe_refresh).setOnRefreshListener(
                FilesFragmentRefreshListener(this)
        )

        // loadFolder pushes the starting folder, so navStack has at least one element once the
        // view exists.
        loadFolder(currentFolder)
    }

    /**
     * Called on the main thread for each posted OnFileStructureChange while registered; it
     * re-renders the current folder and list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OnFileStructureChange) {
        loadFiles()
    }

    fun loadFolder(folder: DriveItem) {
        job?.cancel()
        // The push happens before loading, so cacheKey already names the new folder while its
        // contents load.
        navStack.add(folder)
        // Signals that work has started and starts the shared progress indicator before the IO
        // coroutine runs.
        App.onProcessing.onNext(Unit)
        App.smoothProgressManager.start(30000)

        job = GlobalScope.launch(Dispatchers.IO) {
            loadFolderContents(folder)
        }
    }

    /**
     * With no arguments it re-renders the current folder and list, which is how refresh events use
     * it.
     */
    fun loadFiles(
            folder: DriveItem = currentFolder, filesToLoad:
            MutableList<DriveItem> = currentFiles
    ) {

        currentFolder = folder
        currentFiles = filesToLoad
        // Cleared because the old selections may not belong to the new listing.
        selectedItems.clear()

        // The adapter is swapped on the main thread, unless the view is gone by the time this runs.
        GlobalScope.launch(Dispatchers.Main) {
            val recyclerView = view?.findViewById<RecyclerView>(com.mellania.QKSMS.R.id.recycler_view)
            recyclerView?.adapter = MyRecyclerViewAdapter()
            view?.findViewById<RecyclerView>(com.mellania.QKSMS.R.id.recycler_view)?.layoutManager
                ?.scrollToPosition(scrollPosition)
        }

        // Posted after the state fields change, so subscribers reading the fragment see the new
        // folder and files.
        EventBus.getDefault().post(
                OnNavigatingEvent(this@FilesFragment)
        )
    }

    /**
     * Always returns onBack's result, never null.
     */
    fun goBack(): Boolean? {return onBack()}

    /**
     * Returns false at the first folder so the caller can handle back itself. With navStack [root,
     * A, B] it caches B's listing, removes B, pops A and loadFolder pushes A again, leaving [root,
     * A].
     */
    fun onBack(): Boolean {
        if (navStack.size <= 1) {
            return false
        }

        ItemsCache.add(cacheKey, currentFiles)
        // Drop the current folder, then pop the parent; loadFolder pushes it back
        navStack.removeAt(navStack.size - 1)
        loadFolder(navStack.removeAt(navStack.size - 1))
        return true
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        // Makes icons show beside items in the overflow menu.
        if(menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        // Inflates only into an empty menu, so repeated calls do not add duplicate items.
        if(menu?.size() == 0) {

            inflater?.inflate(R.menu.menu_files, menu)

            // Download shows only for a LocalDrive and upload only for an ICloudDrive; for another
            // drive type neither shows.
            menu?.findItem(R.id.action_download)?.apply{
                setVisible(drive is LocalDrive)
            }

            menu?.findItem(R.id.action_upload)?.apply {
                setVisible(drive is ICloudDrive)
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if(onMenuOptionSelect != null) {
            if(onMenuOptionSelect!!(item?.itemId!!)) {
                return true
            }
        }

        return when (item?.itemId) {
            R.id.action_new_folder -> {
                createNewFolder()
                true
            }
            R.id.action_upload -> {
                showUploadDialog()
                true
            }
            R.id.action_download -> {
                showDownloadDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Throws NullPointerException when not attached to an activity; the typed name goes to
     * CreateFolderCallback.
     */
    fun createNewFolder() {
        MaterialDialog(activity ?: throw NullPointerException()).show {
            input(callback = CreateFolderCallback(this@FilesFragment))
            positiveButton(R.string.text_create)
        }
    }

    /**
     * Items picked from a new LocalDrive are copied into currentFolder as it stands when the
     * selection arrives.
     */
    fun showUploadDialog() {
        val dialog = TransferSelectionsFragment(LocalDrive())
        dialog.onSelections = {
            TransferUtil.copy(activity ?: throw NullPointerException() , it.toList(), currentFolder)
        }

        dialog.show(parentFragmentManager, "FilesFragment")
    }

    /**
     * The chosen account is handled by FilesFragmentDownloadAccount, which receives both this
     * fragment and the accounts dialog.
     */
    fun showDownloadDialog() {
        val accountsFragment = AccountsFragment()
        accountsFragment.onSelected = FilesFragmentDownloadAccount(this, accountsFragment)
        accountsFragment.show(parentFragmentManager, "AccountsFragment")
    }

    /**
     * filePicker is lateinit, so a result arriving before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        filePicker.handleOnActivityResult(requestCode, resultCode, data)
    }

    /**
     * Undoes both subscriptions made in onCreateView, so a recreated view can register again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        compositeDisposable.clear()
    }

    /**
     * Binds rows straight from the fragment's currentFiles, so a new adapter is built each time
     * loadFiles runs.
     */
    inner class MyRecyclerViewAdapter : RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {

        /**
         * One callback per adapter, handed out by getActionModeCallback.
         */
        private val actionModeCallback: ActionMode.Callback = ActionModeCallback()

        val fragment: FilesFragment get() = this@FilesFragment

        init {
            // Ids come from getItemId, which returns the row position.
            setHasStableIds(true)
        }

        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

            private val image_icon: ImageView = mView.findViewById(com.mellania.QKSMS.R.id.image_icon)
            private val text_name: TextView = mView.findViewById(com.mellania.QKSMS.R.id.text_name)
            private val text_info: TextView = mView.findViewById(com.mellania.QKSMS.R.id.text_info)
            private val button_actions: ImageButton = mView.findViewById(com.mellania.QKSMS.R.id.button_actions)
            /**
             * Captured when the holder is created, so binding can restore it after a row was
             * greyed and then recycled.
             */
            var originalBackground: Drawable = mView.background
                private set
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_file, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each branch sets the background, icon and visibilities because a recycled view keeps
         * whatever the previous row set.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val item = currentFiles[position]

            if(selectedItems.size > 0 && selectedItems.contains(item)) {
                holder.mView.setBackgroundColor(holder.mView.resources.getColor(R.color.grey_200))
            } else {
                holder.mView.background = holder.originalBackground
            }


            holder.mView.findViewById<TextView>(com.mellania.QKSMS.R.id.text_name).text = item.name

            // A null size prints as formatSize(0) and a null modified date leaves the part after
            // the bar empty.
            holder.mView.findViewById<TextView>(com.mellania.QKSMS.R.id.text_info).text =
                    "${FormatUtil.formatSize(item.size ?: 0L)} | ${item.modified?.toString("yyyy-MM-dd HH:mm") ?: ""}"

            holder.mView.findViewById<ImageView>(com.mellania.QKSMS.R.id.image_provider)
                    .setImageResource(item.providerIcon)


            // Image items get a loaded thumbnail; every other item gets a type icon from
            // FileTypeUtil.
            if (item.isImage) {
                // Picasso loads the thumbnail into the row's icon on the main thread.
                GlobalScope.launch(Dispatchers.Main) {
                    loadThumbnail(holder.mView, item)
                }
            } else {
                holder.mView.findViewById<ImageView>(com.mellania.QKSMS.R.id.image_icon)
                        .setImageResource(FileTypeUtil.getIcon(item))
            }

            // Click handlers get the adapter, item, holder and position so they can act on this
            // row.
            holder.mView.setOnClickListener(ItemClickListener(this, item, holder, position))
            holder.mView.setOnLongClickListener(ItemLongClickListener(this, item, holder, position))


            // Selection mode hides the actions button and wires the checkbox; the other branch
            // does the reverse.
            if(enableSelections) {
                holder.mView.findViewById<ImageButton>(com.mellania.QKSMS.R.id.button_actions).apply {
                    visibility = View.GONE
                }
                holder.mView.findViewById<CheckBox>(com.mellania.QKSMS.R.id.checkbox).apply {
                    visibility = View.VISIBLE
                }

                holder.mView.findViewById<CheckBox>(com.mellania.QKSMS.R.id.checkbox).apply {
                    setOnClickListener(CheckBoxClickListener(holder.mView, this@MyRecyclerViewAdapter, item, holder, position))
                }
            } else {
                holder.mView.findViewById<ImageButton>(com.mellania.QKSMS.R.id.button_actions).apply {
                    visibility = View.VISIBLE
                }
                holder.mView.findViewById<CheckBox>(com.mellania.QKSMS.R.id.checkbox).apply {
                    visibility = View.GONE
                }
                holder.mView.findViewById<ImageButton>(com.mellania.QKSMS.R.id.button_actions).apply {
                    setOnClickListener(ContextMenuClickListener(this@MyRecyclerViewAdapter, item, holder, position))
                }
            }

        }

        /**
         * Caches the current listing before loadFolder pushes the new folder, because after the
         * push cacheKey names the child instead.
         */
        fun openItem(item: DriveItem) {
            if (item.isFolder) {
                ItemsCache.add(cacheKey, currentFiles)
                loadFolder(item)
            } else {
                // Files start the bottom progress indicator and are opened on the main thread.
                App.smoothProgressManagerBottom.start()
                GlobalScope.launch(Dispatchers.Main) {
                    openDriveItem(item)
                }
            }
        }

        /**
         * Returns the position, so an item keeps its id only while it keeps its place in
         * currentFiles.
         */
        override fun getItemId(position: Int): Long {return position.toLong()}

        override fun getItemCount() = currentFiles.size

        fun getActionModeCallback() = actionModeCallback

        /**
         * Pops up menu_drive_item anchored at the given view, with the choices handled by
         * ContextMenuCallback for this item.
         */
        @SuppressLint("RestrictedApi")
        fun createActionsContextMenu(view: View, item: DriveItem) {
            IconMenuBuilder.buildContextMenu(
                    view,
                    R.menu.menu_drive_item,
                    ContextMenuCallback(this@MyRecyclerViewAdapter,
                    item)
            )
        }

        /**
         * view!! throws if the fragment's view is gone; the snackbar shows for 2000 ms with an
         * action that runs AddVirtualDriveClick.
         */
        fun addVirtualDrive(item: DriveItem) {
            VirtualItem.add(item)
            Snackbar.make(view!!, "added", 2000)
                    .setAction("Virtual Drive", AddVirtualDriveClick)
                    .show()
        }

        /**
         * The download work runs on an IO coroutine.
         */
        fun download(item: DriveItem) {
            GlobalScope.launch(Dispatchers.IO) {
                downloadTask(this@MyRecyclerViewAdapter, item)
            }
        }

        /**
         * The delete task is started on the main thread.
         */
        fun delete(item: DriveItem) {
            GlobalScope.launch(Dispatchers.Main) {
                deleteTask(this@MyRecyclerViewAdapter, item)
            }
        }
    }
}
