/*
 * Keeps lists of DriveItem under a string id in the database as JSON, writing only fields marked
 * for Gson exposure. add serializes a list and stores it, get reads it back on the IO dispatcher
 * and rebuilds each item's thumbnail getter, and remove deletes the row for an id. Rows from
 * earlier runs are wiped when the companion first loads, so entries last only for the current
 * process.
 */
package allcloud.db

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.orm.SugarRecord
import com.orm.dsl.Table
import com.orm.dsl.Unique
import com.orm.query.Select
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@Table
class ItemsCache : SugarRecord() {

    @Unique
    lateinit var _id: String

    var itemsJson: String? = null

    companion object {

        // Cached listings from a previous run are discarded when the class is loaded
        init {
            // Any error from this delete is swallowed, so loading the companion never fails here.
            runCatching {
                SugarRecord.deleteAll(ItemsCache::class.java)
            }
        }

        fun add(id: String, items: List<DriveItem>) {
            val cache = ItemsCache()
            cache._id = id
            cache.itemsJson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .toJson(items)
            cache.update()
        }

        /**
         * Callers must await the Deferred; it yields null when no row has this id.
         */
        fun get(id: String) = GlobalScope.async(Dispatchers.IO) {
            return@async Select.from(ItemsCache::class.java).where("_ID = ?", arrayOf(id))
                .first()
                ?.let {
                    val type = object : TypeToken<List<DriveItem>>() {}.type
                    val items = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson<List<DriveItem>>(it.itemsJson, type)
                    // The JSON carries no function, so each item gets a getThumbnail that returns
                    // its own thumbnail field.
                    items?.forEach { item -> item.getThumbnail = { item.thumbnail } }
                    items
                }
        }

        fun remove(id: String) {
            SugarRecord.deleteAll(ItemsCache::class.java, "_ID = ?", id)
        }
    }
}
