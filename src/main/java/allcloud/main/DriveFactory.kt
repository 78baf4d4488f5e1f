/*
 * Maps a provider name to a new IDrive, and the cloud drives get Bootstrap.context. Unknown names,
 * including null, throw an Exception naming the value.
 */
package allcloud.main

import allcloud.Bootstrap
import allcloud.api.google.GoogleDrive
import allcloud.api.onedrive.OneDrive

object DriveFactory{

    fun create(drive: String?): IDrive {
        return when (drive) {
            "Google Drive" -> GoogleDrive(Bootstrap.context)
            "One Drive" -> OneDrive(Bootstrap.context)
            "Local Drive" -> LocalDrive()
            else -> throw Exception("could not create IDrive for $drive")
        }
    }
}
