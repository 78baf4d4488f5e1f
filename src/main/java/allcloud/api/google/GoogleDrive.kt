/*
 * Connects the app's cloud-drive interface to Google Drive. It signs the user in with AppAuth,
 * keeps the resulting AuthState, and turns listing, folder creation, deletion, download and quota
 * requests into GoogleDriveRestApi calls. The order matters: authenticate opens the browser, and
 * the redirect returns to the same activity class. The caller then hands the AuthorizationResponse
 * to performTokenRequest, which fills authState. Most other methods dereference authState with !!,
 * so they throw until that has happened. Results come back as Deferred values, mostly computed in
 * GlobalScope on the IO dispatcher; transfer sources and targets are built at once from DriveItem
 * fields.
 */
package allcloud.api.google

import allcloud.db.DriveItem
import allcloud.main.ICloudDrive
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.api.client.json.jackson2.JacksonFactory
import com.mellania.QKSMS.R
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import lib.transfer.TransferManager
import lib.transfer.TransferProgress
import lib.transfer.TransferSource
import lib.transfer.TransferTarget
import lib.utils.Utils
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

class GoogleDrive(val context: Context) : ICloudDrive {
    /**
     * Null until performTokenRequest runs or a caller assigns it. getItems fails its deferred when
     * it is null; methods that use !! throw instead.
     */
    override var authState: AuthState? = null
    /**
     * Filled by getUserId and copied onto every item that getItems returns.
     */
    override var user: String? = null
    /**
     * Built once, on first use, from fixed Google OAuth endpoints and shared by every
     * authorization request.
     */
    val serviceConfiguration: AuthorizationServiceConfiguration by lazy {
        AuthorizationServiceConfiguration(
                Uri.parse("https://accounts.google.com/o/oauth2/auth"), /* auth endpoint */
                Uri.parse("https://www.googleapis.com/oauth2/v4/token"), /* token endpoint */
                null,
                Uri.parse("https://accounts.google.com/o/oauth2/revoke"))
    }

    /**
     * One service per drive, created on first use and shared by sign-in, code exchange and token
     * refresh.
     */
    val authorizationService: AuthorizationService by lazy {
        AuthorizationService(context)
    }

    companion object {
        private const val APP_DATA_FOLDER = "appDataFolder"
        var FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        /**
         * Request code of the PendingIntent that brings the authorization result back to the
         * activity.
         */
        private var REQUEST_CODE = 555
        private const val REQUEST_CODE_USER_RECOVERABLE = 444;

    }

    private val APPLICATION_NAME = "Google Drive API Java Quickstart"
    private val JSON_FACTORY = JacksonFactory.getDefaultInstance()
    private val TOKENS_DIRECTORY_PATH = "tokens"
    private val SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.metadata.readonly")
    private val CREDENTIALS_FILE_PATH = "/credentials.json"

    /**
     * Delegates to the shared helper with this drive's state, so it needs authState to be set.
     */
    override suspend fun ensureRefreshToken(): Deferred<String> {
        return ICloudDrive.ensureFreshToken(authState!!, authorizationService)
    }

    override suspend fun createTransferSource(item: DriveItem): Deferred<out TransferSource> {
        // The lambda is invoked immediately, so the returned deferred is already complete when it
        // is returned.
        return CompletableDeferred<TransferSource>({
            GoogleDriveTransferSource(item._id).apply {
                provider = item.provider
                user = item.user
                name = item.name
                // A missing size becomes 0, so the transfer then reports no known length.
                contentLength = item.size ?: 0
            }
        }());
    }

    override suspend fun createTransferTarget(item: DriveItem): Deferred<out TransferTarget> {
        return CompletableDeferred<TransferTarget>({
            // A missing parent or name becomes an empty string; a missing user throws
            // NullPointerException here.
            GoogleDriveTransferTarget(item.parentId
                    ?: "", item.name
                    ?: "", item.user!!).apply {
                mimeType = item.mimeType
                provider = item.provider
            }
        }())
    }

    /**
     * Refreshes the token if needed, then puts it in the query string so the URL works without
     * headers. For example, id "abc" and token "t" give .../files/abc?alt=media&access_token=t;
     * alt=media asks for the file content rather than its metadata. Neither value is URL-encoded
     * by replace.
     */
    override suspend fun getPlayUri(id: String): Deferred<String> {
        return GlobalScope.async {
            val accesToken = ICloudDrive.ensureFreshToken(authState!!, authorizationService).await()
            val url = "https://www.googleapis.com/drive/v3/files/{fileId}?alt=media&access_token={accessToken}"
                    .replace("{fileId}", id)
                    .replace("{accessToken}", accesToken)

            url
        }
    }

    /**
     * Only starts the browser flow and does not wait for the user. The authorization result is
     * delivered later through the PendingIntent.
     */
    override fun authenticate(activity: Activity): Boolean {
        try {
            val clientId: String = activity.getString(R.string.google_client_id)

            // The resource string is used as a custom scheme; a value "x" gives the redirect
            // "x:/oauth2callback".
            val redirectUri = Uri.parse(activity.getString(R.string.google_redirect_url) + ":/oauth2callback")
            val builder = AuthorizationRequest.Builder(serviceConfiguration,
                    clientId,
                    ResponseTypeValues.CODE,
                    redirectUri)
            builder.setScopes(
                    listOf(
                            "https://www.googleapis.com/auth/drive.appdata",
                            "https://www.googleapis.com/auth/drive.readonly",
                            "https://www.googleapis.com/auth/drive.appfolder",
                            "https://www.googleapis.com/auth/drive.file",
                            "https://www.googleapis.com/auth/drive.install",
                            "https://www.googleapis.com/auth/drive.metadata",
                            "https://www.googleapis.com/auth/drive.metadata.readonly",
                            "https://www.googleapis.com/auth/drive.scripts",
                            "https://www.googleapis.com/auth/drive.apps.readonly",
                            "profile",
                            "email",
                            "openid")
            )
            val authRequest = builder.build()
            // Targets the calling activity's own class, so that class must pass the returned
            // response on to performTokenRequest.
            val postAuthorizationIntent = Intent(activity, activity.javaClass)
            val pendingIntent = PendingIntent.getActivity(activity.applicationContext, REQUEST_CODE, postAuthorizationIntent, 0)

            authorizationService.performAuthorizationRequest(
                    authRequest,
                    pendingIntent
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            // The user is told why sign-in did not start, for example when no browser is present.
            Utils.toast(activity, ex.toString())
        }

        // Returns false whether the request started or failed, since sign-in only completes after
        // the redirect.
        return false
    }

    override fun getWebLink(id: String): Deferred<String> {
        TODO("not implemented")
    }

    /**
     * Uses the stored access token without refreshing it, so it needs performTokenRequest to have
     * completed.
     */
    override fun getUserId(): Deferred<String> = GlobalScope.async(Dispatchers.IO) {
        user = GoogleDriveRestApi.getUserEmail(authState?.accessToken!!)
        user!!
    }

    override fun upload(item: DriveItem): Deferred<TransferProgress> = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ICloudDrive.ensureFreshToken(authState!!, authorizationService).await()

        GoogleDriveRestApi.createUploadSession(accessToken, item)


        TODO()
    }

    /**
     * The media URL already carries the token, which is why the transfer is queued with an empty
     * header map.
     */
    override suspend fun download(id: String, filePath: String): Deferred<TransferProgress> {
        return GlobalScope.async(Dispatchers.IO) {

            val url = getPlayUri(id).await()

            return@async TransferManager.queue(url, mapOf(), filePath)
        }
    }

    /**
     * Only folders are sent to the API; any other item still triggers a token refresh and then
     * yields false. True means createFolder returned without throwing.
     */
    override fun create(item: DriveItem): Deferred<Boolean> {
        return GlobalScope.async(Dispatchers.IO) {
            val accessToken = ICloudDrive.ensureFreshToken(authState!!, authorizationService).await()

            if (item.isFolder) {
                GoogleDriveRestApi.createFolder(accessToken, item)

                return@async true
            }

            return@async false
        }
    }

    /**
     * The result is whatever deleteFile reports; a missing authState throws before any request is
     * made.
     */
    override fun delete(id: String): Deferred<Boolean> = GlobalScope.async(Dispatchers.IO) {
        val accessToken = ICloudDrive.ensureFreshToken(authState!!, authorizationService).await()

        return@async GoogleDriveRestApi.deleteFile(accessToken, id)
    }

    /**
     * Reuses an existing state so that earlier tokens are kept, or else builds one from the
     * response. The launch only starts the request; the deferred completes inside the callback,
     * once state.update has stored either the new tokens or the error.
     */
    override fun performTokenRequest(response: AuthorizationResponse): Deferred<Unit> {
        val deferred: CompletableDeferred<Unit> = CompletableDeferred<Unit>()
        GlobalScope.launch(Dispatchers.IO) {
            val state = authState ?: AuthState(response, null)
            authState = state
            // Exchange the authorization code for tokens and store them in the auth state
            authorizationService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, ex ->
                state.update(tokenResponse, ex)
                if (ex != null) {
                    deferred.completeExceptionally(ex)
                } else {
                    deferred.complete(Unit)
                }
            }
        }

        return deferred
    }

    override fun getItems(id: String?): Deferred<List<DriveItem>> {
        val deferred = CompletableDeferred<List<DriveItem>>()
        // When authState is null the lambda never runs and the returned deferred fails at once.
        authState?.performActionWithFreshTokens(authorizationService) { accessToken, idToken, ex ->
            if (ex != null) {
                ex.printStackTrace()
                // Stops here so a failed refresh never reaches the file request.
                deferred.completeExceptionally(ex);
                return@performActionWithFreshTokens
            }

            // The child list is fetched off the callback's thread, which may be the main thread after
            // a token refresh; each item carries this drive's user so that it finds its drive again.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    deferred.complete(GoogleDriveRestApi.getFiles(accessToken!!, id).onEach { it.user = user })
                } catch (e: Exception) {
                    deferred.completeExceptionally(e)
                }
            }
        } ?: deferred.completeExceptionally(IllegalStateException("Not signed in"))

        return deferred
    }

    /**
     * Reads the stored token without refreshing it. Any failure, including a missing token, is
     * printed and yields (0, 0) instead of an exception.
     */
    override fun getStorageSpaces(): Deferred<Pair<Long, Long>> {
        return GlobalScope.async(Dispatchers.IO) {
            try {
                val accessToken = authState?.accessToken!!

                return@async GoogleDriveRestApi.getStorageQuota(accessToken)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return@async Pair(0L, 0L)
        }
    }

}
