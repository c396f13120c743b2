/*
 * Bound service whose binder lets clients register a status callback and location listeners,
 * checking arguments and forwarding to the UpdateManager instance obtained in onCreate. Each
 * registration passes the manager a main-looper handler; messages sent to it disconnect a client
 * (what 0) or remove a listener (what 1). requestLocationUpdates validates its ranges and that
 * location is enabled, then starts updates no faster than every 10 s. onUnbind unlinks binders and
 * onDestroy resets the manager; both switch scan-always off at bind time as well.
 */
package com.samsung.android.samsungnetworklocation

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import com.samsung.android.samsungnetworklocation.h.SnlpLogger
import com.samsung.android.samsungnetworklocation.i.UpdateManager
import com.samsung.android.samsungnetworklocation.source.WifiSource
import java.lang.ref.WeakReference

class SpService : Service() {
    companion object {
        private val TAG = "SpService"
        private fun getBinder(service: SpService): ISamsungNetworkLocation.Stub = service.binder
        private fun getHandler(service: SpService): SpHandler = service.handler
        private fun getContext(service: SpService): Context = service.context
        private fun getSpUpdateManager(service: SpService): UpdateManager = service.spUpdateManager
    }

    /**
     * Created in the field initializer, before onCreate, and bound to the main looper, so message
     * handling runs on the main thread.
     */
    private val handler = SpHandler(this);
    private val binder: ISamsungNetworkLocation.Stub
    /**
     * applicationContext, set in onCreate. Binder methods reach it only after onBind, which runs
     * after onCreate.
     */
    private lateinit var context: Context
    private lateinit var spUpdateManager: UpdateManager

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service alive; messages
     * arriving after it is collected are dropped.
     */
    private class SpHandler(spService : SpService) : Handler(Looper.getMainLooper()) {
        private val serviceRef: WeakReference<SpService> = WeakReference(spService)

        override fun handleMessage(msg: Message) {
            val service: SpService? = serviceRef.get()

            SnlpLogger.debug("[SNLP]$TAG", "msg: ${msg.what}")
            when(msg.what) {
                // disconnect the client whose callback is in msg.obj
                0 -> {
                    service?.let {
                        // disconnect throws IllegalArgumentException for null and the remote side
                        // may fail; both are caught so the main thread keeps running.
                        try {
                            getBinder(it).disconnect(msg.obj as IServiceStatusCallback)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        } catch (e: IllegalArgumentException) {
                            e.printStackTrace()
                        }
                    }
                }
                // remove the location listener in msg.obj
                1 -> {
                    service?.let {
                        getSpUpdateManager(it).removeLocationReceiver(msg.obj as ILocationListener)
                    }
                }
            }
        }
    }

    init {
        binder = object : ISamsungNetworkLocation.Stub() {
            // A null callback or packageName throws IllegalArgumentException, and a null result
            // from addClientReceiver throws IllegalStateException. packageName is only checked for
            // presence.
            override fun connect(callback: IServiceStatusCallback? , packageName: String?) {
                SnlpLogger.debug("[SNLP]$TAG", "@connect, packageName : $packageName")
                callback?.run {
                    packageName?.run {
                        if (getSpUpdateManager(this@SpService).addClientReceiver(callback, getHandler(this@SpService)) == null) {
                            throw IllegalStateException("Internal error")
                        }
                    } ?: throw IllegalArgumentException("Need PackageName")
                } ?: throw IllegalArgumentException("Need IServiceStatusCallback")
            }

            // Any non-null callback leads to a reset of the whole manager; the callback is used
            // only for the null check.
            override fun disconnect(callback: IServiceStatusCallback?) {
                SnlpLogger.debug("[SNLP]$TAG", "@disconnect")
                callback?.let {
                    SnlpLogger.info("[SNLP]$TAG",
                            "clientReceiver:${getSpUpdateManager(this@SpService).clientReceiver}, " +
                                "locationReceiver:${getSpUpdateManager(this@SpService).locationReceiver}")
                    getSpUpdateManager(this@SpService).reset()
                } ?: throw IllegalArgumentException("Need IServiceStatusCallback")
            }

            // setEnabled does nothing and isEnabled always returns true.
            override fun setEnabled(enabled: Boolean) {
                SnlpLogger.debug("[SNLP]$TAG", "@setEnabled is deprecated");
            }

            override fun isEnabled(): Boolean {
                SnlpLogger.debug("[SNLP]$TAG", "@isEnabled is deprecated");
                return true;
            }

            // Ranges are checked first, then listener presence, then location enablement, all
            // before registering. Example: minTime 5000 starts updates at 10000, and 60000 stays
            // 60000. minDistance is range-checked but not passed on.
            override fun requestLocationUpdates(minTime: Int, minDistance: Int, locationListener: ILocationListener?) {
                SnlpLogger.debug("[SNLP]$TAG", "@requestLocationUpdates")
                if (minTime < 0 || minTime > 86400000) {
                    throw IllegalArgumentException("minTime in millisecond needs to be between 0 and 86400000")
                }
                if (minDistance < 0 || minDistance > 100000) {
                    throw IllegalArgumentException("minDistance in meter needs to be between 0 and 100000")
                }
                locationListener?.let {
                    val lm = this@SpService.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    if (lm.isLocationEnabled == false) {
                        throw IllegalStateException("Location is disabled");
                    }
                    var requestTime = minTime.toLong()
                    if (getSpUpdateManager(this@SpService).addLocationReceiver(locationListener, getHandler(this@SpService)) != null) {
                        if (minTime < 10000) { // 10sec
                            requestTime = 10000L
                        }
                        getSpUpdateManager(this@SpService).startUpdates(getContext(this@SpService), requestTime)
                    } else {
                        throw IllegalStateException("Internal error")
                    }
                } ?: throw IllegalArgumentException("Need ILocationListener");
            }

            override fun removeUpdates(locationListener: ILocationListener?) {
                SnlpLogger.debug("[SNLP]$TAG", "@removeUpdates")
                // A null listener throws IllegalArgumentException, matching the other binder
                // methods.
                locationListener?.let {
                    getSpUpdateManager(this@SpService).removeLocationReceiver(locationListener)
                } ?: throw IllegalArgumentException("Need ILocationListener")
            }
        }
    }

    override fun onCreate() {
        SnlpLogger.debug("[SNLP]$TAG", "@onCreate");
        context = applicationContext
        spUpdateManager = UpdateManager.factory.getInstance()
    }

    override fun onBind(intent: Intent?): IBinder {
        SnlpLogger.debug("[SNLP]$TAG", "@onBind");
        // Scan-always is forced off on every bind, so it stays off until the provider requests
        // updates.
        WifiSource.applyScanAlwaysAvailable(this@SpService.context, false);
        return binder;
    }

    override fun onUnbind(intent: Intent?) : Boolean {
        SnlpLogger.debug("[SNLP]$TAG", "@onUnbind");
        WifiSource.applyScanAlwaysAvailable(this@SpService.context, false);
        // Runs when all clients have unbound, dropping the binder links the manager holds.
        getSpUpdateManager(this@SpService).unlinkBinders()
        // true: onRebind() is called when clients bind again
        return true;
    }

    override fun onDestroy() {
        SnlpLogger.debug("[SNLP]$TAG", "@onDestroy, mContext:$context");
        // Resets the manager so no registrations outlive the service.
        spUpdateManager.reset()
    }
}
