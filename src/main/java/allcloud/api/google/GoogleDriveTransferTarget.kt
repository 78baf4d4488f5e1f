/*
 * Uploads a file to Google Drive in chunks through a resumable upload session. getUri opens the
 * session once and caches its URI, and write and getNextByte send their PUT requests to it. A
 * 200/201 reply ends the upload, and a 308 reply reports how many bytes are stored, which
 * parseNextByte turns into the next offset. Any other status calls reset, so the next getUri opens
 * a new session.
 */
package allcloud.api.google

import allcloud.db.DriveItem
import allcloud.main.AccountManager
import com.google.gson.annotations.Expose
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import lib.transfer.TransferTarget
import lib.utils.ThreadUtil
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class GoogleDriveTransferTarget(parentId: String, name: String, user: String) : TransferTarget(parentId, name) {
    /**
     * 获取上传地址
     */
    @Expose
    private var uri: String? = null
    private val client = OkHttpClient()
    /**
     * One thread runs every getUri task in order, so a second caller sees the URI cached by the
     * first instead of opening another session.
     */
    private val executor = ThreadUtil.singleThreadExecutor()

    private constructor() : this("", "", "")

    init {
        this.user = user
        this.name = name
    }

    override fun getBufferSize(): Int = 524288

    override fun getUri(): Future<String> {
        return executor.submit<String> {
            if (uri != null)
                return@submit uri

            val result = CompletableDeferred<String>()
            runBlocking {
                // A missing account or token makes accessToken null, and the !! below throws; the
                // caller gets this as an ExecutionException from Future.get.
                val accessToken = AccountManager.getAccount("Google Drive", user)?.drive?.ensureRefreshToken()?.await()
                val item = DriveItem()
                item.name = name
                item.parentId = id
                val sessionUri = GoogleDriveRestApi.createUploadSession(accessToken!!, item)
                uri = sessionUri
                result.complete(sessionUri)
            }
            result.getCompleted()
        }
    }

    override fun write(offset: Long, count: Int, byteArray: ByteArray): Long {
        // The Content-Range end is inclusive: offset 0, count 524288 and contentLength 1000000
        // give "bytes 0-524287/1000000". Only the first count bytes of byteArray are sent, because
        // the buffer can be longer than the chunk.
        val request = Request.Builder()
            .url(getUri().get(10, TimeUnit.SECONDS))
            .header("Content-Length", "$count")
            .header("Content-Range", "bytes $offset-${offset + count - 1}/$contentLength")
            .method("PUT", RequestBody.create(mediaType(), byteArray.take(count).toByteArray()))
            .build()
        client.newCall(request).execute().use { response ->
            return when (response.code()) {
                200, 201 -> contentLength
                // 308 means the chunk was stored but the upload is not finished, so the returned
                // value is the next offset to write.
                308 -> parseNextByte(response)
                else -> {
                    reset()
                    throw Exception(getErrorMessage(GoogleDriveTransferTarget::class.java, "write", response))
                }
            }
        }
    }

    override fun getNextByte(): Long {
        if (isResuming) {
            val request = Request.Builder()
                .url(getUri().get(10, TimeUnit.SECONDS))
                .header("Content-Length", "0")
                .header("Content-Range", "bytes */$contentLength")
                .method("PUT", RequestBody.create(mediaType(), ByteArray(0)))
                .build()
            client.newCall(request).execute().use { response ->
                return when (response.code()) {
                    200, 201 -> contentLength
                    308 -> parseNextByte(response)
                    else -> {
                        reset()
                        throw Exception(getErrorMessage(GoogleDriveTransferTarget::class.java, "getNextByte", response))
                    }
                }
            }
        }
        return 0
    }

    private fun parseNextByte(resp: Response): Long {
        val headerRange = resp.header("Range")
        // A Range of "bytes=0-524287" splits to "524287", which gives a next byte of 524288. With
        // no header, nothing is stored yet, so the result is 0.
        return if (headerRange != null) headerRange.split("-").last().toLong() + 1 else 0
    }

    /**
     * Drops the cached session so the next getUri opens a new one, and getNextByte returns 0 until
     * isResuming is set again.
     */
    override fun reset() {
        isResuming = false
        uri = null
    }

    private fun mediaType(): MediaType {
        return try {
            MediaType.get(mimeType)
        } catch (e: Exception) {
            MediaType.get("*/*")
        }
    }
}
