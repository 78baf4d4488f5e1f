/*
 * Wraps the OneDrive REST calls and AppAuth sign-in behind the ICloudDrive interface, returning
 * each result as a Deferred. Sign-in runs in two steps: authenticate starts the browser flow, and
 * performTokenRequest exchanges the returned code and stores the AuthState. Most later calls first
 * await ensureRefreshToken for an access token, then call OneDriveRestApi on an IO coroutine. The
 * user field is set by getUserId and copied onto the items that getItems returns.
 */
package allcloud.api.onedrive

import allcloud.db.DriveItem
import allcloud.main.ICloudDrive
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.mellania.QKSMS.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import lib.transfer.TransferManager
import lib.transfer.TransferProgress
import lib.utils.Utils
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

class OneDrive(
    val context: Context,
) : ICloudDrive {
    /**
     * Stays null until performTokenRequest runs. Calls that reach ensureRefreshToken need it set,
     * because the !! there throws otherwise.
     */
    override var authState: AuthState? = null
    /**
     * Set only by getUserId. Until that runs, getItems tags items with null.
     */
    override var user: String? = null

    /**
     * Built on first use, so the endpoints are only created when sign-in or token work needs them.
     */
    private val serviceConfiguration: AuthorizationServiceConfiguration by lazy {
        createServiceConfiguration()
    }

    private val authorizationService by lazy {
        AuthorizationService(context)
    }

    companion object {
        /**
         * Request code for the PendingIntent that brings the sign-in result back to the activity.
         */
        private var REQUEST_CODE = 9845
    }

    /**
     * The awaited string is the access token that the REST calls below pass to OneDriveRestApi.
     */
    override suspend fun ensureRefreshToken(): Deferred<String> = ICloudDrive.ensureFreshToken(authState!!, authorizationService)
    /**
     * Returns an already completed deferred built only from the item's fields, with no network
     * call.
     */
    override suspend fun createTransferSource(item: DriveItem): Deferred<OneDriveTransferSource> = CompletableDeferred<OneDriveTransferSource>().apply {
        this.complete(OneDriveTransferSource(item._id).apply {
            this.provider = item.provider
            this.user = item.user
            this.name = item.name
            // A missing size gives a content length of 0.
            this.contentLength = item.size?.toLong() ?: 0
        })
    }

    override suspend fun createTransferTarget(
        item: DriveItem,
    ): Deferred<OneDriveTransferTarget> = CompletableDeferred<OneDriveTransferTarget>().apply {
        this.complete(
            OneDriveTransferTarget(item.parentPath, item.name ?: "", item.user!!).apply {
                this.mimeType = item.mimeType
                this.provider = item.provider
            }
        )
    }

    override fun getWebLink(
        id: String,
    ): Deferred<String> = CompletableDeferred<String>().apply {
        // If authState is null nothing runs, and the returned deferred fails at once.
        authState?.performActionWithFreshTokens(authorizationService) { accessToken, _, exception ->
            if (exception != null) {
                this.completeExceptionally(exception)
            } else {
                // The REST call runs in an IO coroutine rather than inside the token callback, and
                // its result completes the returned deferred.
                GlobalScope.launch(Dispatchers.IO) {
                    this@apply.complete(OneDriveRestApi.createLink(accessToken!!, id))
                }
            }
        } ?: completeExceptionally(IllegalStateException("Not signed in"))
    }

    override fun getUserId() = GlobalScope.async(Dispatchers.IO) {
        // Uses the stored access token without refreshing it. If there is no sign-in, the !!
        // throws and the deferred fails.
        val accessToken = authState?.accessToken!!
        // Storing the email here is what lets getItems tag its results with this user.
        user = OneDriveRestApi.getUserEmail(accessToken)
        user!!
    }

    override fun upload(
        item: DriveItem,
    ) = GlobalScope.async<TransferProgress>(Dispatchers.IO) {
        try {
            val accessToken = authState?.accessToken!!
            val uploadSession = OneDriveRestApi.createUploadSession(accessToken, item)
            // Uploading through the session is not implemented
            TODO()
        } catch (ex: Exception) {
            ex.printStackTrace()
            // A failure fails the Deferred, so the caller can tell.
            throw ex
        }
    }

    override suspend fun download(
        id: String,
        filePath: String,
    ) = GlobalScope.async {
        // The token is awaited before the download URL is requested, and the value
        // TransferManager.queue returns becomes this deferred's result.
        val accessToken = ensureRefreshToken().await()
        val downloadUrl = OneDriveRestApi.getDownloadUrl(accessToken, id)
        TransferManager.queue(
            downloadUrl,
            mapOf(),
            filePath,
        )
    }

    override suspend fun getPlayUri(id: String) = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ensureRefreshToken().await()
        // A null download URL becomes an empty string instead of failing.
        OneDriveRestApi.getDownloadUrl(accessToken, id) ?: ""
    }

    override fun create(
        item: DriveItem
    ) = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ensureRefreshToken().await()

        // Only folders are created. Any other item returns false and makes no network call.
        if (item.isFolder) {
            OneDriveRestApi.createFolder(accessToken, item)
            true
        } else {
            false
        }
    }

    override fun delete(
        id: String,
    ) = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ensureRefreshToken().await()
        OneDriveRestApi.delete(accessToken, id)
    }

    /**
     * Sign-in finishes outside this call: AppAuth delivers the result through the PendingIntent,
     * which relaunches the same activity class. The caller then passes the AuthorizationResponse
     * to performTokenRequest.
     */
    override fun authenticate(activity: Activity): Boolean {
        try {
            val authRequestBuilder = AuthorizationRequest.Builder(
                serviceConfiguration,
                activity.getString(R.string.one_drive_client_id),
                "code",
                Uri.parse(activity.getString(R.string.one_drive_redirect_url))
            )
                .setScopes(
                    listOf(
                        "User.Read",
                        "offline_access",
                        "files.readwrite",
                        "Files.ReadWrite.All",
                        "email",
                        "openid",
                        "profile"
                    )
                )
            val authRequest = authRequestBuilder.build()

            authorizationService.performAuthorizationRequest(
                authRequest,
                PendingIntent.getActivity(
                    activity.applicationContext,
                    REQUEST_CODE,
                    Intent(activity, activity.javaClass),
                    0
                )
            )

            // The authorization result is not known yet, so false is returned here as well as on
            // failure.
            return false
        } catch (ex: Exception) {
            ex.printStackTrace()
            // The user is told why sign-in did not start, for example when no browser is present.
            Utils.toast(activity, ex.toString())
        }

        return false
    }

    override fun performTokenRequest(
        response: AuthorizationResponse,
    ) = CompletableDeferred<Unit>().apply {
        GlobalScope.launch(Dispatchers.IO) {
            // The callback assigns authState before the token exchange finishes, and the deferred
            // tells the caller when tokens are in it.
            tokenRequestCoroutine({ authState = it }, authorizationService, response, this@apply)
        }
    }

    override fun getItems(
        id: String?,
    ) = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ensureRefreshToken().await()
        // Each item gets the user last stored by getUserId.
        OneDriveRestApi.getItems(accessToken, id)
            .map { it.apply { user = this@OneDrive.user } }
    }

    override fun getStorageSpaces(
    ): Deferred<Pair<Long, Long>> = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ensureRefreshToken().await()
        OneDriveRestApi.getStorageQuota(accessToken)
    }
}

/**
 * Microsoft identity platform endpoints for personal and work accounts.
 */
private fun createServiceConfiguration() = AuthorizationServiceConfiguration(
    Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize"),
    Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/token")
)

/**
 * Exchanges the authorization code for tokens; the new AuthState is handed to onState and the deferred
 * completes once the tokens are in it.
 */
private fun tokenRequestCoroutine(
    onState: (AuthState) -> Unit,
    service: AuthorizationService,
    response: AuthorizationResponse,
    deferred: CompletableDeferred<Unit>,
) {
    // This state holds the authorization code but no tokens yet.
    val state = AuthState(response, null)
    // Because the state is published before the exchange, authState is non-null while the tokens
    // are still pending.
    onState(state)
    service.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, ex ->
        state.update(tokenResponse, ex)
        // update stores either the new tokens or the error, and an error also fails the deferred.
        if (ex != null) deferred.completeExceptionally(ex) else deferred.complete(Unit)
    }
}
