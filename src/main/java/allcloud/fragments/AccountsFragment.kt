/*
 * Shows a full-screen dialog listing one row per known cloud provider, followed by any other
 * stored accounts, and lets the user open, add or remove an account. load() rebuilds accountList
 * through buildAccountList() and installs a new adapter whose rows read from that list. Every add
 * or removal calls load() again, so the rows always come from a fresh build. Tapping a connected
 * row hands the stored account to onSelected when it is set, or otherwise opens that drive's root
 * folder. Tapping a provider with no account starts adding one.
 */
package allcloud.fragments

import all.drive.R
import allcloud.db.Account
import allcloud.db.DriveItem
import allcloud.main.AccountManager
import allcloud.main.DriveProviders
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.mellania.QKSMS.common.Navigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import lib.utils.FormatUtil
import lib.utils.IconMenuBuilder

class AccountsFragment : DialogFragment() {
    
    /**
     * When non-null, row taps pass the stored account here instead of navigating; it is invoked
     * from a GlobalScope coroutine started without a dispatcher, so it runs on
     * Dispatchers.Default.
     */
    var onSelected : ((account : Account) -> Unit)? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accounts, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Runs only once the view exists, because load() dereferences view with !!.
        load()
    }
    
    override fun onStart() {
        super.onStart()
        
        // Done in onStart, when the dialog window exists, to stretch the dialog over the whole
        // screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    
    /**
     * Replaced by each buildAccountList() call; the adapter reads it on every getCount/getView, so
     * rows show the latest build.
     */
    lateinit var accountList : MutableList<Account>
    
    fun load() {
        // Main dispatcher because this coroutine touches views and installs the adapter.
        GlobalScope.launch(Dispatchers.Main) {
            // Built on the main thread, where the list adapter reads it.
            buildAccountList()

            val listView = view!!.findViewById<ListView>(com.mellania.QKSMS.R.id.list_view)
            
            listView.adapter = object : ArrayAdapter<Account>(requireContext(), R.layout.item_account) {
                // The adapter is built without a backing list, so the row count must come from
                // accountList.
                override fun getCount() : Int
                = accountList.size
                
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    
                    // A new row is inflated on every call; convertView is not reused.
                    val row = layoutInflater.inflate(R.layout.item_account, parent, false)

                    val account = accountList[position]
                    
                    // The icon is found by matching the provider name; if no provider matches, !!
                    // throws a NullPointerException.
                    var iconResId = DriveProviders.cloudProviders
                            .firstOrNull { it.name == account.provider }?.icon!!

                    row.findViewById<ImageView>(R.id.image_icon).setImageResource(iconResId)
                    
                    row.findViewById<TextView>(R.id.text_name).text = account.provider
                    row.findViewById<TextView>(R.id.text_email).text = account.user.orEmpty()
                    
                    // Space figures appear only for connected accounts (non-null user);
                    // placeholders show an empty string.
                    row.findViewById<TextView>(R.id.text_info2).text = account.user
                            ?.let { FormatUtil.formatSize(account.spaceAvailable) + "/" + FormatUtil.formatSize(account.spaceTotal) }
                            ?: ""

                    val buttonActions = row.findViewById<ImageButton>(R.id.button_actions)
                    
                    buttonActions.setOnClickListener { createActionsContextMenu(buttonActions, account) }
                    
                    row.setOnClickListener { 
                        GlobalScope.launch {
                            
                            // A null user marks a placeholder built in buildAccountList(), which
                            // leads to the add flow below.
                            if (account.user != null) {
                                val provider = account.provider!!
                                val user = account.user!!

                                val storedAccount = AccountManager.getAccount(provider, user)
                                
                                // Stops silently if the account is no longer stored.
                                storedAccount ?: return@launch
                                
                                if (onSelected != null)
                                    onSelected?.invoke(storedAccount)
                                else {
                                    // Opens the drive at its root: a DriveItem named "/" that
                                    // carries this account's user.
                                    Navigator.showFiles(
                                        storedAccount.drive!!,
                                        DriveItem("", account.provider!!, true).apply { name = "/"; this.user = account.user }
                                    )
                                }
                            }
                            else {
                                // Waits for the add flow to finish, then reloads so the new
                                // account takes the placeholder's place.
                                AccountManager.add(activity!!, account.provider!!).await()

                                load()
                            }
                        }
                    }
                    
                    return row
                }
            }
        }
    }
    
    @SuppressLint("RestrictedApi")
    fun createActionsContextMenu(view : View, account : Account) {
        // The menu is anchored on the row's action button, and the account comes from the row that
        // built it.
        IconMenuBuilder.buildContextMenu(view, R.menu.menu_account_item, object : MenuBuilder.Callback {
            
            override fun onMenuItemSelected(menu: MenuBuilder, mi: MenuItem): Boolean {
                when (mi.itemId) {
                    R.id.action_add -> {
                        // Add runs on Main, then reloads, the same way as tapping a placeholder
                        // row.
                        GlobalScope.launch(Dispatchers.Main) {
                            AccountManager.add(activity!!, account.provider!!).await()

                            load()
                        }

                        // Returning true marks the item as handled; any other id falls through to
                        // false.
                        return true
                    }
                    R.id.action_remove -> {
                        delete(account)
                        return true
                    }
                }

                return false
            }

            override fun onMenuModeChange(menu: MenuBuilder?) {
            }
        })
    }
    
    fun delete(account : Account) {
        // Only the positive button deletes the account and reloads; cancel leaves the list
        // unchanged.
        MaterialDialog(activity!!).show {
            title(text = "Remove ${account.provider}?")
            positiveButton(R.string.text_yes) { 
                account.delete()
                
                load()
            }
            negativeButton(R.string.text_cancel)
        }
    }
    
    /**
     * Example: with providers [A, B, C] and stored accounts [B1, D1, B2], the result is
     * [placeholder A, B1, placeholder C, D1, B2]. Only the first match per provider keeps its
     * slot, and the rest go to the end.
     */
    fun buildAccountList() {
        accountList = mutableListOf()
        
        // A mutable copy, so matched accounts can be removed and only the unmatched ones remain.
        val accounts = Account.all.toMutableList()

        // First, add one entry per provider in the fixed order of the list of providers
        DriveProviders.cloudProviders.forEach { provider ->
            // Exist cloud account for this provider?
            val index = accounts.indexOfFirst { it.provider == provider.name }
            
            if (index >= 0) {
                val account = accounts.removeAt(index)
                accountList.add(account)
            }
            else { // No such account? Construct temporary in-memory instance
                // This placeholder has a null user, which getView and the row tap use to treat it
                // as not yet connected.
                val account = Account()
                account.provider = provider.name
                accountList.add(account)
            }
        }
        
        // Lastly, add all accounts without match
        accountList.addAll(accounts)
    }
}
