/*
 * Produces the final Location for one request, either from a local lookup or from a server round
 * trip, and stores it in SnlpLocator's shared static state. When the handle's without-server flag
 * is set, it asks Estimate for a position using the local method id from resources. Otherwise it
 * builds a Retrofit RestApi for the handle's URL, sends the handle's string form, and maps the
 * parsed reply to a Location. In both branches the update time moves only when the coordinates
 * pass Estimate's validity check, which feeds the 30-second reuse window in
 * SnlpLocator.requestLocation.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.content.Context;
import android.location.Location;

import com.samsung.android.samsungnetworklocation.module.positioning.Estimate;
import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;
import com.samsung.android.samsungnetworklocation.module.positioning.NetworkHandle;
import com.samsung.android.samsungnetworklocation.module.positioning.ParseJson;
import com.samsung.android.samsungnetworklocation.module.positioning.RestApi;
import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import io.reactivex.functions.Function;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

final class FetchLocation<T, R> implements Function<InputHandle, Location> {
    final Context context;
    final int reqSn;

    FetchLocation(Context context, int reqSn) {
        this.context = context;
        this.reqSn = reqSn;
    }

    @Override // io.reactivex.functions.Function
    public final Location apply(InputHandle inputHandle) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Intrinsics.checkParameterIsNotNull(inputHandle, "inputHandle");
        // A true flag takes the local branch, which makes no Retrofit request.
        if (inputHandle.getWithoutServerFlag()) {
            // lastLocation is replaced even when the validity check below fails; only
            // lastUpdateTime is guarded by that check.
            SnlpLocator.setLastLocation(SnlpLocator.INSTANCE, Estimate.INSTANCE.getPositionFromDb(this.context, this.context.getResources().getInteger(com.samsung.android.samsungnetworklocation.R.integer.SNLP_METHOD_LOCAL)));
            // Only a location that passes the coordinate check advances lastUpdateTime to the
            // location's own time, which requestLocation later compares with the clock.
            if (Estimate.INSTANCE.checkLocationValidity(SnlpLocator.getLastLocation(SnlpLocator.INSTANCE).getLatitude(), SnlpLocator.getLastLocation(SnlpLocator.INSTANCE).getLongitude())) {
                SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, SnlpLocator.getLastLocation(SnlpLocator.INSTANCE).getTime());
                SnlpLogger.instance.warn("[SNLP]SnlpModule", "mLastUpdatedTime:" + SnlpLocator.getLastUpdateTime(SnlpLocator.INSTANCE));
            }
        } else {
            String url = inputHandle.getUrl(this.context);
            RestApi restApi = NetworkHandle.INSTANCE.getRetrofitClient(this.context, url).create(RestApi.class);
            // The log reads the first request parameter and its first cell, and reports whether
            // that cell's gci is positive. If either list is empty, get(0) throws, and the
            // pipeline's onErrorReturn turns that into the ErrorToLocation fallback.
            SnlpLogger.instance.warn("[SNLP]SnlpModule", "model:" + inputHandle.getModel() + ", timestamp:" + inputHandle.getTimestamp() + ", reqSn:" + this.reqSn
                    + ", wifi:" + inputHandle.getRequestParams().get(0).getNumWifi() + ", cell:" + (inputHandle.getRequestParams().get(0).getCells().get(0).getGci() > 0));
            SnlpLogger.instance.secureError("[SNLP]SnlpModule", url);
            SnlpLogger.instance.secureError("[SNLP]SnlpModule", inputHandle.toString());
            // Subscribes on the shared io scheduler, keeps only the first emission, and blocks
            // this pipeline thread until it arrives. An error from the call, or completion with no
            // item, makes blockingFirst throw, which also ends in ErrorToLocation.
            Location location = restApi.request(inputHandle.toString()).subscribeOn(SnlpLocator.getScheduler(SnlpLocator.INSTANCE)).take(1L).map(new Function<ParseJson, Location>() {

                @Override // io.reactivex.functions.Function
                public final Location apply(ParseJson parseJson) {
                    Intrinsics.checkParameterIsNotNull(parseJson, "parseJson");
                    SnlpLogger.instance.secureError("[SNLP]SnlpModule", parseJson.toString());
                    return parseJson.getLocation(FetchLocation.this.context, inputHandle);
                }
            }).blockingFirst();
            // The server result overwrites lastLocation before validation, as in the local branch.
            SnlpLocator.setLastLocation(SnlpLocator.INSTANCE, location);
            if (Estimate.INSTANCE.checkLocationValidity(SnlpLocator.getLastLocation(SnlpLocator.INSTANCE).getLatitude(), SnlpLocator.getLastLocation(SnlpLocator.INSTANCE).getLongitude())) {
                SnlpLocator.setLastUpdateTime(SnlpLocator.INSTANCE, SnlpLocator.getLastLocation(SnlpLocator.INSTANCE).getTime());
                SnlpLogger.instance.warn("[SNLP]SnlpModule", "mLastUpdatedTime:" + SnlpLocator.getLastUpdateTime(SnlpLocator.INSTANCE));
            }
        }
        // Returns the shared static value rather than a local variable, so what is emitted is
        // whatever the chosen branch stored.
        return SnlpLocator.getLastLocation(SnlpLocator.INSTANCE);
    }
}
