package allcloud.main

import all.drive.R

import allcloud.App
import allcloud.db.DriveItem

import lib.utils.FileUtil

object FileTypeUtil {

    /**
     * Returns a drawable named after the file extension, or a generic icon if none exists.
     */
    fun getIcon(item: DriveItem): Int {
        // Folders always get the folder icon, whatever their name.
        if (item.isFolder) return R.drawable.baseline_folder_24

        val ext = FileUtil.getFileExtension(item.name)

        // A lookup by name returns 0 when no drawable matches the extension, including an empty
        // one.
        var iconId = App.context.resources.getIdentifier(ext, "drawable", App.context.packageName)
        if (iconId <= 0) {
            iconId = R.drawable.baseline_crop_portrait_24
        }

        return iconId
    }
}
