/*
 * Resolves a source's download URL on the source's executor thread. It returns the cached url if
 * one is set. Otherwise it blocks while it finds the account by service name and source.user, then
 * awaits getPlayUri for the source id and stores the result back on the source.
 */
package allcloud.api.google

import allcloud.main.AccountManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

import java.util.concurrent.Callable

internal class GoogleDriveUriCallable(private val source: GoogleDriveTransferSource) : Callable<String> {

    override fun call(): String {

        if (source.url != null) {
            return source.url!!
        }

        val deferred = CompletableDeferred<String>()
        
        runBlocking {

            var uri: String? = null
            // With no matching account or drive, uri stays null, and source.url!! below throws;
            // Future.get then reports that as an ExecutionException.
            val account = AccountManager.getAccount("Google Drive", source.user)

            val drive = account?.drive
            if (drive != null) {
                uri = drive.getPlayUri(source.id).await()
            }

            source.url = uri

            // The deferred is completed inside runBlocking, so getCompleted below already has a
            // value once runBlocking returns.
            deferred.complete(source.url!!)
        }

        return deferred.getCompleted()
    }
}
