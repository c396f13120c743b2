/*
 * Bridges the platform location-provider framework to a bound service in its own package. start
 * binds that service and registers two broadcast receivers; onServiceConnected stores a fresh
 * SpListener and the service interface, then applies any request that arrived earlier.
 * onSetRequest and that callback both reduce the current provider request to one update interval
 * under lock. resetProviderRequestLocked then removes the old listener registration and, for a
 * finite interval, subscribes to the listener's location stream, asks the service for updates and
 * forwards each location to reportLocation. A persisted allowed flag follows the network
 * provider's enabled state while shouldUpdateAllowed is true, and start restores it.
 */
package com.samsung.android.samsungnetworklocation

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.location.Criteria
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.WorkSource
import com.android.location.provider.LocationProviderBase
import com.android.location.provider.LocationRequestUnbundled
import com.android.location.provider.ProviderPropertiesUnbundled
import com.android.location.provider.ProviderRequestUnbundled
import com.samsung.android.samsungnetworklocation.h.SnlpLogger
import com.samsung.android.samsungnetworklocation.module.positioning.NetworkHandle
import com.samsung.android.samsungnetworklocation.source.WifiSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SamsungNetworkLocationProvider : LocationProviderBase("[SNLP]$TAG", PROPERTIES) {
    companion object {
        private val TAG = "SamsungNetworkLocationProvider"
        /**
         * Medium power and fine accuracy are what the framework is told; the boolean flags are
         * passed positionally to ProviderPropertiesUnbundled.create.
         */
        private val PROPERTIES: ProviderPropertiesUnbundled = ProviderPropertiesUnbundled.create(true, false, true, false, false, false,
                false, Criteria.POWER_MEDIUM, Criteria.ACCURACY_FINE);

        /**
         * These companion accessors let the receiver objects and the service connection reach
         * private fields through an explicit provider reference.
         */
        private fun getSpConnection(provider: SamsungNetworkLocationProvider): ServiceConnection? {
            return provider.spConnection
        }

        private fun setSpListener(provider : SamsungNetworkLocationProvider, spListener: SpListener) {
            provider.spListener = spListener;
        }

        private fun setSpService(provider : SamsungNetworkLocationProvider, spService: ISamsungNetworkLocation) {
            provider.spService = spService;
        }

        private fun getSpService(provider: SamsungNetworkLocationProvider) : ISamsungNetworkLocation {
            return provider.spService;
        }

        private fun getContext(provider: SamsungNetworkLocationProvider) : Context? {
            return provider.context
        }
    }

    /**
     * Guards request, interval and every path into updateRequirementsLocked, which runs from both
     * binder and service-connection callbacks.
     */
    private val lock = Any()
    /**
     * Holds at most one location subscription at a time, because resetProviderRequestLocked clears
     * it before adding a new one.
     */
    private val compositeDisposable = CompositeDisposable()
    private var context: Context? = null
    private var spConnection: ServiceConnection? = null
    private lateinit var spListener: SpListener
    private lateinit var spService: ISamsungNetworkLocation
    private lateinit var request: ProviderRequestUnbundled
    /**
     * Long.MAX_VALUE means no updates are running; any other value is the interval in ms currently
     * requested from the service, never below 10000.
     */
    private var interval: Long = Long.MAX_VALUE
    /**
     * Gates providersChangedReceiver. start sets it true, unbind and destroy set it false, and
     * location mode broadcasts overwrite it.
     */
    private var shouldUpdateAllowed: Boolean = false

    /**
     * Acts only while a service connection exists. Turning location off sets shouldUpdateAllowed
     * false, so providersChangedReceiver stops persisting the network provider state.
     */
    private val modeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            SnlpLogger.debug("[SNLP]$TAG", "@onReceive: MODE_CHANGED_ACTION : $intent")
            if (intent != null && getSpConnection(this@SamsungNetworkLocationProvider) != null) {
                if (intent.action?.startsWith(LocationManager.MODE_CHANGED_ACTION) == true) {
                    val extras: Bundle? = intent.extras
                    if (extras != null) {
                        // On eng builds every extra is logged, to show exactly what the broadcast
                        // carried.
                        if ("eng" == Build.TYPE) {
                            for (key: String? in extras.keySet()) {
                                SnlpLogger.debug("[SNLP]$TAG", "key=" + key + " : " + extras.get(key))
                            }
                        }
                        // Checked for presence first because getBoolean returns false for a
                        // missing key, which would be read as location disabled.
                        if (extras.get(LocationManager.EXTRA_LOCATION_ENABLED) != null) {
                            var enabled = extras.getBoolean(LocationManager.EXTRA_LOCATION_ENABLED)
                            SnlpLogger.debug("[SNLP]$TAG", "call updateShouldUpdateAllowed, enabled= $enabled")
                            updateShouldUpdateAllowed(enabled)
                        }
                    }
                }
            }
        }
    };

    /**
     * Persists the network provider's enabled state through saveAllowed, so restoreAllowedFlag can
     * reapply it on the next start.
     */
    private val providersChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            SnlpLogger.debug("[SNLP]$TAG", "@onReceive: PROVIDERS_CHANGED_ACTION : $intent")
            if (intent != null && getSpConnection(this@SamsungNetworkLocationProvider) != null) {
                if (getShouldUpdateAllowed() && intent.action?.startsWith(LocationManager.PROVIDERS_CHANGED_ACTION) == true) {
                    val extras: Bundle? = intent.extras
                    if (extras != null) {
                        if ("eng" == Build.TYPE) {
                            for (key: String? in extras.keySet()) {
                                SnlpLogger.debug("[SNLP]$TAG", "key=" + key + " : " + extras.get(key))
                            }
                        }
                        var providerName: String? = extras.getString(LocationManager.EXTRA_PROVIDER_NAME)
                        // Changes to other providers are ignored; only the network provider's
                        // state is stored.
                        if (providerName != null && providerName == LocationManager.NETWORK_PROVIDER) {
                            // The presence check keeps a broadcast without the extra from being
                            // saved as disabled.
                            if (extras.get(LocationManager.EXTRA_PROVIDER_ENABLED) != null) {
                                val enabled = extras.getBoolean(LocationManager.EXTRA_PROVIDER_ENABLED)
                                getContext(this@SamsungNetworkLocationProvider)?.let {
                                    saveAllowed(it, enabled)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onSetRequest(request: ProviderRequestUnbundled, source: WorkSource) {
        SnlpLogger.warn("[SNLP]$TAG", "@onSetRequest, request:$request, source:$source");

        // request and interval are only touched under lock, and updateRequirementsLocked expects
        // the caller to hold it. spListener and spService are lateinit and set in
        // onServiceConnected, so a request made before the bind completes is kept and applied
        // there.
        synchronized(lock) {
            this.request = request
            if (::spService.isInitialized) updateRequirementsLocked()
        }
    }

    /**
     * Caller must hold lock, and request, spService and spListener must be set. The method takes
     * the smallest requested interval and raises it to at least 10 s. Example: requests of 5000
     * and 60000 give 5000, raised to 10000; if interval is already 10000, nothing restarts.
     */
    fun updateRequirementsLocked() {
        SnlpLogger.debug("[SNLP]$TAG", "@updateRequirementsLocked, locationRequests.size:${request.locationRequests.size}, reportLocation:${request.reportLocation}, mInterval:$interval")
        var newInterval = Long.MAX_VALUE
        if (request.reportLocation && !request.locationRequests.isEmpty()) {
            for (locationRequest: LocationRequestUnbundled in request.locationRequests) {
                SnlpLogger.debug("[SNLP]$TAG", "$locationRequest")
                if (locationRequest.interval < newInterval) {
                    newInterval = locationRequest.interval
                }
            }
            if (newInterval < 10000L) { // 10sec
                newInterval = 10000L
            }
        } else {
            SnlpLogger.warn("[SNLP]$TAG", "stop service")
            newInterval = Long.MAX_VALUE
            resetProviderRequestLocked(interval, newInterval, spListener)
            interval = newInterval
            return;
        }
        // Restarting only on a change keeps repeated requests with the same interval from tearing
        // down a running subscription.
        if (newInterval != interval) {
            SnlpLogger.debug("[SNLP]$TAG", "interval update $interval->$newInterval")
            resetProviderRequestLocked(interval, newInterval, spListener)
            interval = newInterval
        }
    }

    /**
     * Order matters. The old listener is removed from the service and the old subscription cleared
     * before any new one is made, so two registrations never deliver at once. Scan-always is
     * switched off, then back on only for a finite interval.
     */
    private fun resetProviderRequestLocked(oldInterval: Long, newInterval: Long, spListener: SpListener) {
        SnlpLogger.debug("[SNLP]$TAG", "@resetProviderRequestLocked, oldInterval:$oldInterval, newInterval:$newInterval, listener:$spListener")

        spService.removeUpdates(spListener)
        compositeDisposable.clear()
        context?.let { WifiSource.applyScanAlwaysAvailable(it, false); }

        SnlpLogger.debug("[SNLP]$TAG", "mCompositeDisposable.size: ${compositeDisposable.size()}");

        if (newInterval != Long.MAX_VALUE) {
            context?.let { WifiSource.applyScanAlwaysAvailable(it, true); }

            // Locations are observed on the io scheduler, so reportLocation runs on an io thread
            // rather than the caller's.
            compositeDisposable.add(spListener
                    .locationUpdate()
                    .observeOn(Schedulers.io())
                    .doOnSubscribe {
                        SnlpLogger.debug("[SNLP]$TAG", "doOnSubscribe")
                        // The service call is made inside doOnSubscribe, so the service registers
                        // the listener only once the subscription exists. The service rejects
                        // minTime outside 0..86400000 ms with IllegalArgumentException.
                        getSpService(this@SamsungNetworkLocationProvider).requestLocationUpdates(newInterval.toInt(), 0, spListener)
                    }
                    .subscribe { location ->
                        SnlpLogger.debug("[SNLP]$TAG", "snlpTime:${location.time}");
                        reportLocation(location)
                    })
        }
    }

    /**
     * Only the first call after construction or unbind stores the context, registers the receivers
     * and binds; later calls only switch scan-always off.
     */
    fun start(context: Context) {
        SnlpLogger.debug("[SNLP]$TAG", "@start, mSpConnect:$spConnection");
        WifiSource.applyScanAlwaysAvailable(context, false);
        if (spConnection == null) {
            this.context = context
            // Set before the receivers are registered, so the first providers broadcast can
            // already be persisted.
            updateShouldUpdateAllowed(true)
            // An unsaved flag (-1) is restored the same way as a saved 0: as not allowed.
            this.context?.let { restoreAllowedFlag(it) }
            this.context?.apply {
                registerReceiver(modeChangedReceiver, IntentFilter(LocationManager.MODE_CHANGED_ACTION))
                registerReceiver(providersChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
            }
            if (context.resources.getBoolean(R.bool.USE_SAK)) {
                NetworkHandle.sakCertKeyGenerate()
            }

            this.spConnection = object : ServiceConnection {
                // Each connection creates a new SpListener. A request made before the bind
                // completed is applied here under lock.
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    SnlpLogger.debug("[SNLP]$TAG", "@onServiceConnected, name:$name")
                    setSpListener(this@SamsungNetworkLocationProvider, SpListener.create())
                    setSpService(this@SamsungNetworkLocationProvider, ISamsungNetworkLocation.Stub.asInterface(service))
                    synchronized(lock) {
                        if (this@SamsungNetworkLocationProvider::request.isInitialized) updateRequirementsLocked()
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    SnlpLogger.debug("[SNLP]$TAG", "@onServiceDisconnected, name:$name")
                }
            }
            // Binds by explicit package with BIND_AUTO_CREATE. The log below runs when bindService
            // returns, before onServiceConnected.
            context.bindService(
                    Intent("com.samsung.android.samsungnetworklocation.START").apply {
                        setPackage("com.samsung.android.samsungnetworklocation")
                    },
                    spConnection as ServiceConnection,
                    Context.BIND_AUTO_CREATE
            )
            SnlpLogger.warn("[SNLP]$TAG", "connected to Sp")
        }
    }

    /**
     * Unlike unbind, this disposes compositeDisposable, so any subscription added afterwards is
     * disposed at once; the provider cannot deliver locations again. interval is left as it was.
     */
    fun destroy() {
        SnlpLogger.debug("[SNLP]$TAG", "@destroy");
        updateShouldUpdateAllowed(false)
        spConnection?.let {
            context?.unbindService(it)
            spConnection = null
        }
        context?.let { WifiSource.applyScanAlwaysAvailable(it, false); }
        compositeDisposable.dispose()
        context?.apply {
            unregisterReceiver(modeChangedReceiver)
            unregisterReceiver(providersChangedReceiver)
        }
    }

    /**
     * Undoes start but only clears the subscriptions, so start can run again. Receivers are
     * unregistered only when a context was stored by start.
     */
    fun unbind() {
        SnlpLogger.debug("[SNLP]$TAG", "@unbind");
        updateShouldUpdateAllowed(false)
        spConnection?.let {
            context?.unbindService(it)
            spConnection = null
        }
        context?.let { WifiSource.applyScanAlwaysAvailable(it, false); }
        compositeDisposable.clear()
        // Nothing runs now, so the next start applies even an unchanged interval.
        interval = Long.MAX_VALUE
        context?.apply {
            unregisterReceiver(modeChangedReceiver)
            unregisterReceiver(providersChangedReceiver)
        }
    }

    fun getShouldUpdateAllowed(): Boolean {
        SnlpLogger.debug("[SNLP]$TAG", "getShouldUpdateAllowed= $shouldUpdateAllowed")
        return shouldUpdateAllowed;
    }
    fun updateShouldUpdateAllowed(enable: Boolean) {
        SnlpLogger.debug("[SNLP]$TAG", "updateShouldUpdateAllowed= $shouldUpdateAllowed -> $enable")
        shouldUpdateAllowed = enable;
    }

    /**
     * Returns 1 or 0 as saved by saveAllowed, or -1 when nothing has been saved yet.
     */
    fun loadAllowed(context: Context) : Int {
        SnlpLogger.debug("[SNLP]$TAG", "load allowed");
        var allowed = -1
        val prefs: SharedPreferences? = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        prefs?.let {
            allowed = prefs.getInt("allowed", -1)
        }
        SnlpLogger.debug("[SNLP]$TAG", "load allowed= $allowed")
        return allowed
    }

    fun restoreAllowedFlag(context: Context) {
        SnlpLogger.debug("[SNLP]$TAG", "restoreAllowedFlag()");
        setAllowed(loadAllowed(context) == 1)
    }

    /**
     * commit writes synchronously on the calling thread, which for the providers receiver is the
     * thread delivering broadcasts.
     */
    fun saveAllowed(context: Context, enabled: Boolean) {
        SnlpLogger.debug("[SNLP]$TAG", "save allowed, $enabled");
        val prefs: SharedPreferences? = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
        prefs?.let {
            with (prefs.edit()) {
                if (enabled) {
                    putInt("allowed", 1)
                } else {
                    putInt("allowed", 0)
                }
                commit()
            }
            SnlpLogger.debug("[SNLP]$TAG", "save allowed succeed")
        }
    }
}
