/*
 * Runs TransferManager end to end under Robolectric against a local MockWebServer that serves a
 * fixed 300,000-byte array, then checks the bytes on disk and the Transfer row found by the target
 * path. Throttled responses let a test catch a download part-way, then cancel, pause, resume or
 * play it, and the Range headers the server records show where a resume asked to start. Each test
 * gets its own server, started either by serveContent or directly after queueing responses, and
 * stop shuts it down afterwards. DownloadService is driven through start intents and direct
 * onStartCommand calls.
 */
package lib.transfer

import allcloud.api.google.GoogleDriveTransferSource
import allcloud.waitFor
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import lib.downloader.service.DownloadService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val dir = context.cacheDir
    /**
     * Each value is i*7 truncated to a byte, so index 37 holds 3 (259 - 256). Neighbouring bytes
     * differ, so a resume at the wrong offset shows up in the comparison.
     */
    private val content = ByteArray(300_000) { (it * 7).toByte() }
    private val server = MockWebServer()

    /**
     * Serves content from the byte a Range header asks for (or, for a server that ignores ranges, all of it), slowly,
     * so that a transfer can be caught half-way.
     */
    private fun serveContent(bytesPerTenthSecond: Long, honoursRange: Boolean = true) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the open form bytes=N- is read. For example, "bytes=20000-" gives from
                // 20000 and a 280,000-byte body. With honoursRange false, every request gets the
                // whole array.
                val from = if (!honoursRange) 0 else request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // A request starting at 0 gets 200, so only a real resume is answered with 206.
                return MockResponse().setResponseCode(if (from > 0) 206 else 200)
                    .setBody(Buffer().write(content, from, content.size - from))
                    .throttleBody(bytesPerTenthSecond, 100, TimeUnit.MILLISECONDS)
            }
        }
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    /** Starts a slow HTTP download into the named file and waits until part of it is written. */
    private fun startSlowDownload(name: String, written: Int, honoursRange: Boolean = true): File {
        // 10,000 bytes per 100 ms is about 100,000 bytes a second, so the whole file takes about
        // three seconds and leaves time to interrupt it.
        serveContent(10_000, honoursRange)
        val target = File(dir, name)
        TransferManager.queue(server.url("/file.bin").toString(), mapOf(), target.path)
        // Waiting for more than `written` bytes on disk guarantees a partial file before the
        // caller interrupts it.
        waitFor(20) { target.length() > written }
        return target
    }

    @Test
    fun copiesALocalFileToAnotherPath() {
        val source = File(dir, "source.bin").apply { writeBytes(content) }
        val target = File(dir, "target.bin")

        // Blocks on the first completion emission, so the checks below see the finished file and
        // row.
        TransferManager.queue(FileTransferSource(source.path), FileTransferTarget(target.path)).onComplete.blockingFirst()

        assertArrayEquals(content, target.readBytes())
        val row = Transfer.getByFilePath(target.path)
        // States are stored as enum ordinals, so rows are compared by ordinal.
        assertEquals(TransferStates.COMPLETED.ordinal, row.state)
        assertEquals(source.path, row.uriSource)
    }

    @Test
    fun aCancelledDownloadResumesWhereTheFileStands() {
        val target = startSlowDownload("download.bin", 20_000)

        val row = Transfer.getByFilePath(target.path)
        TransferManager.cancel(row)
        // Cancelling puts the row back to QUEUED, which is the state resume later picks up.
        assertEquals(TransferStates.QUEUED.ordinal, Transfer.getByFilePath(target.path).state)
        // Gives bytes already in flight time to land, so stoppedAt is the final length the resume
        // must start from.
        Thread.sleep(500)
        val stoppedAt = target.length()
        assertTrue(stoppedAt < content.size)

        TransferManager.resume(Transfer.getByFilePath(target.path)).onComplete.blockingFirst()

        assertArrayEquals(content, target.readBytes())
        // The resume must ask for exactly the bytes after the partial file. takeRequestWithRange
        // gives null if no such request was recorded, and this assertion then fails.
        assertEquals("bytes=$stoppedAt-", server.takeRequestWithRange(stoppedAt))
    }

    @Test
    fun aResumeFromAServerThatIgnoresTheRangeSkipsWhatIsWritten() {
        // This server answers 200 with the whole array whatever the Range header says.
        val target = startSlowDownload("whole.bin", 20_000, honoursRange = false)
        TransferManager.cancel(Transfer.getByFilePath(target.path))
        Thread.sleep(500)

        TransferManager.resume(Transfer.getByFilePath(target.path)).onComplete.blockingFirst()

        // The prefix already written must not be appended a second time, because an appended
        // prefix would make the file longer than content.
        assertArrayEquals(content, target.readBytes())
    }

    /**
     * Drains recorded requests in order, skipping the first download and any others, until one
     * carries the wanted Range. A one-second wait with nothing recorded ends the search with null.
     */
    private fun MockWebServer.takeRequestWithRange(from: Long): String? {
        while (true) {
            val request = takeRequest(1, TimeUnit.SECONDS) ?: return null
            if (request.getHeader("Range") == "bytes=$from-") return request.getHeader("Range")
        }
    }

    @Test
    fun aSourceThatKeepsFailingEndsErroredWithItsMessage() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("broken"))
        // Four 500s in all, one attempt plus three retries, which the request count below pins
        // down.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(500).setBody("broken")) }
        // No dispatcher is set, so MockWebServer serves the enqueued responses in order.
        server.start()
        val target = File(dir, "never.bin")

        val error = TransferManager.queue(server.url("/missing").toString(), mapOf(), target.path).onError.blockingFirst()

        assertEquals(4, server.requestCount)
        val row = Transfer.getByFilePath(target.path)
        assertEquals(TransferStates.ERRORED.ordinal, row.state)
        // The row's error text must keep both the status and the response body. The text is also
        // used as the assertion message.
        assertTrue(row.errorMsg, row.errorMsg.contains("status: 500") && row.errorMsg.contains("broken"))
        assertTrue(error.message!!.contains("broken"))

        // A source whose address cannot be looked up fails before any request, and says so too.
        val unresolved = GoogleDriveTransferSource("gone").apply { user = "nobody@example.com" }
        // test() subscribes without blocking, so waitFor polls until the single error arrives.
        val lookup = TransferManager.queue(unresolved, FileTransferTarget(File(dir, "gone.bin").path)).onError.test()
        waitFor { lookup.valueCount() == 1 }
        // The failure reaches onError wrapped in an ExecutionException.
        assertTrue(lookup.values().single() is ExecutionException)
    }

    @Test
    fun theDownloadServiceQueuesItsIntentAndPostsANotification() {
        // 100,000 bytes per 100 ms finishes the file in about 0.3 seconds.
        serveContent(100_000)
        val target = File(dir, "service.bin")
        // The service reads url, headers (as a JSON object string) and filePath from the start
        // intent.
        val intent = Intent(context, DownloadService::class.java)
            .putExtra("url", server.url("/file.bin").toString())
            .putExtra("headers", "{\"X-Test\":\"1\"}")
            .putExtra("filePath", target.path)
        // startCommand(0, 1) passes the intent to onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()

        // The safe call is needed because the row may not exist yet when polling starts.
        waitFor(20) { Transfer.getByFilePath(target.path)?.state == TransferStates.COMPLETED.ordinal }
        assertArrayEquals(content, target.readBytes())
        // The header from the JSON extra must reach the server on the first request.
        assertEquals("1", server.takeRequest().getHeader("X-Test"))
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun theNotificationsPauseAndPlayKeysStopAndRestartEveryDownload() {
        val target = startSlowDownload("paused.bin", 10_000)
        // The service is created without a start intent. The key events below are delivered by
        // calling onStartCommand directly.
        val service = Robolectric.buildService(DownloadService::class.java).create().get()

        // 127 is KeyEvent.KEYCODE_MEDIA_PAUSE, sent as a plain int extra. Pausing leaves the row
        // QUEUED and the file still partial.
        service.onStartCommand(Intent(context, DownloadService::class.java).putExtra(Intent.EXTRA_KEY_EVENT, 127), 0, 1)
        assertEquals(TransferStates.QUEUED.ordinal, Transfer.getByFilePath(target.path).state)
        assertTrue(target.length() < content.size)

        // 126 is KeyEvent.KEYCODE_MEDIA_PLAY, which must bring the paused download to completion.
        // The longer wait covers the rest still coming at the throttled rate.
        service.onStartCommand(Intent(context, DownloadService::class.java).putExtra(Intent.EXTRA_KEY_EVENT, 126), 0, 2)
        waitFor(60) { Transfer.getByFilePath(target.path).state == TransferStates.COMPLETED.ordinal }
        assertArrayEquals(content, target.readBytes())
    }
}
