/*
 * Connects cloud drive accounts through an OAuth redirect flow and restores saved accounts from
 * storage. An add call creates a drive, starts its authentication and returns a fresh Deferred.
 * handleAuthIntent later takes the redirect intent, exchanges the token, saves the account and
 * completes that Deferred. Both steps share the drive and onAuthenticated fields, so
 * handleAuthIntent must follow an add call. getAccount restores saved accounts through a per-id
 * cache.
 */
package allcloud.main

import allcloud.Bootstrap
import allcloud.api.google.GoogleDrive
import allcloud.api.onedrive.OneDrive
import allcloud.db.Account
import android.app.Activity
import android.content.Intent
import com.mellania.QKSMS.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

object AccountManager {

    /**
     * Holds the drive from the latest add call, which is the one handleAuthIntent works on, so a
     * second add before the redirect arrives replaces it.
     */
    private var drive: ICloudDrive? = null
    /**
     * Cache keyed by Account.createId, holding only accounts whose drive is an ICloudDrive.
     */
    private val accounts = mutableMapOf<String, Account>()
    /**
     * Replaced on each add call; handleAuthIntent completes or cancels whichever instance is
     * current at that moment.
     */
    private var onAuthenticated = CompletableDeferred<IDrive>()

    /**
     * Names other than "Google Drive" and "One Drive" throw.
     */
    fun add(activity: Activity, provider: String): Deferred<IDrive> {
        return when (provider) {
            "Google Drive" -> this.addGoogle(activity)
            "One Drive" -> this.addOneDrive(activity)
            else -> throw Exception()
        }
    }

    fun addGoogle(activity: Activity): Deferred<IDrive> {
        onAuthenticated = CompletableDeferred()
        drive = GoogleDrive(activity)
        drive?.authenticate(activity)
        return onAuthenticated
    }

    fun addOneDrive(activity: Activity): Deferred<IDrive> {
        onAuthenticated = CompletableDeferred()
        drive = OneDrive(activity)
        drive?.authenticate(activity)
        return onAuthenticated
    }

    fun getAccount(provider: String, user: String?): Account? {

        val accountId = Account.createId(provider, user)

        // A cache hit returns without reading storage or building a new drive.
        if (accounts.containsKey(accountId))
            return accounts[accountId]

        val account = Account.get(provider, user)
        val drive = DriveFactory.create(provider)
        // A local drive or a missing stored account skips caching, so the next call reads storage
        // again and may return null.
        if (drive is ICloudDrive && account != null) {
            drive.user = user
            // Throws if the stored account has no auth state JSON.
            drive.authState = AuthState.jsonDeserialize(account.authStateJson!!)
            accounts[accountId] = account
            account.drive = drive
        }

        return account
    }

    /**
     * Only a successful response saves the account and completes the Deferred; on an error, or when
     * the token exchange or a query fails, the stack trace is printed and the Deferred is cancelled,
     * which ends the caller's wait without a crash.
     */
    fun handleAuthIntent(intent: Intent) {
        // Both are read from the same intent, and a response that also carries an exception still
        // takes the first branch. If both are null, nothing happens and the Deferred stays
        // pending.
        val response = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)
        if (response != null) {
            drive?.authState = AuthState(response, ex)
            // The handler turns a failure in any await or any null caught by a !! into a printed
            // trace and a cancelled Deferred.
            GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e -> e.printStackTrace(); onAuthenticated.cancel() }) {

                // Awaited before the queries below, so they run only after the exchange finishes.
                drive?.performTokenRequest(response)?.await()
                val user = drive?.getUserId()?.await()!!
                val providerName = getProviderName(response)
                val storage = drive?.getStorageSpaces()?.await()!!
                val authStateJson = drive?.authState?.jsonSerializeString()!!
                Account.save(
                    providerName,
                    user,
                    storage.first,
                    storage.second,
                    authStateJson
                )
                onAuthenticated.complete(drive!!)
            }
        } else if (ex != null) {
            ex.printStackTrace()
            onAuthenticated.cancel()
        }
    }

    /**
     * Matches the configured client ids against the serialized response and checks Google first.
     * When called from handleAuthIntent, the throw for neither id cancels the Deferred.
     */
    fun getProviderName(response: AuthorizationResponse): String {
        return if (response.jsonSerializeString().contains(Bootstrap.context.getString(R.string.google_client_id))) {
            "Google Drive"
        } else if (response.jsonSerializeString().contains(Bootstrap.context.getString(R.string.one_drive_client_id))) {
            "One Drive"
        } else {
            throw Exception("UNKNOWN PROVIDER!")
        }
    }
}
