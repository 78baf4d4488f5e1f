/*
 * Lists virtual items and sends downloads and deletes on to where they belong. getItems returns
 * every VirtualItem at once. download looks up the item, finds the account matching the item's
 * provider and user through AccountManager, and hands the same id and target to that account's
 * cloud drive. When there is no matching account, or its drive is not an ICloudDrive, download
 * returns a finished default TransferProgress. delete passes the id to Account.delete and reports
 * true at once.
 */
package allcloud.main

import allcloud.db.Account
import allcloud.db.DriveItem
import allcloud.db.VirtualItem
import android.app.Activity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import lib.transfer.TransferProgress
import lib.transfer.TransferSource
import lib.transfer.TransferTarget
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationResponse

class VirtualDrive: ICloudDrive, IDrive {

    override var authState: AuthState? = null
    override var user: String? = null

    override suspend fun ensureRefreshToken(): Deferred<String> {
        TODO("not implemented")
    }

    override suspend fun createTransferSource(item: DriveItem): Deferred<TransferSource> {
        TODO("not implemented")
    }

    override suspend fun createTransferTarget(item: DriveItem): Deferred<TransferTarget> {
        TODO("not implemented")
    }

    override suspend fun getPlayUri(id: String): Deferred<String> {
        TODO("not implemented")
    }

    override fun getWebLink(id: String): Deferred<String> {
        TODO("not implemented")
    }

    override fun authenticate(activity: Activity): Boolean {
        TODO("not implemented")
    }

    override fun performTokenRequest(res: AuthorizationResponse): Deferred<Unit> {
        TODO("not implemented")
    }
    override fun getUserId(): Deferred<String> {
        TODO("not implemented")
    }

    override fun getItems(id: String?): Deferred<List<DriveItem>> {
        // The id argument is not used, so every call returns the full virtual listing whatever
        // folder is asked for.
        return VirtualItem.getAll()
    }

    // Delegates the download to the cloud drive of the account that owns the item
    override suspend fun download(id: String, target: String): Deferred<TransferProgress> {
        // Suspends until the item lookup finishes; if that Deferred fails, await rethrows its
        // exception here.
        val item = VirtualItem.get(id).await()
        // Yields null when no account matches this provider and user pair, which leads to the else
        // branch below.
        val account = AccountManager.getAccount(item.provider, item.user)
        return when(val drive = account?.drive) {
            is ICloudDrive -> drive.download(id, target)
            else -> {
                // Made already complete, so a caller awaiting it gets a fresh TransferProgress
                // right away.
                CompletableDeferred(TransferProgress())
            }
        }
    }

    override fun upload(item: DriveItem): Deferred<TransferProgress> {
        TODO("not implemented")
    }
    override fun create(item: DriveItem): Deferred<Boolean> {
        TODO("not implemented")
    }

    override fun delete(id: String): Deferred<Boolean> {
        Account.delete(id)
        // Already complete, so awaiting it never suspends; the value is true whatever
        // Account.delete did.
        return CompletableDeferred(true)
    }

    override fun getStorageSpaces(): Deferred<Pair<Long, Long>> {
        TODO("not implemented")
    }

}
