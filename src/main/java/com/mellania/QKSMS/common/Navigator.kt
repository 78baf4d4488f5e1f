/*
 * Routes the main activity's navigation drawer to its screens and launches a few outside
 * activities. The companion keeps a shared activity and RxPermissions reference, so setActivity
 * must run before any show* or goBack call, or the lateinit reads throw. Each show* builds a
 * fragment, swaps it into the R.id.fragment container through replaceFragment, then closes the
 * drawer. Drawer click subscriptions and the storage permission request all go into the
 * companion's compositeDisposable, which onDestroy clears. Instance methods start settings, rating
 * and invite screens from the injected context.
 */
package com.mellania.QKSMS.common

import allcloud.App
import allcloud.activities.AboutActivity
import allcloud.db.DriveItem
import allcloud.fragments.AccountsFragment
import allcloud.fragments.FilesFragment
import allcloud.fragments.TransfersFragment
import allcloud.main.AppUtil
import allcloud.main.IDrive
import allcloud.main.LocalDrive
import allcloud.main.ShareUtil
import allcloud.main.VirtualDrive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.LinearLayout

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.jakewharton.rxbinding2.view.clicks
import com.mellania.QKSMS.R
import com.mellania.QKSMS.feature.main.MainActivity
import com.mellania.QKSMS.feature.settings.SettingsActivity
import com.mellania.QKSMS.manager.AnalyticsManager
import com.mellania.QKSMS.manager.PermissionManager
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable

import lib.utils.Utils

class Navigator constructor(
    private val context: Context,
    private val analyticsManager: AnalyticsManager,
    private val permissions: PermissionManager
) {

    private val disposables = CompositeDisposable()

    companion object {
        // Static, so every Navigator instance and every companion call uses the activity passed to
        // the most recent setActivity.
        lateinit var _activity: MainActivity
        lateinit var rxPermissions: RxPermissions
        // Lives in the companion so that showLocalDrive, a companion function, can add its
        // permission subscription next to the click subscriptions.
        val compositeDisposable = CompositeDisposable()

        // The root is a folder item named "/" served by VirtualDrive. The fragment is returned so
        // the caller can keep working with the screen it just showed.
        fun showVirtualDrive(): FilesFragment {
            val rootDir = DriveItem(isFolder = true)
            rootDir.name = "/"

            val iDrive = VirtualDrive()
            val fragment = FilesFragment(iDrive, rootDir)

            replaceFragment(fragment)
            _activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return fragment
        }

        // The permission answer arrives asynchronously, so the fragment is built only inside the
        // callback. A refusal shows a toast and leaves the current screen in place.
        fun showLocalDrive() {
            //check permissions
            compositeDisposable.add(
                rxPermissions
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe { granted ->
                        if (granted) {
                            val rootPath = Environment.getExternalStorageDirectory().absolutePath
                            val rootDir = DriveItem(rootPath, "Local Drive", true)
                            // Sets the root's name to "/" and its path to the storage root,
                            // whatever the constructor stored in them.
                            rootDir.name = "/"
                            rootDir.path = Environment.getExternalStorageDirectory().absolutePath

                            val fragment = FilesFragment(LocalDrive(), rootDir)
                            replaceFragment(fragment)
                            _activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
                        } else {
                            Utils.toast(App.context, "permission required")
                        }
                    }
            )
        }

        fun showFiles(drive: IDrive, folder: DriveItem): FilesFragment {
            val fragment = FilesFragment(drive, folder)
            replaceFragment(fragment)
            _activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return fragment
        }

        fun showAccounts() {
            replaceFragment(AccountsFragment())
            _activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        }

        fun showTransfers() {
            val fragment = TransfersFragment()
            replaceFragment(fragment)
            _activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        }

        // Uses the class simple name as the tag, e.g. "FilesFragment". replace removes whatever
        // sits in R.id.fragment. Nothing goes on the back stack, so back handling is left to
        // goBack. commitAllowingStateLoss avoids an exception when this runs after the activity
        // saved its state, such as from a late permission callback. The cost is that such a change
        // may be lost on restore.
        fun replaceFragment(fragment: Fragment) {
            val tag = fragment.javaClass.simpleName
            val fragmentTransaction: FragmentTransaction = _activity.supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fragment, fragment, tag)
            fragmentTransaction.commitAllowingStateLoss()
        }

        // Takes the last fragment in the manager's list. It returns null when there are no
        // fragments.
        fun getCurrentFragment(): Fragment? {
            val fm = _activity.supportFragmentManager
            val fragments = fm.fragments
            return fragments.lastOrNull()
        }

        // Returns true when the back press was handled here. Inside a FilesFragment, the fragment
        // gets the first chance. If its goBack returns false, the accounts screen replaces it, and
        // the press still counts as handled. Any other current fragment returns false, so the
        // caller handles the press.
        fun goBack(): Boolean {
            val currentFragment = getCurrentFragment()
            if (currentFragment?.javaClass?.simpleName == FilesFragment::class.java.simpleName) {
                if ((getCurrentFragment() as FilesFragment).goBack() == false) {
                    showAccounts()
                }
                return true
            }
            return false
        }
    }

    /**
     * Binds seven drawer entries, each to its screen or action, and stores every subscription in
     * the shared composite. It also creates the RxPermissions that showLocalDrive needs.
     */
    fun setActivity(activity: MainActivity) {
        _activity = activity
        rxPermissions = RxPermissions(_activity)

        compositeDisposable.add(
            _activity.findViewById<LinearLayout>(R.id.nav_main).clicks().subscribe {
                showVirtualDrive()
            }
        )

        compositeDisposable.add(
            _activity.findViewById<LinearLayout>(R.id.nav_local_drive).clicks().subscribe {
                showLocalDrive()
            }
        )

        compositeDisposable.add(
            _activity.findViewById<LinearLayout>(R.id.nav_accounts).clicks().subscribe {
                showAccounts()
            }
        )

        compositeDisposable.add(
            _activity.findViewById<LinearLayout>(R.id.nav_transfers).clicks().subscribe {
                showTransfers()
            }
        )

        compositeDisposable.add(_activity.findViewById<LinearLayout>(R.id.nav_share).clicks().subscribe {
            ShareUtil.openShareIntent(_activity)
        })

        compositeDisposable.add(_activity.findViewById<LinearLayout>(R.id.nav_rate).clicks().subscribe {
            AppUtil.showRatingDialog(_activity)
        })

        compositeDisposable.add(_activity.findViewById<LinearLayout>(R.id.nav_about).clicks().subscribe {
            _activity.startActivity(Intent(_activity, AboutActivity::class.java))
        })
    }

    /**
     * clear disposes every stored subscription, including a pending permission request, but keeps
     * the composite usable for a later setActivity.
     */
    fun onDestroy() {
        compositeDisposable.clear()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the injected context may not be an Activity.
     */
    private fun startActivity(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Starts the intent directly when some activity resolves it, and otherwise starts a chooser
     * that wraps it.
     */
    private fun startActivityExternal(intent: Intent) {
        if (intent.resolveActivity(context.packageManager) != null) {
            startActivity(intent)
        } else {
            val chooser = Intent.createChooser(intent, null)
            startActivity(chooser)
        }
    }

    fun showSettings() = startActivity(Intent(context, SettingsActivity::class.java))

    fun showRating() {
        val rateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=all.drive"))
        startActivity(rateIntent)
    }

    /**
     * Records the analytics event before building the share chooser for the invite text.
     */
    fun showInvite() {
        analyticsManager.track("Clicked Invite")

        val intent = Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                    "http://invite.example/download"),
            null)

        startActivityExternal(intent)
    }
}
