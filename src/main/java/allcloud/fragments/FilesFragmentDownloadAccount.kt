/*
 * Callback for an account picked in the accounts dialog: it closes that dialog, opens a selection
 * dialog on the account's drive, and downloads the chosen selections into the fragment's current
 * folder.
 */
package allcloud.fragments

import allcloud.db.Account
import allcloud.main.TransferUtil

internal class FilesFragmentDownloadAccount(private val fragment: FilesFragment, private val accountFrag: AccountsFragment) : (Account) -> Unit {
    override operator fun invoke(sourceAccount: Account) {
        accountFrag.dismiss()

        // Throws if the picked account has no drive.
        TransferSelectionsFragment(sourceAccount.drive ?: throw NullPointerException()).also {
            it.onSelections = { selections ->
                TransferUtil.download(fragment.activity ?: throw NullPointerException(),
                    selections.toList(), fragment.currentFolder)
            }
        }.show(fragment.parentFragmentManager, "FilesFragment")
    }
}
