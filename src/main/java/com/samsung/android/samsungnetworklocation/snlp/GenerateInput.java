/*
 * Finalizes the request handle after cell and Wi-Fi data are merged, by running generateInput with
 * the stored Context. Its result flows on to FetchLocation. In the locator pipeline it runs after
 * observeOn, so on the io scheduler.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.content.Context;

import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;

import io.reactivex.functions.Function;

import kotlin.jvm.internal.Intrinsics;

final class GenerateInput<T, R> implements Function<InputHandle, InputHandle> {
    final Context context;

    GenerateInput(Context context) {
        this.context = context;
    }

    @Override // io.reactivex.functions.Function
    public final InputHandle apply(InputHandle inputHandle) {
        Intrinsics.checkParameterIsNotNull(inputHandle, "inputHandle");
        return inputHandle.generateInput(this.context);
    }
}
