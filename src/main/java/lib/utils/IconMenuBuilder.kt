/*
 * Shows a popup menu anchored to a view, inflated from a menu resource, with item icons forced
 * visible and selections passed to the given callback.
 */
package lib.utils

import android.annotation.SuppressLint
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper

object IconMenuBuilder {
    @SuppressLint("RestrictedApi")
    fun buildContextMenu(view: View, res: Int, callback: MenuBuilder.Callback) {
        val menuBuilder = MenuBuilder(view.context)
        MenuInflater(view.context).inflate(res, menuBuilder)
        val helper = MenuPopupHelper(view.context, menuBuilder, view)
        // Popup menus leave out item icons unless forced.
        helper.setForceShowIcon(true)
        menuBuilder.setCallback(callback)
        helper.show()
    }
}
