/*
 * Shows stored transfers in a dialog, loading them from Transfer.getAll into a list that a
 * RecyclerView adapter reads by position. TransferManager event streams are observed on the main
 * thread. A queued event reloads the whole list, while the other events patch the matching row's
 * state or byte counts and redraw only that row. The options menu and each row's context menu pass
 * pause, resume and remove to TransferManager. When the view is destroyed, the subscriptions are
 * cleared and completed transfers are deleted from storage.
 */
package allcloud.fragments

import all.drive.R

import allcloud.App

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import kotlin.math.max

import kotlinx.android.synthetic.main.fragment_transfers.view.*
import kotlinx.android.synthetic.main.item_transfer.view.*

import lib.transfer.Transfer
import lib.transfer.TransferManager
import lib.transfer.TransferStates
import lib.utils.FileUtil
import lib.utils.FormatUtil
import lib.utils.IconMenuBuilder
import lib.utils.Utils

/**
 * onlyActive does not filter the list. It only keeps the refresh spinner running while no transfer
 * has been loaded.
 */
class TransfersFragment(private val onlyActive: Boolean = false) : DialogFragment() {

    /**
     * This is the adapter's backing list. load clears and refills it, and the event handlers
     * change its elements in place.
     */
    val transfers = mutableListOf<Transfer>()
    private val compositeDisposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_transfers, container, false)
        // This is needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner stays on until load finds at least one transfer (see load).
        if (onlyActive) {
            requireView().swipe_refresh.isRefreshing = true
        }
        requireView().swipe_refresh.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                load();
            }
        })
        // The list and adapter are set up before subscribing, so events that arrive later find
        // rows to update.
        load()
        registerEvents()
    }

    override fun onStart() {
        super.onStart()
        //full-width dialog, height wraps its content
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private fun registerEvents() {
        // Each subscription is observed on the main thread because the handlers touch views; all
        // are kept in one container so onDestroyView can clear them together.
        compositeDisposable.add(TransferManager.QueuedEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // A newly queued transfer may not be in the list yet, so the list is rebuilt
                // instead of patched.
                load()
            }))

        compositeDisposable.add(TransferManager.StartedEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                updateState(it, TransferStates.STARTED)
            }))

        compositeDisposable.add(TransferManager.ProgressEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                updateDownloadProgress(it)
            }))

        compositeDisposable.add(TransferManager.CompleteEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                updateState(it, TransferStates.COMPLETED)
            }))

        compositeDisposable.add(TransferManager.CancelEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // A cancelled (paused) transfer returns to QUEUED and keeps its byte counts, so
                // its row shows the queue icon and its partial progress.
                updateState(it, TransferStates.QUEUED)
            }))

        compositeDisposable.add(TransferManager.ErrorEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                updateState(it, TransferStates.ERRORED)
            }))

    }

    private fun updateState(transfer: Transfer,state: TransferStates) {
        // Transfers are matched by the sourceId and targetId pair, not by identity, because events
        // carry their own Transfer instances. When no row matches there is nothing to change or
        // redraw.
        val selected = transfers.firstOrNull {
            it.sourceId == transfer.sourceId && it.targetId == transfer.targetId
        } ?: return

        // The state is stored as the enum ordinal, so every comparison in this class is made
        // against ordinals.
        selected.state = state.ordinal

        // The error message is copied only for errors, so other events leave any earlier message
        // in place.
        if (selected.state == TransferStates.ERRORED.ordinal)
            selected.errorMsg = transfer.errorMsg

        // Only the changed row is redrawn. With no adapter yet, the safe call skips the redraw.
        requireView().recycler_view.adapter?.notifyItemChanged(transfers.indexOf(selected))
    }


    /**
     * This matches rows the same way as updateState and ignores progress for transfers that are
     * not in the list.
     */
    private fun updateDownloadProgress(item: Transfer) {
        val selected = transfers.firstOrNull {
            it.sourceId == item.sourceId && it.targetId == item.targetId
        }
        if (selected == null)
            return
        selected.bytesWritten = item.bytesWritten
        selected.bytesTotal = item.bytesTotal

        requireView().recycler_view.adapter?.notifyItemChanged(transfers.indexOf(selected))
    }

    /**
     * Each call installs a new adapter over the refilled list, so all rows are rebound from
     * storage.
     */
    fun load() {
        transfers.clear()
        val query = Transfer.getAll()

        transfers.addAll(query)

        requireView().recycler_view?.adapter = MyRecyclerViewAdapter()
        (requireView().recycler_view?.itemAnimator as SimpleItemAnimator?).apply {
            this?.supportsChangeAnimations = false
        }

        // With onlyActive and an empty list the spinner is left running. In every other case it is
        // stopped.
        if ((transfers.isEmpty() || transfers.size == 0) && onlyActive) {

        } else {
            requireView().swipe_refresh?.isRefreshing = false
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // This makes item icons show in the overflow menu, which MenuBuilder hides by default.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        // Items are inflated only into an empty menu, so a repeated call does not add them twice.
        if (menu?.size() == 0)
            inflater?.inflate(R.menu.menu_transfers, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_pause_all -> {
                // Pausing is done by cancelling. The cancel events that follow set each listed row
                // back to QUEUED.
                TransferManager.cancelAll()
                return true
            }
            R.id.action_resume_all -> {
                TransferManager.startAll()
                // This is the same call that follows a single-row resume in the context menu.
                App.smoothProgressManager.start(5000)
                return true
            }
            R.id.action_remove_all -> {
                // None of the subscribed events removes rows, so the list is reloaded by hand
                // after deleting.
                TransferManager.DeleteAll()
                load()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing stops the handlers, which call requireView, since requireView throws once the
        // view is gone.
        compositeDisposable.clear()
        // Completed transfers are removed from storage when the list is destroyed, so they are
        // listed only until then.
        Transfer.delete(TransferStates.COMPLETED)
    }

    /**
     * This is an inner class, so it reads the fragment's transfers list directly and can call
     * load.
     */
    inner class MyRecyclerViewAdapter() :
        RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_transfer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = transfers[position]
            holder.mView.apply {
                this.text_name.text = item.name
                this.text_source.text = "source: " + item.transferSource.provider
                this.text_target.text = "target: " + item.transferTarget.provider
                this.text_size.text = FormatUtil.formatSize(item.bytesWritten) + "/"
                this.text_size_total.text = FormatUtil.formatSize(item.bytesTotal)
                // A zero total shows no percentage. For example, 512 of 2048 bytes gives 25%.
                this.text_percentage.text = if (item.bytesTotal == 0L) "" else (100.0 * item.bytesWritten / item.bytesTotal).toInt()
                    .toString() + "%"

                applyProgressBar(holder, item)

                this.setOnClickListener {
                    openWith(item)
                }

                this.button_actions.setOnClickListener {
                    createActionsContextMenu(this.button_actions, item)
                }

                // Both branches set both visibilities because recycled rows may still carry the
                // other state.
                if (item.state == TransferStates.ERRORED.ordinal){
                    this.button_error.visibility = View.VISIBLE
                    this.image_state.visibility = View.GONE
                    this.button_error.setOnClickListener {
                        showError(item)
                    }
                } else {
                    this.button_error.visibility = View.GONE
                    this.image_state.visibility = View.VISIBLE
                    updateStateIcon(item,image_state)
                }
            }
        }

        fun updateStateIcon(item: Transfer, imgView: ImageView){
            // Every non-errored state other than COMPLETED, including STARTED, shows the queue
            // icon.
            if (item.state == TransferStates.COMPLETED.ordinal) {
                imgView.setImageResource(R.drawable.baseline_cloud_done_24)
            } else {
                imgView.setImageResource(R.drawable.baseline_cloud_queue_24)
            }
        }

        fun showError(item: Transfer){
            val dialog =
            MaterialDialog(this@TransfersFragment.activity!!).icon(R.drawable.baseline_error_24)
            dialog.message(text = item.errorMsg)

            dialog.show()
        }

        /**
         * On item click open with
         */
        fun openWith(item: Transfer){
            // The MIME type is looked up from the source URI's extension, and the lookup can
            // return null for an unknown extension.
            val ext = FileUtil.getFileExtension(item.uriSource)
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            Utils.openWith(this@TransfersFragment.context, item.uriSource, type)
        }

        fun applyProgressBar(holder: ViewHolder, item: Transfer){
            // The speed is reset to zero first, so only STARTED and COMPLETED rows animate.
            holder.smooth_progress_transfer.setSmoothProgressDrawableSpeed(0f)
            // The value is truncated toward zero, so 999 of 1000 bytes gives 99, not 100.
            var newPercentage = (item.bytesWritten * 100.0 / item.bytesTotal).toInt()

            // There is one section per started tenth. For example, 30% gives 4 sections and 100%
            // gives 11.
            var section = (newPercentage/10) + 1
            holder.smooth_progress_transfer.setSmoothProgressDrawableSectionsCount(section)

            if (item.state == TransferStates.STARTED.ordinal) {
                // Speed falls as progress grows but never drops below 3. For example, 4 sections
                // gives speed 4, and 7 or more gives 3. A started transfer is drawn at least 10%
                // wide.
                holder.smooth_progress_transfer.setSmoothProgressDrawableSpeed(max(8f - section, 3f))
                newPercentage = max(newPercentage, 10)
            }
            else if (item.state == TransferStates.COMPLETED.ordinal)
                holder.smooth_progress_transfer.setSmoothProgressDrawableSpeed(1f)

            val barParams =
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            // The bar and the offset view share the row by weight, so the bar fills newPercentage
            // of the width. For example, 25 gives weights 0.25 and 0.75.
            barParams.weight = newPercentage/100f
            holder.smooth_progress_transfer.layoutParams = barParams

            val offsetParams =
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            offsetParams.weight = 1 - barParams.weight
            holder.progress_bar_offset.layoutParams = offsetParams

            // A full bar is drawn without separator gaps. Otherwise the default separator length
            // is restored, because holders are reused.
            if (newPercentage == 100){
                holder.smooth_progress_transfer.setSmoothProgressDrawableSeparatorLength(0)
            } else holder.smooth_progress_transfer.setSmoothProgressDrawableSeparatorLength(resources.getDimensionPixelSize(R.dimen.spb_default_stroke_separator_length))
        }

        /**
         * Each menu action acts on the item bound when the menu was built. Returning false lets
         * unhandled items fall through.
         */
        fun createActionsContextMenu(view: View, item: Transfer){
            IconMenuBuilder.buildContextMenu(view, R.menu.menu_transfer_item,
                object : MenuBuilder.Callback {
                    override fun onMenuItemSelected(menu: MenuBuilder, mi: MenuItem): Boolean {
                        when (mi.itemId) {
                            R.id.action_open_with -> {
                            }
                            R.id.action_pause -> {
                                TransferManager.cancel(item)
                            }
                            R.id.action_resume -> {
                                TransferManager.resume(item)
                                App.smoothProgressManager.start(5000);
                            }
                            R.id.action_remove -> {
                                TransferManager.remove(item)
                                // The list is reloaded because no subscribed event reports a
                                // removal.
                                load()
                            }
                            else -> return false
                        }
                        return true
                    }

                    override fun onMenuModeChange(menu: MenuBuilder) {}
                })
        }

        override fun getItemCount(): Int = transfers.size

        /**
         * The progress views are looked up once per holder and reused on every bind.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val smooth_progress_transfer: SmoothProgressBar = mView.smooth_progress_transfer
            val progress_bar_offset: View = mView.progress_bar_offset
        }
    }
}
