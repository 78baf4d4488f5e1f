/*
 * Runs the drive operations of a signed-in account once per provider name. Each test seeds that
 * provider's map on the cloud fixture with cloud.put, and afterwards reads the map back to see
 * what the operation changed. Every test signs in through signIn and then works through
 * account.drive and DriveItem calls, blocking on their results with runBlocking, blockingFirst or
 * waitFor.
 */
package allcloud.api

import allcloud.CloudTestBase
import allcloud.waitFor
import allcloud.db.Account
import allcloud.db.DriveItem
import allcloud.main.TransferUtil
import allcloud.standin.CloudStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import lib.transfer.TransferStates
import lib.transfer.Transfer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters

/**
 * The drive jobs of a signed-in account, for each provider, against the stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class CloudDriveTest(private val provider: String) : CloudTestBase() {

    companion object {
        /**
         * Each array is one constructor call, so every test runs twice and is labelled with the
         * provider name.
         */
        @JvmStatic
        @Parameters(name = "{0}")
        fun providers() = listOf(arrayOf("Google Drive"), arrayOf("One Drive"))
    }

    /**
     * A getter, so it reads the cloud fixture each time a test touches it.
     */
    private val store get() = if (provider == "Google Drive") cloud.google else cloud.oneDrive
    /**
     * 1,200,000 bytes, larger than one upload chunk for either provider (see
     * uploadsALocalFileInSeveralChunks).
     */
    private val content = ByteArray(1_200_000) { (it % 251).toByte() }

    /**
     * The account's top folder: a folder item named "/" and tied to the account's user, used both
     * as a parent and as a copy target.
     */
    private fun root(account: Account) = DriveItem("", provider, true).apply { name = "/"; user = account.user }

    @Test
    fun listsTheRootAndASubfolderWithFoldersFirst() {
        cloud.put(store, CloudStandIn.ROOT, "b.txt", "bee".toByteArray(), "text/plain")
        val folder = cloud.put(store, CloudStandIn.ROOT, "A")
        cloud.put(store, folder, "c.txt", "sea".toByteArray(), "text/plain")
        // More than a page of the service's listing.
        val many = (1..250).map { "f$it.txt" }.onEach { cloud.put(store, folder, it, ByteArray(1), "text/plain") }
        val account = signIn(provider)

        // Passing null lists the root, and the result holds only its two direct entries.
        val items = runBlocking { account.drive!!.getItems(null).await() }
        // "A" was added after "b.txt" yet comes first, because folders are listed before files.
        assertEquals(listOf("A", "b.txt"), items.map { it.name })
        assertEquals(3L, items[1].size)
        // The expected order is c.txt, then f1 to f250 as created. That is not name order (f10
        // would sort before f2), so every page must be fetched and joined in the order the service
        // returns.
        assertEquals(listOf("c.txt") + many, runBlocking { items[0].getFolderItems().await() }.map { it.name })
    }

    @Test
    fun createsAFolderAndDeletesAnItem() {
        val doomed = cloud.put(store, CloudStandIn.ROOT, "old.txt", "x".toByteArray(), "text/plain")
        val account = signIn(provider)
        val root = root(account)
        // The new folder carries the root's id and path as its parent, so createFolder knows where
        // to make it.
        val folder = DriveItem("/New", provider, isFolder = true).apply {
            user = account.user; parentId = root._id; parentPath = root.path; name = "New"
        }

        assertTrue(runBlocking { folder.createFolder().await() })
        // Matching folder._id against the stored entry shows that createFolder wrote the service's
        // id back into the item.
        assertTrue(store.values.any { it.name == "New" && it.folder && it.id == folder._id })

        val item = runBlocking { account.drive!!.getItems(null).await() }.first { it.name == "old.txt" }
        assertTrue(runBlocking { item.remove().await() })
        // The entry is gone under the id cloud.put returned, so remove deleted it on the service.
        assertNull(store[doomed])
    }

    @Test
    fun uploadsALocalFileInSeveralChunks() {
        val account = signIn(provider)
        val local = File(activity.cacheDir, "photo.bin").apply { writeBytes(content) }
        val item = DriveItem(local.path, "Local Drive").apply { name = local.name; size = local.length() }

        // The copy runs in the background, hence the long wait that follows.
        TransferUtil.copy(activity, listOf(item), root(account))

        waitFor(60) { store.values.any { it.name == "photo.bin" } }
        assertArrayEquals(content, store.values.first { it.name == "photo.bin" }.bytes)
        // Worked bound with the chunk sizes expected here. Google Drive: 1,200,000 / 524,288 = 2,
        // plus 1 gives at least 3 requests. One Drive: 1,200,000 / 327,680 = 3, plus 1 gives 4.
        // Other requests, such as those made during sign-in, also count, so only a lower bound is
        // checked.
        val chunk = if (provider == "Google Drive") 512 * 1024 else 320 * 1024
        assertTrue(cloud.server.requestCount >= content.size / chunk + 1)
    }

    @Test
    fun downloadsAFileAndResolvesItsPlayUri() {
        val id = cloud.put(store, CloudStandIn.ROOT, "song.mp3", content, "audio/mpeg")
        val account = signIn(provider)
        val item = runBlocking { account.drive!!.getItems(null).await() }.single()
        val dir = File(activity.cacheDir, "Download").apply { mkdirs() }

        // download's result exposes onComplete, and blockingFirst waits for its first emission
        // before the file is read.
        runBlocking { item.download(dir.path) }!!.onComplete.blockingFirst()

        assertArrayEquals(content, File(dir, "song.mp3").readBytes())
        // The finished download is also recorded as a Transfer, looked up here by its local path.
        assertEquals(TransferStates.COMPLETED.ordinal, Transfer.getByFilePath(File(dir, "song.mp3").path).state)
        // The play URI must contain the item's service id.
        assertTrue(runBlocking { item.getUri().await() }.contains(id))
    }
}
