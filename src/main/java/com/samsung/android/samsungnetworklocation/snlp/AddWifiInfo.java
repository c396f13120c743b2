/*
 * Acts as the second zip combiner of the location pipeline, joining the handle that already
 * carries cell data with a Wi-Fi scan result list. It keeps the Context it was built with because
 * addWifiInfo needs one alongside the list.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;

import io.reactivex.functions.BiFunction;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

final class AddWifiInfo<T1, T2, R> implements BiFunction<InputHandle, List<ScanResult>, InputHandle> {
    final Context context;

    AddWifiInfo(Context context) {
        this.context = context;
    }

    @Override // io.reactivex.functions.BiFunction
    public final InputHandle apply(InputHandle inputHandle, List<ScanResult> list) {
        Intrinsics.checkParameterIsNotNull(inputHandle, "inputHandle");
        // A null scan list throws here rather than inside addWifiInfo.
        Intrinsics.checkParameterIsNotNull(list, "wifiInfoList");
        return inputHandle.addWifiInfo(this.context, list);
    }
}
