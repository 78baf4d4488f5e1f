/*
 * Shows each entry as one line of text in the platform's simple list row. A tap on a row emits
 * that entry's action id on menuItemClicks, which callers subscribe to.
 */
package com.mellania.QKSMS.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject

/**
 * Lists menu entries; a click emits the entry's action id on menuItemClicks.
 */
class MenuItemAdapter(val data: List<MenuItem>) : RecyclerView.Adapter<MenuItemAdapter.ViewHolder>() {

    class MenuItem(val title: String, val actionId: Int)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A PublishSubject delivers only to subscribers present when a click happens, so clicks made
     * before a subscription are lost.
     */
    val menuItemClicks: PublishSubject<Int> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        (holder.itemView as TextView).text = item.title
        /**
         * The listener is set again on every bind, so a recycled row emits the id of the entry it
         * now shows.
         */
        holder.itemView.setOnClickListener { menuItemClicks.onNext(item.actionId) }
    }

    override fun getItemCount() = data.size
}
