/*
 * Loads a row's thumbnail into its icon view with Picasso on the main thread and shows a
 * placeholder until the image arrives.
 */
package allcloud.fragments

import allcloud.db.DriveItem
import android.view.View
import android.widget.ImageView
import com.mellania.QKSMS.R
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun FilesFragment.MyRecyclerViewAdapter.loadThumbnail(itemView: View, item: DriveItem) =
    GlobalScope.launch(Dispatchers.Main) {
        Picasso.get()
            .load(item.thumbnail ?: item.getThumbnail?.invoke())
            .placeholder(all.drive.R.drawable.baseline_crop_portrait_24)
            .into(itemView.findViewById<ImageView>(R.id.image_icon))
    }
