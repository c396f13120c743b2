/*
 * Turns a Wi-Fi scan into a Single. After a permission check, it listens for the configured scan
 * broadcast and starts a scan on subscription. On the first broadcast it reads the WifiManager's
 * current results. A timeout or any other error in that chain is logged and turned into an empty
 * list, while a missing permission fails the Single. It also switches the scan-always-available
 * setting when a resource flag allows it.
 */
package com.samsung.android.samsungnetworklocation.source

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.cantrowitz.rxbroadcast.RxBroadcast
import com.samsung.android.samsungnetworklocation.R
import com.samsung.android.samsungnetworklocation.h.SnlpLogger
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

object WifiSource {

    @Suppress("DEPRECATION")
    private fun readScanResults(context: Context): List<ScanResult> = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).scanResults

    private fun startScan(context: Context) {
        SnlpLogger.debug("[SNLP]WifiSource", "@startWifiScan")
        (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.startScan()
    }

    @SuppressLint("CheckResult")
    fun observeScanResults(context: Context): Single<List<ScanResult>> {
        context.applicationContext.let { appContext ->
            val permission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                SnlpLogger.error("[SNLP]WifiSource", "No Wifiscan Permission")
                return Single.error(Throwable("No Permission"))
            }
            SnlpLogger.debug("[SNLP]WifiSource", "ACCESS_FINE_LOCATION")

            val intentWifiScan = appContext.resources.getString(R.string.INTENT_WIFI_SCAN)
            val scanWifiWaitWindowSec: Long = appContext.resources.getInteger(R.integer.scan_wifi_wait_time_window_sec).toLong()
            // The broadcast intent is only a signal: the mapper ignores it and reads the results
            // held by WifiManager. If no broadcast arrives within the configured number of
            // seconds, timeout raises an error. That error is logged and replaced by an empty
            // list, and onErrorReturn then completes, so firstOrError yields the empty list
            // instead of failing.
            return RxBroadcast.fromBroadcast(appContext, IntentFilter(intentWifiScan))
                    .doOnSubscribe(StartScanConsumer(appContext))
                    .timeout(scanWifiWaitWindowSec, TimeUnit.SECONDS)
                    .map(ScanResultMapper(appContext))
                    .doOnError(ScanErrorLogger)
                    .onErrorReturn(EmptyScanFallback)
                    .firstOrError()

        }
    }

    /**
     * Does nothing unless the USE_CONTROL_WIFI_ALWAYS_AVAILABLE resource is true, and calls the
     * setter only when the current state differs from isEnabled.
     */
    fun applyScanAlwaysAvailable(context: Context, isEnabled: Boolean) {
        if (context.resources.getBoolean(R.bool.USE_CONTROL_WIFI_ALWAYS_AVAILABLE)) {
            (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.let { wifiManager ->
                val isScanAlwaysAvailable = wifiManager.isScanAlwaysAvailable
                if (isScanAlwaysAvailable != isEnabled) {
                    SnlpLogger.debug("[SNLP]WifiSource", "isScanAlwaysAvailable is set to " + isEnabled)
                    // The setter is found by reflection with a primitive boolean parameter. Lookup
                    // and invocation exceptions are not caught here and reach the caller.
                    val method = wifiManager.javaClass.getMethod("setScanAlwaysAvailable", java.lang.Boolean.TYPE)
                    method.invoke(wifiManager, isEnabled)
                }
            }
        } else {
            SnlpLogger.debug("[SNLP]WifiSource", "USE_CONTROL_WIFI_ALWAYS_AVAILABLE: FASLE")
        }
    }

    /**
     * Ignores the Disposable and only triggers a scan when the chain is subscribed.
     */
    private class StartScanConsumer(private val context: Context) : Consumer<Disposable> {
        override fun accept(t: Disposable?) = WifiSource.startScan(context)
    }

    private class ScanResultMapper(private val context: Context) : Function<Intent, List<ScanResult>> {
        override fun apply(it: Intent) = WifiSource.readScanResults(context)
    }

    private object ScanErrorLogger : Consumer<Throwable> { override fun accept(t: Throwable) { SnlpLogger.error("[SNLP]WifiSource", "wifi scan error!!" + t.message)}}
    /**
     * Returns a new empty list for every error, so subscribers cannot tell a failed or timed-out
     * scan from one that found nothing.
     */
    private object EmptyScanFallback : Function<Throwable, List<ScanResult>> { override fun apply(it: Throwable) = ArrayList<ScanResult>()}
}
