/*
 * Turns any error from the location pipeline into a fallback value. It logs the throwable and
 * returns a fresh Location with the "network" provider and default fields, so subscribers get a
 * value instead of an error.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.location.Location;

import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import io.reactivex.functions.Function;

import kotlin.jvm.internal.Intrinsics;

final class ErrorToLocation<T, R> implements Function<Throwable, Location> {
    public static final ErrorToLocation INSTANCE = new ErrorToLocation();

    @Override // io.reactivex.functions.Function
    public final Location apply(Throwable err) {
        Intrinsics.checkParameterIsNotNull(err, "err");
        SnlpLogger.instance.error("[SNLP]SnlpModule", "SNLP is NULL, " + err);
        return new Location("network");
    }
}
