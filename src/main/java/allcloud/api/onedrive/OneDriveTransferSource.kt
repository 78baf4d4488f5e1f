/*
 * Streams a OneDrive file over HTTP. getUri resolves the file's play URL once through the
 * account's drive service and caches it in url, and getLength and getInputStream both request that
 * URL. getLength caches the size taken from Content-Length. getInputStream opens a ranged stream
 * from an offset and clears the cached URL on failure, so the next call resolves a new one.
 */
package allcloud.api.onedrive

import allcloud.main.AccountManager
import com.orhanobut.logger.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import lib.transfer.TransferSource
import lib.utils.ThreadUtil
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OneDriveTransferSource(id: String) : TransferSource(id) {
    var url: String? = null
        private set

    private val executor = ThreadUtil.singleThreadExecutor()
    private var headers = mapOf<String, String>()
    /**
     * Allows one retry of a failed client-error request. It is never set back to true, so the
     * retry happens at most once for this source.
     */
    private var retry: Boolean = true
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    private constructor() : this("")

    override fun getUri(): Future<String> {
        // The single-thread executor runs lookups in order, so later callers reuse the URL that
        // the first caller cached.
        return executor.submit<String> {
            if (url != null)
                return@submit url
            val result = CompletableDeferred<String>()
            runBlocking {
                val driveService = AccountManager.getAccount("One Drive", user)?.drive
                val playUri = driveService?.getPlayUri(id)?.await()
                result.complete(playUri!!)
            }
            result.getCompleted().also { url = it }
        }
    }

    override fun getLength(): Long {
        if (contentLength > 0) return contentLength

        val request = Request.Builder()
            .url(getUri().get(10, TimeUnit.SECONDS))
            .headers(Headers.of(headers))
            .build()
        val response = httpClient.newCall(request).execute()
        Logger.d("response: ${response.code()}")
        return if (response.isSuccessful) {
            // A missing Content-Length header gives 0, so the next call sends the request again.
            contentLength = response.header("Content-Length", "0")?.toLong() ?: 0
            response.close()
            contentLength
        } else
            throw Exception(getErrorMessage(response, "getLength"))
    }

    override fun getInputStream(offset: Long): InputStream {
        val request = Request.Builder()
            .url(getUri().get(10, TimeUnit.SECONDS))
            .headers(Headers.of(headers))
            .header("Accept-Encoding", "identity")
            .header("Range", "bytes=${offset}-")
            .header("Connection", "keep-alive")
            .build()
        val response = httpClient.newCall(request).execute()
        Logger.d("response: ${response.code()}")
        if (response.isSuccessful) {
            return response.body()?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        } else {
            url = null
            // A 4xx reply gets one retry with a newly resolved URL, because url was just cleared.
            if (retry && response.code() in 400..499) {
                retry = false
                response.close()
                return getInputStream(offset)
            }

            throw Exception(getErrorMessage(response, "getInputStream"))
        }
    }

    private fun getErrorMessage(response: Response, caller: String): String {
        return "${OneDriveTransferSource::class.java} $caller status: ${response.code()} ${response.message()} ${response.body()?.string()}"
    }
}
