package lib.transfer

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class FileTransferTarget(id: String) : TransferTarget(id, null) {
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var file: File
    private lateinit var fileStream: FileOutputStream

    init {
        file = File(getUri().get())
        contentLength = file.length()
        fileStream = FileOutputStream(file, true)
    }

    override fun getUri() = executor.submit<String> { id }

    override fun getNextByte() = file.length()

    override fun write(offset: Long, count: Int, bytes: ByteArray): Long {
        fileStream.write(bytes, 0, count)
        return offset + count
    }

    override fun getBufferSize() = 4096

    override fun reset() {
        try {
            fileStream.flush()
            fileStream.close()
        } catch (ignored: Exception) {
        }
    }
}
