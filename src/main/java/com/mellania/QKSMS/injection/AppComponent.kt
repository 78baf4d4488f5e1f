/*
 * Declares the Dagger graph. The graph provides the App as the Context and can fill the @Inject
 * fields of App and QkDialog. The built component is kept in appComponent.
 */
package com.mellania.QKSMS.injection

import allcloud.App
import android.content.Context
import com.mellania.QKSMS.common.QkDialog
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjectionModule
import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidInjectionModule::class, AppModule::class])
interface AppComponent {
    fun inject(application: App)
    fun inject(dialog: QkDialog)
}

@Module
class AppModule(private val application: App) {
    @Provides
    fun provideContext(): Context = application
}

/**
 * Reading this before AppComponentManager.init has run throws
 * UninitializedPropertyAccessException.
 */
lateinit var appComponent: AppComponent
