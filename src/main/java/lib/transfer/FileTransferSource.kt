package lib.transfer

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

class FileTransferSource(id: String) : TransferSource(id) {
    private val executor = Executors.newCachedThreadPool()
    // Opened on first use, so that a source rebuilt from its saved JSON (through the constructor below) has its id.
    private val file by lazy { File(getUri().get()) }
    private val fileInputStream by lazy { FileInputStream(file) }

    private constructor() : this("")

    override fun getUri() = executor.submit<String> { id }

    override fun getLength() = file.length()

    /**
     * One lazily opened stream serves every call, and skip counts from the stream's current
     * position, not from the start of the file.
     */
    override fun getInputStream(offset: Long): InputStream {
        fileInputStream.skip(offset)
        return fileInputStream
    }
}
