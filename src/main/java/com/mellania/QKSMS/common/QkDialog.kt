/*
 * Shows a MenuItemAdapter's items as a list inside an AlertDialog, with an optional title. The
 * first item click dismisses the dialog. The click subscription is disposed on dismiss, so the
 * adapter can back later dialogs.
 */
package com.mellania.QKSMS.common

import android.app.Activity
import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mellania.QKSMS.common.util.extensions.dpToPx
import com.mellania.QKSMS.common.util.extensions.setPadding
import com.mellania.QKSMS.injection.appComponent

class QkDialog constructor(private val context: Context, val adapter: MenuItemAdapter) {

    /**
     * Read when show runs. If it is null, the dialog has no title.
     */
    var title: String? = null

    init {
        appComponent.inject(this)
    }

    fun show(activity: Activity) {
        val list = RecyclerView(activity)
        // The list view is built on the activity, while its layout manager uses the constructor
        // context.
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        list.setPadding(
            top = 8.dpToPx(context),
            bottom = 8.dpToPx(context)
        )

        val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(list)
                .create()

        // Any item click dismisses the dialog. The dismiss listener then disposes this
        // subscription, so each show has its own and none outlives its dialog.
        val disposable = adapter.menuItemClicks.subscribe { dialog.dismiss() }
        dialog.setOnDismissListener { disposable.dispose() }
        dialog.show()
    }

}
