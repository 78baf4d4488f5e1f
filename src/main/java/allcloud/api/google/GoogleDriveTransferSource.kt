/*
 * A TransferSource that reads a Google Drive file over HTTP. Its download URL is resolved by a
 * GoogleDriveUriCallable on a single-thread executor, which caches the result in url. getLength
 * and getInputStream each wait up to ten seconds for that URL. getLength caches the size it reads.
 * getInputStream requests bytes from a given offset and, after a first client error, clears the
 * cached URL and retries once.
 */
package allcloud.api.google

import com.google.gson.annotations.Expose

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import lib.transfer.TransferSource
import lib.utils.ThreadUtil

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

class GoogleDriveTransferSource : TransferSource {

    /**
     * With one thread, resolve calls run in turn, so once the first call stores url, the calls
     * queued behind it return that cached value.
     */
    private val executor: ExecutorService = ThreadUtil.singleThreadExecutor()

    @Expose
    var url: String? = null

    private var headers: Map<String, String> = emptyMap()

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()


    private constructor() : this("")

    constructor(id: String) : super(id)

    override fun getUri(): Future<String> {
        return executor.submit(GoogleDriveUriCallable(this))
    }

    /**
     * Never set back to true, so each instance gets at most one retry over its whole life.
     */
    private var retry: Boolean = true

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun getLength(): Long {
        // A stored 0 is not treated as known, so a file reported as 0 bytes is requested again on
        // every call.
        if (contentLength > 0) {
            return contentLength
        }

        // Each read of uri submits a new resolve; the wait throws TimeoutException if the URL
        // takes more than ten seconds.
        val request: Request = Request.Builder()
                .url(uri.get(10, TimeUnit.SECONDS))
                .headers(Headers.of(headers))
                .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful)
                throw Exception(
                        this.getErrorMessage(GoogleDriveTransferSource::class.java,
                                "getLength",
                                response))
            // A missing header reads as "0", and a non-numeric value throws NumberFormatException;
            // use closes the response either way.
            contentLength = response.header("Content-Length", "0")?.toLong() ?: 0L
        }

        return contentLength
    }

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun getInputStream(position: Long): InputStream {

        // Identity encoding keeps the server from compressing the body, so offsets match the
        // file's raw bytes; for example, position 1000 asks for byte 1000 through the end.
        val request: Request = Request.Builder()
                .url(uri.get(10, TimeUnit.SECONDS))
                .headers(Headers.of(headers))
                .header("Accept-Encoding", "identity")
                .header("Range", "bytes=$position-")
                .header("Connection", "keep-alive")
                .build()

        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            // Drop the cached URL and retry once on a client error
            url = null
            // Example: a first 403 sets retry to false, closes the response and recurses with url
            // cleared, so the URL is resolved afresh. A second 4xx, or any 5xx, throws, though url
            // is still cleared.
            if (retry) {
                val code = response.code()
                if (code in 400..499) {
                    retry = false
                    response.close()
                    return this.getInputStream(position)
                }
            }
            throw Exception(
                    this.getErrorMessage(GoogleDriveTransferSource::class.java, "getInputStream", response))
        }

        // The response is not closed here, so the caller owns the stream and closing it frees the
        // connection. A null body yields an empty stream.
        val stream: InputStream? = response.body()?.byteStream()
        return stream ?: ByteArrayInputStream(ByteArray(0))
    }


}
