package lib.transfer

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class FileTransferTarget(id: String) : TransferTarget(id, null) {
    private val executor = Executors.newSingleThreadExecutor()
    // Opened on first use, so that a target rebuilt from its saved JSON (through the constructor below) has its id.
    private val file by lazy { File(getUri().get()) }
    /**
     * Opened in append mode, so a resumed transfer adds to the bytes already on disk.
     */
    private val fileStream by lazy { FileOutputStream(file, true) }

    private constructor() : this("")

    override fun getUri() = executor.submit<String> { id }

    /**
     * The resume point is the file's size. For example, 10000 bytes on disk means the transfer
     * continues at offset 10000.
     */
    override fun getNextByte() = file.length()

    override fun write(offset: Long, count: Int, bytes: ByteArray): Long {
        // Bytes always land at the end of the file. The return value is the next offset, so 4096
        // bytes at 8192 give 12288.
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
        // The transfer is over, so the executor's thread is let go.
        executor.shutdown()
    }
}
