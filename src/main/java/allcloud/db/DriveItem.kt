package allcloud.db

import allcloud.main.AccountManager
import allcloud.main.ICloudDrive
import allcloud.main.IDrive
import allcloud.main.LocalDrive
import allcloud.main.VirtualDrive
import android.os.Environment
import com.google.gson.annotations.Expose
import com.mellania.QKSMS.R
import com.orm.SugarRecord
import com.orm.dsl.Ignore
import com.orm.dsl.Unique
import java.io.File
import java.io.InputStream
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import lib.transfer.TransferProgress

/**
 * Stored through SugarRecord, with _id marked unique in the table; properties marked Ignore,
 * including the lazy delegates, are runtime-only and are not stored.
 */
open class DriveItem(_id: String = "", provider: String = "", isFolder: Boolean = false) : SugarRecord() {
    @Expose
    @Unique
    var _id = _id

    @Expose
    var parentId: String? = null

    @Expose
    val provider: String = provider

    @Expose
    val isFolder: Boolean = isFolder

    @Expose
    var name: String? = null

    @Expose
    var parentPath: String = ""

    @Expose
    var path: String = ""

    @Expose
    var mimeType: String? = null

    @Expose
    var size: Long? = null

    @Expose
    var thumbnail: String? = null

    @Expose
    var user: String? = null

    @Expose
    var created: Date? = null

    @Expose
    var modified: Date? = null

    @Ignore
    var getThumbnail: (suspend () -> String?)? = null

    @Ignore
    var inputStream: InputStream? = null

    @delegate:Ignore
    val drive: IDrive? by lazy {
        when (this.provider) {
            "Local Drive" -> LocalDrive()
            "Virtual Drive" -> VirtualDrive()
            else -> AccountManager.getAccount(this.provider, this.user)?.drive
        }
    }

    // Folders have no provider icon
    @delegate:Ignore
    val providerIcon by lazy {
        if (this.isFolder)
            0
        else
            when (this.provider) {
                "Google Drive" -> R.drawable.ic_google_drive
                "One Drive" -> R.drawable.ic_one_drive
                else -> R.drawable.ic_smartphone
            }
    }

    @delegate:Ignore
    val isImage by lazy { mimeType?.contains("image") ?: false }
    @delegate:Ignore
    val isVideo by lazy { mimeType?.contains("video") ?: false }
    @delegate:Ignore
    val isAudio by lazy { mimeType?.contains("audio") ?: false }

    fun getFolderItems(): Deferred<List<DriveItem>>{
        // Files and items whose drive cannot be resolved both get an already completed empty list,
        // so callers can await without null checks.
        return if (isFolder){
            drive?.getItems(_id) ?: CompletableDeferred(emptyList())
        } else {
            CompletableDeferred(emptyList())
        }
    }

    fun upload(items: List<DriveItem>) {
        // Only cloud drives upload; for local, virtual or unresolved drives the call does nothing,
        // and each item is handed over in order without waiting for a result.
        if (drive is ICloudDrive) {
            for (item in items) {
                (drive as ICloudDrive).upload(item)
            }
        }
    }

    fun createFolder(): Deferred<Boolean> {
        return if (isFolder) {
            // Throws when drive is null, unlike the other calls, which fall back to a completed
            // result.
            drive!!.create(this)
        } else {
            CompletableDeferred(false)
        }
    }

    suspend fun download(dir: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath): TransferProgress? {
        if (drive is ICloudDrive) {
            // A null name still yields a path, ending in "null".
            val destinationFile = "$dir/$name"
            // Names such as "../x" resolve outside dir and are rejected here, before any transfer
            // starts.
            if (!isInsideDir(dir, destinationFile)) {
                throw Exception("download errored! invalid file name: $name")
            }
            return (drive as ICloudDrive).download(_id, destinationFile).await()
        } else {
            // Non-cloud or unresolved drives throw instead of returning null.
            throw Exception("download errored! $drive")
        }
    }

    private fun isInsideDir(dir: String, filePath: String): Boolean {
        val base = File(dir).canonicalFile
        val target = File(filePath).canonicalFile
        // The added separator keeps base "/sdcard/Download" from matching "/sdcard/Download2/a"; a
        // path equal to dir itself also fails.
        return target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Falls back to a completed empty string when no drive resolves.
     */
    suspend fun getUri() = drive?.getPlayUri(_id) ?: CompletableDeferred("")

    fun remove(): Deferred<Boolean> {
        // The database row is deleted first, whatever the drive deletion returns.
        delete() //remove from db not local
        return drive?.delete(_id) ?: CompletableDeferred(false)
    }

    fun getWebLink(): Deferred<String?> {
        // Only cloud drives provide web links; all others get a completed null.
        return if (drive is ICloudDrive){
            (drive as ICloudDrive).getWebLink(_id)
        } else {
            CompletableDeferred(null)
        }
    }
}
