/*
 * Shows a dialog with a circular progress view driven by one transfer's progress and completion
 * streams. onViewCreated subscribes to both streams, and each handler launches a main-thread
 * coroutine to update the view. Completion pins the view at 100%, waits a second and dismisses the
 * dialog. Both subscriptions live in one CompositeDisposable that is cleared in onDestroy.
 */
package allcloud.fragments

import all.drive.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import at.grabner.circleprogress.CircleProgressView

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import lib.transfer.TransferProgress

class TransferProgressFragment(private val transferProgress: TransferProgress) : DialogFragment() {
    /**
     * Holds both stream subscriptions so that onDestroy can drop them together.
     */
    private val disposibles = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transfer_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each progress event hops to the main thread before touching views; a total still unknown
        // (0) shows 0, e.g. 50 of 200 gives 25.0.
        disposibles.add(transferProgress.onProgress.subscribe { (current, total) ->
            GlobalScope.launch(Dispatchers.Main) {
                // percentage of the transfer done so far
                val p = if (total > 0) current.toFloat()*100f / total.toFloat() else 0f
                view.findViewById<CircleProgressView>(R.id.progress_view)?.setValue(p)
                // The label shows the raw float, so 50 of 200 reads "25.0%".
                view.findViewById<CircleProgressView>(R.id.progress_view)?.setText("$p%")
            }
        })

        // Completion ignores the last progress value and always shows a full circle.
        disposibles.add(transferProgress.onComplete.subscribe {
            GlobalScope.launch(Dispatchers.Main) {
                view.findViewById<CircleProgressView>(R.id.progress_view)?.setValue(100f)
                view.findViewById<CircleProgressView>(R.id.progress_view)?.setText("100%")

                // delay suspends only this coroutine, so the full circle stays on screen for about
                // a second before the dialog closes.
                delay(1000)
                dismiss()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the subscriptions, so no handler updates the views once the fragment is
        // destroyed.
        disposibles.clear()
    }
}
