/*
 * An RxJava Function meant for onErrorReturn that never returns a value. It logs the throwable
 * under the update-manager tag and throws it again inside an IllegalStateException, so the request
 * still fails.
 */
package com.samsung.android.samsungnetworklocation.i;

import io.reactivex.functions.Function;

import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import kotlin.jvm.internal.Intrinsics;

final class ErrorMapper<T, R> implements Function {
  public static final ErrorMapper instance = new ErrorMapper();

  ErrorMapper() {}

  @Override
  public Object apply(Object obj) {
    throwError((Throwable) obj);
    // throwError always throws, so this statement is never reached; it only satisfies the Object
    // return type.
    throw null;
  }

  public final Void throwError(Throwable e) {
    Intrinsics.checkParameterIsNotNull(e, "e");
    SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(e));
    throw new IllegalStateException(e);
  }
}
