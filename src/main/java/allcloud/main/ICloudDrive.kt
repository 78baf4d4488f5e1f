package allcloud.main

import allcloud.db.DriveItem
import android.app.Activity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import lib.transfer.TransferProgress
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Extends IDrive with web links, file transfers and AppAuth-based sign-in state.
 */
interface ICloudDrive: IDrive {
    fun getWebLink(id: String): Deferred<String>
    suspend fun download(id: String, targetPath: String): Deferred<TransferProgress>
    fun upload(driveItem: DriveItem) : Deferred<TransferProgress>

    var authState: AuthState?
    fun authenticate(act: Activity) : Boolean
    fun performTokenRequest(resp: AuthorizationResponse): Deferred<Unit>
    suspend fun ensureRefreshToken(): Deferred<String?>

    var user: String?
    fun getUserId(): Deferred<String>

    companion object {
        //returns deferred accessToken on finish
        suspend fun ensureFreshToken(authState: AuthState?, authService: AuthorizationService) = GlobalScope.async(Dispatchers.IO) {
            // Turns AppAuth's callback into a suspend call: it resumes with the access token, or
            // the callback's exception is rethrown on await; without an auth state it fails at once.
            suspendCoroutine<String> { cont ->
                authState?.performActionWithFreshTokens(authService) { accessToken, _, ex ->
                    if (ex == null) {
                        cont.resume(accessToken!!)
                    } else cont.resumeWithException(ex)
                } ?: cont.resumeWithException(IllegalStateException("Not signed in"))
            }
        }
    }
}
