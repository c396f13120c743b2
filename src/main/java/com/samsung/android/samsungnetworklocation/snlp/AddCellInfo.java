/*
 * Merges a scanned cell list into the request handle as an RxJava zip combiner, returning whatever
 * addCellInfo produces. It holds no state, so the single shared INSTANCE serves every request.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.telephony.CellInfo;

import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;

import io.reactivex.functions.BiFunction;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

final class AddCellInfo<T1, T2, R> implements BiFunction<InputHandle, List<? extends CellInfo>, InputHandle> {
    public static final AddCellInfo INSTANCE = new AddCellInfo();

    @Override // io.reactivex.functions.BiFunction
    public final InputHandle apply(InputHandle inputHandle, List<? extends CellInfo> list) {
        // Both arguments go through Kotlin's intrinsic check, so a null fails at once with an
        // exception naming the parameter.
        Intrinsics.checkParameterIsNotNull(inputHandle, "inputHandle");
        Intrinsics.checkParameterIsNotNull(list, "cellInfoList");
        return inputHandle.addCellInfo(list);
    }
}
