/*
 * Drives the sign-in flow for each provider through CloudTestBase's authorization helpers. A
 * completed sign-in must store the account with the quota reported by the cloud fixture. A refused
 * or failed one must store nothing and leave the handle returned by AccountManager.add cancelled.
 */
package allcloud.api

import allcloud.CloudTestBase
import allcloud.db.Account
import allcloud.main.AccountManager
import allcloud.waitFor
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : CloudTestBase() {

    @Test
    fun googleSignInSavesTheAccountWithItsQuota() {
        val account = signIn("Google Drive")
        assertEquals(cloud.googleUser, account.user)
        assertEquals(cloud.capacity, Account.get("Google Drive", cloud.googleUser)!!.spaceTotal)
    }

    @Test
    fun oneDriveSignInSavesTheAccountWithItsQuota() {
        val account = signIn("One Drive")
        assertEquals(cloud.oneDriveUser, account.user)
        assertEquals(cloud.capacity, Account.get("One Drive", cloud.oneDriveUser)!!.spaceTotal)
    }

    @Test
    fun aRefusedOrFailedSignInLeavesNoAccountAndEndsTheWait() {
        val refused = AccountManager.add(activity, "Google Drive")
        startedAuthorizationRequest()
        redirect(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent())
        // The sleep and idle give any background work time to run, so the empty account list is
        // not just a race that was checked too early.
        Thread.sleep(500)
        idle()
        assertTrue(Account.all.isEmpty())
        assertTrue(refused.isCancelled)

        // The token exchange cannot reach the network.
        val failed = AccountManager.add(activity, "One Drive")
        val request = startedAuthorizationRequest()
        // Shutting the server down before the redirect makes the token exchange fail, not the
        // authorization step.
        cloud.shutdown()
        redirect(AuthorizationResponse.Builder(request).setAuthorizationCode("code").setState(request.state).build().toIntent())
        // This failure comes back from a network attempt, so the test waits for it rather than
        // checking once.
        waitFor { failed.isCancelled }
        assertTrue(Account.all.isEmpty())
    }
}
