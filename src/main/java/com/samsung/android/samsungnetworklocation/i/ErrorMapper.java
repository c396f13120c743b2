package com.samsung.android.samsungnetworklocation.i;

import f.a.q.f_2;

import com.samsung.android.samsungnetworklocation.h.SnlpLogger;

import g.h0.d.j_2;

final class ErrorMapper<T, R> implements f_2 {
  public static final ErrorMapper instance = new ErrorMapper();

  ErrorMapper() {}

  /**
   * Never returns normally: the error is logged under the UpdateManager tag and rethrown inside an
   * IllegalStateException, so the trailing throw is unreachable.
   */
  @Override
  public Object a(Object obj) {
    throwError((Throwable) obj);
    throw null;
  }

  public final Void throwError(Throwable e) {
    j_2.c(e, "e");
    SnlpLogger.instance.error("[SNLP]SpUpdateManager", String.valueOf(e));
    throw new IllegalStateException(e);
  }
}
