/*
 * Maps a request handle to the result of tagging it with a serial number fixed at construction.
 * The locator builds one per request, using the number it read from preferences.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;

import io.reactivex.functions.Function;

import kotlin.jvm.internal.Intrinsics;

final class AddRequestSn<T, R> implements Function<InputHandle, InputHandle> {
    final int reqSn;

    AddRequestSn(int reqSn) {
        this.reqSn = reqSn;
    }

    @Override // io.reactivex.functions.Function
    public final InputHandle apply(InputHandle inputHandle) {
        Intrinsics.checkParameterIsNotNull(inputHandle, "inputHandle");
        return inputHandle.addReqSn(this.reqSn);
    }
}
