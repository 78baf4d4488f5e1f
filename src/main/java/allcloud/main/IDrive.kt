/*
 * Contract that every drive backend implements. It covers play URIs, transfer endpoints, listing,
 * creation and deletion, and storage space as a pair of longs, each returned as a Deferred for the
 * caller to await.
 */
package allcloud.main

import allcloud.db.DriveItem
import kotlinx.coroutines.Deferred
import lib.transfer.TransferSource
import lib.transfer.TransferTarget

interface IDrive {
    suspend fun getPlayUri(id: String) : Deferred<String>
    suspend fun createTransferSource(item: DriveItem) : Deferred<out TransferSource>
    suspend fun createTransferTarget(item: DriveItem) : Deferred<out TransferTarget>

    fun getItems(path: String?): Deferred<List<DriveItem>>
    fun create(item: DriveItem): Deferred<Boolean>
    fun delete(id: String): Deferred<Boolean>

    fun getStorageSpaces(): Deferred<Pair<Long, Long>>
}
