/*
 * Serves network location requests as a Single and caches the last answer in static fields shared
 * with the pipeline stage classes. requestLocation first applies the SAK check, then the network
 * state and a 30-second reuse window. Only when all of these let a fresh request through does it
 * bump the stored serial and build the pipeline. A new handle gets the serial, is zipped with a
 * cell scan and then a Wi-Fi scan, is finished on the io scheduler, and is resolved by
 * FetchLocation. Any error becomes a default network Location.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.samsung.android.samsungnetworklocation.R;
import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;
import com.samsung.android.samsungnetworklocation.module.positioning.NetworkHandle;
import com.samsung.android.samsungnetworklocation.source.CellSource;
import com.samsung.android.samsungnetworklocation.source.WifiSource;
import com.samsung.android.samsungnetworklocation.h.PrefStore;
import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.internal.Intrinsics;

public final class SnlpLocator {
    public static final SnlpLocator INSTANCE = new SnlpLocator();
    private static Location lastLocation;
    private static long lastUpdateTime;
    private static final Scheduler scheduler;

    private SnlpLocator() {
    }

    static {
        scheduler = Schedulers.io();
        lastLocation = new Location("network");
    }

    // Static accessors for the pipeline stages of this package.
    public static final Location getLastLocation(SnlpLocator locator) {
        return lastLocation;
    }

    public static final long getLastUpdateTime(SnlpLocator locator) {
        return lastUpdateTime;
    }

    public static final Scheduler getScheduler(SnlpLocator locator) {
        return scheduler;
    }

    public static final void setLastLocation(SnlpLocator locator, Location location) {
        lastLocation = location;
    }

    public static final void setLastUpdateTime(SnlpLocator locator, long time) {
        lastUpdateTime = time;
    }

    public final Single<Location> requestLocation(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // When the USE_SAK resource is true and SAK is unavailable, the request fails. The
        // exception is an "eng" build where isWarrant returns true, which lets it continue.
        if (context.getResources().getBoolean(R.bool.USE_SAK) && !NetworkHandle.INSTANCE.isSakAvaliable() && (!Intrinsics.areEqual("eng", Build.TYPE) || !NetworkHandle.INSTANCE.isWarrant())) {
            SnlpLogger.instance.error("[SNLP]SnlpModule", "SAK unavaliable mode!!!");
            return Single.error(new Throwable("SAK unavailable mode"));
        }
        long currentTimeMillis = System.currentTimeMillis();
        int requestSn = PrefStore.instance.getRequestSn(context, "snlp_request_sn");
        boolean checkNetworkState = NetworkHandle.INSTANCE.checkNetworkState(context);
        SnlpLogger.instance.info("[SNLP]SnlpModule", "SNLP reqSn:" + requestSn + ", BuildConfig:[D:" + false + ", E:" + Intrinsics.areEqual("eng", Build.TYPE)
                + "], current:" + currentTimeMillis + " (" + (currentTimeMillis - lastUpdateTime) + "), isNetworkConnected:" + checkNetworkState);
        // When offline, the cached location is returned unchanged and no serial number is
        // consumed.
        if (!checkNetworkState) {
            return Single.just(lastLocation);
        }
        long lastTime = lastUpdateTime;
        // For example, with lastUpdateTime 100000 and now 120000, the gap is 20000 ms, under
        // 30000, so the cached location is returned with its time set to now. A last time later
        // than now fails the first test and forces a new request.
        if (lastTime <= currentTimeMillis && currentTimeMillis - lastTime < 30000) {
            lastLocation.setTime(currentTimeMillis);
            return Single.just(lastLocation);
        }
        // The serial is incremented before the pipeline runs, so each fresh request uses a
        // distinct number even if it later fails.
        PrefStore.instance.putRequestSn(context, requestSn + 1, "snlp_request_sn");
        return Single.just(InputHandle.Companion.build()).map(new AddRequestSn(requestSn)).zipWith(CellSource.INSTANCE.scanCells(context), AddCellInfo.INSTANCE).zipWith(WifiSource.INSTANCE.observeScanResults(context), new AddWifiInfo(context)).observeOn(scheduler).map(new GenerateInput(context)).doOnSuccess(new NoopConsumer(context)).map(new FetchLocation(context, requestSn)).onErrorReturn(ErrorToLocation.INSTANCE);
    }
}
