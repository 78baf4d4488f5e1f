package lib.transfer

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

class FileTransferSource(id: String) : TransferSource(id) {
    private val executor = Executors.newCachedThreadPool()
    private val fileLength: Long
    private val fileInputStream: FileInputStream

    init {
        val file = File(getUri().get())
        fileLength = file.length()
        fileInputStream = FileInputStream(file);
    }

    override fun getUri() = executor.submit<String> { id }

    override fun getLength() = fileLength

    override fun getInputStream(offset: Long): InputStream {
        fileInputStream.skip(offset)
        return fileInputStream
    }
}
