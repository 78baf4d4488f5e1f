/*
 * Maps onto the DRIVE_ITEM table and runs DriveItem lookups on the IO dispatcher, with writes
 * going through update().
 */
package allcloud.db

import com.orm.dsl.Table
import com.orm.query.Select
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@Table(name = "DRIVE_ITEM")
class VirtualItem : DriveItem() {

    companion object {

        /**
         * Resolves to the first row with this _id, or null when none matches.
         */
        fun get(id: String) = GlobalScope.async(Dispatchers.IO) {
            return@async Select
                .from(DriveItem::class.java)
                .where("_ID = ?", arrayOf(id))
                .first()
        }

        /**
         * Sorting IS_FOLDER descending puts folders before files.
         */
        fun getAll() = GlobalScope.async(Dispatchers.IO) {
            return@async Select
                .from(DriveItem::class.java)
                .orderBy("IS_FOLDER DESC")
                .list()
        }

        fun add(file: DriveItem) {
            file.update()
        }
    }
}
