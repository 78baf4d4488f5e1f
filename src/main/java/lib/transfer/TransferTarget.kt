/*
 * Describes where downloaded bytes go. Subclasses supply the destination URI as a Future, the byte
 * to continue from, a buffer size, a write of a chunk at an offset, and a reset. Fields marked
 * @Expose are the ones Gson keeps when it filters by that annotation.
 */
package lib.transfer

import com.google.gson.annotations.Expose
import okhttp3.Response
import java.util.concurrent.Future

abstract class TransferTarget(@Expose val id: String, @Expose var name:String?) {
    @Expose var contentLength: Long = 0
    @Expose var isResuming = false
    @Expose var mimeType: String? = null
    @Expose var provider: String? = null
    @Expose var user: String? = null

    abstract fun getBufferSize(): Int
    abstract fun getUri(): Future<String>
    abstract fun getNextByte(): Long
    abstract fun write(offset: Long, count: Int, buffer: ByteArray): Long
    abstract fun reset()

    fun getErrorMessage(clazz: Class<*>, caller: String, response: Response) = "$clazz $caller status: ${response.code()} ${response.message()} ${response.body()?.string()}"
}
