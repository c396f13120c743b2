package com.samsung.android.samsungnetworklocation

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service that the system binds for network location; it runs the provider while bound.
 */
class SamsungNetworkLocationProviderService : Service() {
    private var provider: SamsungNetworkLocationProvider? = null

    override fun onBind(intent: Intent?): IBinder {
        val started = provider ?: SamsungNetworkLocationProvider().also {
            it.start(this)
            provider = it
        }
        return started.binder
    }

    // unbind and destroy each unregister the provider's receivers, so only one of them runs.
    override fun onUnbind(intent: Intent?): Boolean {
        provider?.unbind()
        provider = null
        return false
    }

    override fun onDestroy() {
        provider?.destroy()
        provider = null
    }
}
