/*
 * Reads a download over HTTP with OkHttp, sending the stored headers with each request. getLength
 * requests the resource once and caches its Content-Length in the inherited contentLength field.
 * getInputStream asks for the bytes from a given offset with a Range header and returns the open
 * body stream. The id serves as the URL and is handed out as a Future through the executor.
 */
package lib.transfer

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpTransferSource(id: String) : TransferSource(id) {
    private val executor = Executors.newCachedThreadPool()
    var headers: Map<String, String> = emptyMap()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    private constructor() : this("")

    override fun getUri() = executor.submit<String> { id }

    override fun getLength(): Long {
        // Only a cached length above zero skips the request, so a server that reports 0 is asked
        // again on every call.
        if (contentLength > 0) return contentLength

        val request = Request.Builder()
            .url(getUri().get())
            .headers(Headers.of(headers))
            .build()

        httpClient.newCall(request).execute().run {
            if (!isSuccessful) throw Exception(getErrorMessage("getLength"))

            // A missing Content-Length header is read as 0.
            contentLength = header("Content-Length", "0")?.toLong() ?: 0
            close()

            return contentLength
        }
    }

    private fun Response.getErrorMessage(caller: String) = "${HttpTransferSource::class.java} $caller status: ${code()} ${message()} ${body()?.string()}"

    override fun getInputStream(offset: Long): InputStream {
        val request = Request.Builder()
            .url(getUri().get())
            .headers(Headers.of(headers))
            .header("Accept-Encoding", "identity")
            .header("Range", "bytes=$offset-")
            .header("Connection", "keep-alive")
            .build()

        httpClient.newCall(request).execute().run {
            if (!isSuccessful) throw Exception(getErrorMessage("getInputStream"))
            // A server that ignores the range sends the whole file (200, not 206), so the bytes already written are skipped.
            if (offset > 0 && code() == 200) body()?.source()?.skip(offset)

            // A response with no body yields an empty stream.
            return body()?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        }
    }

}
