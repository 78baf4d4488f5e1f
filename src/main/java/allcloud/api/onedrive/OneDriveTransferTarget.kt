/*
 * Uploads a file to OneDrive in chunks through a resumable upload session. getUri creates the
 * session once on a single-thread executor and caches its URL in uploadUri. getNextByte and write
 * each wait up to ten seconds for that URL. getNextByte asks the session where to resume, and
 * write sends one PUT per chunk. Any unexpected status calls reset, which clears the session
 * before the exception is thrown.
 */
package allcloud.api.onedrive

import allcloud.db.DriveItem
import allcloud.main.AccountManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.orhanobut.logger.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import lib.transfer.TransferTarget
import lib.utils.ThreadUtil
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Upload DriveItem to One Drive
 */
class OneDriveTransferTarget : TransferTarget {
    // Upload session URL, serialized as "uri"
    @Expose
    @SerializedName("uri")
    var uploadUri: String? = null
    private val client = OkHttpClient()
    /**
     * One worker thread runs every getUri task in order, so a later call sees the URL cached by an
     * earlier one instead of opening a second session.
     */
    private val executor: ExecutorService

    constructor(parentPath: String, name: String, user: String) : super(parentPath, name) {
        this.user = user
        this.name = name
        executor = ThreadUtil.singleThreadExecutor()
    }

    private constructor() : this("", "", "") {}

    /**
     * 327,680 bytes per chunk.
     */
    override fun getBufferSize(): Int = 320 * 1024

    override fun getUri(): Future<String> = executor.submit(Callable<String> {
            val current = uploadUri
            if (current != null) {
                return@Callable current
            } else {
                val deferred = CompletableDeferred<String>()
                // runBlocking waits for the token refresh and session creation; the !! throws if
                // no account exists for this user or no token comes back, which fails the returned
                // Future.
                runBlocking {
                    deferred.complete(
                        OneDriveRestApi.createUploadSession(
                            AccountManager.getAccount(
                                "One Drive",
                                user
                            )?.let { it.drive?.ensureRefreshToken()?.await() }!!,
                            DriveItem().also {
                                it.name = name
                                // The session is created for an item named name under the parent
                                // path taken from id.
                                it.parentPath = id
                            }
                        ).also { uploadUri = it }
                    )
                }
                return@Callable deferred.getCompleted()
            }
        })

    override fun getNextByte(): Long {
            // Only a resumed upload asks the server; a fresh upload starts at byte 0.
            return if (isResuming) {
                val request = Request.Builder()
                    .url(getUri().get(10, TimeUnit.SECONDS))
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.code() == 200) {
                        parseNextByte(response)
                    } else {
                        // A non-200 status drops the session so the next getUri opens a new one.
                        reset()
                        throw Exception(getErrorMessage(OneDriveTransferTarget::class.java, "getNextByte", response))
                    }
                }
            } else {
                0
            }
        }

    private val mediaType: MediaType
        get() {
            return try {
                MediaType.get(mimeType)
            } catch (e: Exception) {
                MediaType.get("*/*")
            }

        }

    private fun parseNextByte(response: Response): Long {
        val body = response.body()?.string();
        Logger.d("1111 OneDrive.parseNextByte: $body")
        val json = Gson().fromJson(body, JsonObject::class.java)
        val ranges = json.get("nextExpectedRanges").asJsonArray
        // Takes the start of the first expected range, e.g. "327680-" splits to 327680.
        return ranges[0].asString.split("-").first().toLong()
    }

    override fun write(offset: Long, length: Int, buffer: ByteArray): Long {
        // For offset 0, length 327680 and contentLength 1000000 the range header is "bytes
        // 0-327679/1000000"; only the first length bytes of buffer are sent.
        val request = Request.Builder()
            .url(getUri().get(10, TimeUnit.SECONDS))
            .header("Content-Length", "$length")
            .header(
                "Content-Range",
                "bytes $offset-${offset + length - 1}/$contentLength"
            )
            .method("PUT", RequestBody.create(mediaType, buffer.take(length).toByteArray()))
            .build()

        return client.newCall(request).execute().use { response ->
            when (response.code()) {
                // The final chunk completes the upload, so the full content length is returned as
                // the next byte.
                200, 201 -> {
                    contentLength
                }
                // A middle chunk was accepted, and the server's next expected offset becomes the
                // return value.
                202 -> {
                    parseNextByte(response)
                }
                else -> {
                    reset()
                    throw Exception(getErrorMessage(OneDriveTransferTarget::class.java, "write", response))
                }
            }
        }
    }

    override fun reset() {
        isResuming = false
        uploadUri = null
    }
}
