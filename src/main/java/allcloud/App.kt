/*
 * Sets up process-wide state when the application starts: the application context is stored in a
 * companion so classes without a context can read it, and the preference, database, transfer and
 * download libraries are initialised with it. Then the Dagger component is built and this instance
 * is injected. Only after that does the code use the injected managers to apply the theme and
 * plant the logging trees. Activities and broadcast receivers later get their dependencies through
 * the dispatching injectors returned by the two injector overrides.
 */
package allcloud

import all.drive.R

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context

import androidx.core.provider.FontRequest
import androidx.emoji.text.EmojiCompat
import androidx.emoji.text.FontRequestEmojiCompatConfig

import com.akaita.java.rxjava2debug.RxJava2Debug
import com.chibatching.kotpref.Kotpref
import com.rendatro.core.SmoothProgressManager
import com.mellania.QKSMS.common.util.BugsnagTree
import com.mellania.QKSMS.common.util.FileLoggingTree
import com.mellania.QKSMS.feature.main.MainActivity
import com.mellania.QKSMS.injection.AppComponentManager
import com.mellania.QKSMS.injection.getAppComponent
import com.mellania.QKSMS.manager.AnalyticsManager
import com.mellania.QKSMS.util.NightModeManager
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.orm.SugarContext

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasActivityInjector
import dagger.android.HasBroadcastReceiverInjector

import io.reactivex.processors.PublishProcessor

import javax.inject.Inject

import lib.downloader.service.DownloadNotification
import lib.transfer.TransferManager

import timber.log.Timber

class App : Application(), HasActivityInjector, HasBroadcastReceiverInjector {

    @Inject lateinit var dispatchingActivityInjector: DispatchingAndroidInjector<Activity>
    @Inject lateinit var dispatchingServiceInjector: DispatchingAndroidInjector<Service>
    @Inject lateinit var dispatchingBroadcastReceiverInjector: DispatchingAndroidInjector<BroadcastReceiver>
    @Inject lateinit var analyticsManager: AnalyticsManager
    @Inject lateinit var nightModeManager: NightModeManager
    @Inject lateinit var fileLoggingTree: FileLoggingTree

    companion object {
        /**
         * Assigned once in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
            private set

        /**
         * Neither progress manager is assigned in this class, so each must be set before its first
         * read or the read throws.
         */
        lateinit var smoothProgressManager: SmoothProgressManager
        lateinit var smoothProgressManagerBottom: SmoothProgressManager

        /**
         * PublishProcessor replays nothing, so subscribers see only signals emitted after they
         * subscribe.
         */
        val onProcessing = PublishProcessor.create<Unit>()
        val onProcessed = PublishProcessor.create<Unit>()
    }

    override fun onCreate() {
        super.onCreate()

        // Must come first, because the library initialisers below all take this context.
        App.context = applicationContext
        Kotpref.init(App.context)

        SugarContext.init(App.context)

        Bootstrap.initialize(App.context)
        TransferManager.initialize(App.context)
        // Transfers are allowed on any network type, not just Wi-Fi.
        TransferManager.onlyOnWifi = false
        // A tap on the download notification opens the main window.
        DownloadNotification.notificationIntentClass = MainActivity::class.java


        // Records a stack trace as each Rx chain is assembled, so errors point to where the chain
        // was built; this costs time on every assembly.
        RxJava2Debug.enableRxJava2AssemblyTracking()

        AppComponentManager.init(this)
        // The injected fields are lateinit, so the theme update and the planting of
        // fileLoggingTree below must run after this line or they throw.
        getAppComponent().inject(this)
        nightModeManager.updateCurrentTheme()

        // The certificate array lets EmojiCompat verify the font provider before it uses the
        // downloaded emoji font; loading proceeds asynchronously after init.
        val request = FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs)

        val config = FontRequestEmojiCompatConfig(this, request)
        EmojiCompat.init(config)

        // Each Timber log call is sent to all three trees.
        Timber.plant(Timber.DebugTree(), BugsnagTree(), fileLoggingTree)

        setupLogger()
    }


    /**
     * Adds a Logger adapter that prints without thread info and with one stack frame per log
     * entry.
     */
    fun setupLogger() {
        val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(1) // How many method lines to show

                .build()
        Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
    }

    /**
     * Dagger's activity injection asks the application for this injector to find each activity's
     * subcomponent.
     */
    override fun activityInjector(): AndroidInjector<Activity> = dispatchingActivityInjector

    override fun broadcastReceiverInjector(): AndroidInjector<BroadcastReceiver> = dispatchingBroadcastReceiverInjector

}
