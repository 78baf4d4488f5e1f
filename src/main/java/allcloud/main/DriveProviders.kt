/*
 * Fixed list of cloud providers with drawable icons, where each name is a string that
 * AccountManager.add and DriveFactory.create accept.
 */
package allcloud.main

import com.mellania.QKSMS.R

object DriveProviders{
    val cloudProviders = listOf(
        Provider(
            name = "Google Drive",
            icon = R.drawable.google_drive
        ),
        Provider(
            name = "One Drive",
            icon = R.drawable.one_drive
        )
    )

    class Provider(val name: String, val icon: Int)
}
