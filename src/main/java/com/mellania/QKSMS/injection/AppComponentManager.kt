/*
 * init builds the component around the given App and stores it in appComponent, and
 * getAppComponent returns it, so init must run first.
 */
package com.mellania.QKSMS.injection

import allcloud.App

object AppComponentManager {
    fun init(application: App) {
        appComponent = DaggerAppComponent.builder().appModule(AppModule(application)).build()
    }
}

fun getAppComponent() = appComponent
