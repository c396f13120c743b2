/*
 * Serves as the doOnSuccess hook in the locator pipeline; it ignores both the Context given at
 * construction and each handle it receives.
 */
package com.samsung.android.samsungnetworklocation.snlp;

import android.content.Context;

import com.samsung.android.samsungnetworklocation.module.positioning.InputHandle;

import io.reactivex.functions.Consumer;

final class NoopConsumer<T> implements Consumer<InputHandle> {
    NoopConsumer(Context context) {
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(InputHandle inputHandle) {
    }
}
