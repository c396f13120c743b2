/*
 * Builds the dependency component from the application context when the process starts, then
 * injects the application object's own fields from it.
 */
package com.samsung.android.samsungnetworklocation

import android.app.Application
import com.samsung.android.samsungnetworklocation.injection.DaggerAppComponent

class SamsungNetworkLocationApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DaggerAppComponent.builder().setContext(this).build().inject(this)
    }
}
