/*
 * Drives a bottom navigation bar of actions on items selected in FilesFragment: copy, delete,
 * select all, and a paste mode. setActivity must run first, because it sets the activity and the
 * lateinit bar and subscribes to navigation and back events; release unsubscribes. Copy moves the
 * fragment's selection into _selectedItems and swaps the menu to paste and cancel, and paste hands
 * those items to TransferUtil for the current folder. Paste mode is read from the inflated menu
 * itself rather than from a flag.
 */
package allcloud.main

import all.drive.R

import allcloud.db.DriveItem
import allcloud.events.OnBackPressed
import allcloud.events.OnNavigatingEvent
import allcloud.fragments.FilesFragment

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View

import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The object keeps an Activity and views in static fields; release clears only _activity, while
 * _bottomNav and _currentFragment keep their references.
 */
@SuppressLint("StaticFieldLeak")
object FileActionsManager {

    var _activity: Activity? = null
        private set
    var _currentFragment: Fragment? = null
        private set
    /**
     * Filled from a snapshot of FilesFragment.selectedItems when copy or delete starts, so later
     * changes to the fragment's set do not reach it.
     */
    var _selectedItems = mutableSetOf<DriveItem>()
        private set
    lateinit var _bottomNav: BottomNavigationView
    // The selection's action mode (the top bar), ended whenever the bottom bar ends the selection;
    // its onDestroyActionMode drops it before calling hide, so hide does not finish it twice.
    var _actionMode: ActionMode? = null

    fun setActivity(activity: Activity) {
        _activity = activity
        _bottomNav = _activity!!.findViewById(R.id.bottom_navigation)
        EventBus.getDefault().register(this)
    }

    fun release() {
        EventBus.getDefault().unregister(this)
        _activity = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OnNavigatingEvent) {
        // Tracks the shown fragment, which paste and select all use as their target.
        _currentFragment = event.fragment
        updateButtons()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OnBackPressed) {
        // While pasting, Back leaves the bar and items alone, so the user can move to another
        // folder before pasting.
        if (!isPasting()) {
            hide()
        }
    }

    fun showPaste() {
        // The fragment's set is emptied so the next folder starts with no selection while the
        // copied items stay here.
        _selectedItems = FilesFragment.selectedItems.toMutableSet()
        FilesFragment.selectedItems.clear()

        // Cleared first, otherwise the paste items would be appended to the previous menu.
        _bottomNav.menu.clear()

        _activity!!.menuInflater.inflate(R.menu.menu_selections_paste, _bottomNav.menu)

        val actionCancel = _bottomNav.findViewById<BottomNavigationItemView>(R.id.action_cancel)
        actionCancel.setOnClickListener {
            hide()
        }

        val actionPaste = _bottomNav.findViewById<BottomNavigationItemView>(R.id.action_paste)
        actionPaste.setOnClickListener {
            // Does nothing outside a FilesFragment; updateButtons also disables the item there.
            if (_currentFragment is FilesFragment) {
                val currentFragment = _currentFragment as FilesFragment
                TransferUtil.copy(_activity!!, _selectedItems.toList(), currentFragment.currentFolder)
                _selectedItems.clear()

                hide()
            }
        }
        _actionMode?.finish()
    }

    fun hide() {
        _selectedItems.clear()

        // _selectedItems is cleared on the calling thread, while view changes are run on the UI
        // thread; with no activity, the bar stays as it is.
        _activity?.runOnUiThread {
            // The menu is not reset, so isPasting keeps returning true after a paste until
            // showTransferActions replaces the menu.
            _bottomNav.visibility = View.GONE
            _actionMode?.finish()
        }
    }

    fun showTransferActions() {
        _bottomNav.menu.clear()

        _activity!!.menuInflater.inflate(R.menu.menu_selections_action, _bottomNav.menu)
        _bottomNav.visibility = View.VISIBLE

        val actionCopy = _bottomNav.findViewById<BottomNavigationItemView>(R.id.action_copy)
        actionCopy.setOnClickListener {
            showPaste()
        }

        val actionDelete = _bottomNav.findViewById<BottomNavigationItemView>(R.id.action_delete)
        actionDelete.setOnClickListener {
            deleteSelections()
        }

        val actionSelectAll = _bottomNav.findViewById<BottomNavigationItemView>(R.id.action_select_all)
        // The fragment is checked when the bar is built, so select all has no listener if the bar
        // is shown elsewhere.
        if (_currentFragment is FilesFragment) {
            actionSelectAll.setOnClickListener {
                val currentFragment = _currentFragment as FilesFragment

                // Acts as a toggle by comparing counts only: with 5 of 5 files selected it clears,
                // and with 3 of 5 it adds every file.
                if (FilesFragment.selectedItems.size == currentFragment.currentFiles.size) {
                    FilesFragment.selectedItems.clear()
                } else {
                    currentFragment.currentFiles.forEach {
                        FilesFragment.selectedItems.add(it)
                    }
                }
                // view!! throws if the fragment has no view at the time of the tap.
                val rv = currentFragment.view!!.findViewById<RecyclerView>(com.mellania.QKSMS.R.id.recycler_view)
                if (rv != null && rv.adapter != null) {
                    rv.adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    internal fun deleteSelections() {
        _selectedItems = FilesFragment.selectedItems.toMutableSet()
        FilesFragment.selectedItems.clear()

        val dialog = MaterialDialog(_activity!!)
        dialog.show {
            // The count is fixed when the dialog is built.
            title(text = "Delete ${_selectedItems.size} items?")
            positiveButton {
                // Deletes run one after another, each awaited before the next; items with no drive
                // are skipped. They run on a copy, since Back or another action changes the set.
                val items = _selectedItems.toList()
                GlobalScope.launch(Dispatchers.IO) {
                    items.forEach {
                        it.drive?.delete(it._id)?.await()
                    }

                    // The list and snackbar are updated on the main thread only after every delete
                    // has finished.
                    GlobalScope.launch(Dispatchers.Main) {
                        if (_currentFragment is FilesFragment) {
                            val currentFragment = _currentFragment as FilesFragment
                            // Removes deleted entries by equality with the copied list.
                            currentFragment.currentFiles.removeAll(items)
                            val rv = currentFragment.view?.findViewById<RecyclerView>(com.mellania.QKSMS.R.id.recycler_view)
                            if (rv != null && rv.adapter != null) {
                                rv.adapter!!.notifyDataSetChanged()
                            }
                        }
                        _selectedItems.clear()

                        _activity?.let {
                            Snackbar.make(it.window.decorView, "deleted", 2000).show()
                        }
                        // Qualified: inside the dialog's block a bare hide() is the dialog's own.
                        FileActionsManager.hide()
                    }
                }
            }
            // Cancel only dismisses; the fragment's selection was already emptied above, and the
            // items stay in _selectedItems.
            negativeButton(R.string.text_cancel)
        }
    }

    fun isPasting(): Boolean {
        return _bottomNav.menu.findItem(R.id.action_paste) != null
    }

    fun updateButtons() {
        if (isPasting()) {
            val actionPaste = _bottomNav.menu.findItem(R.id.action_paste)
            // Paste is enabled only while a FilesFragment is shown, and updated on each navigation
            // event.
            actionPaste.isEnabled = _currentFragment is FilesFragment
        }
    }
}
