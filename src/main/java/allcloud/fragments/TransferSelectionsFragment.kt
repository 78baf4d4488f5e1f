/*
 * Presents a full-screen dialog that hosts a FilesFragment in selection mode, starting at "/", and
 * returns the chosen items through onSelections. onViewCreated adds the child fragment, then ties
 * its swipe-refresh spinner to App's processing and processed streams on the main thread, then
 * wires the buttons. Transfer passes the current selections to the callback and dismisses. Cancel
 * only dismisses, and back moves up within the file list.
 */
package allcloud.fragments

import all.drive.R

import allcloud.App
import allcloud.db.DriveItem
import allcloud.main.IDrive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class TransferSelectionsFragment(private val drive: IDrive) : DialogFragment() {
    lateinit var filesFragment: FilesFragment
    /**
     * When this is null, the transfer button just closes the dialog.
     */
    var onSelections: ((selections: Set<DriveItem>)->Unit)? = null
    private val compositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transfer_selections, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Sizing the dialog's window here makes it fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ft = childFragmentManager.beginTransaction()
        // The root item named "/" is the folder the file list opens in.
        filesFragment = FilesFragment(drive, DriveItem().apply{name="/"})
        ft.replace(R.id.fragment2, filesFragment.apply {
            enableSelections = true
        }, "")
        // The commit still goes through if the state is already saved, but then the transaction is
        // not kept on restore.
        ft.commitAllowingStateLoss()

        compositeDisposable.add(App.onProcessing.observeOn(AndroidSchedulers.mainThread()).subscribe {
            // requireView throws IllegalStateException if the child fragment's view does not exist
            // when an event arrives.
            filesFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        })
        compositeDisposable.add(App.onProcessed.observeOn(AndroidSchedulers.mainThread()).subscribe {
            filesFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        })
        // The buttons are looked up in this fragment's view, so setup must run after inflation.
        setupButtons()
    }

    fun setupButtons() {
        requireView().findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            filesFragment.goBack()
        }
        requireView().findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.button_transfer).setOnClickListener {
            // Selections are read at click time, so they include every change made before the tap.
            onSelections?.invoke(filesFragment.selections)
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }
}
