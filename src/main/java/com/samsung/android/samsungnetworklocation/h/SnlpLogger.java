package com.samsung.android.samsungnetworklocation.h;

import android.os.Build;
import android.util.Log;

import g.h0.d.j_2;

/**
 * Every method logs straight through to android.util.Log; only debug and secureError are gated.
 */
public final class SnlpLogger {
  public static final SnlpLogger instance = new SnlpLogger();

  private SnlpLogger() {}

  private final String prefix() {
    return "";
  }

  /**
   * Debug output appears on "eng" builds, or when the "snlp" tag is loggable at level 3
   * (Log.DEBUG).
   */
  private final boolean isDebugEnabled() {
    return j_2.a("eng", Build.TYPE) || Log.isLoggable("snlp", 3);
  }

  public final boolean isSecureLogEnabled() {
    return false;
  }

  public final void debug(String tag, String message) {
    j_2.c(tag, "tag");
    j_2.c(message, "message");
    if (isDebugEnabled()) {
      Log.d(tag, prefix() + message);
    }
  }

  public final void error(String tag, String message) {
    j_2.c(tag, "tag");
    j_2.c(message, "message");
    Log.e(tag, prefix() + message);
  }

  public final void info(String tag, String message) {
    j_2.c(tag, "tag");
    j_2.c(message, "message");
    Log.i(tag, prefix() + message);
  }

  /**
   * Writes nothing while isSecureLogEnabled returns false.
   */
  public final void secureError(String tag, String message) {
    j_2.c(tag, "tag");
    j_2.c(message, "message");
    if (isSecureLogEnabled()) {
      Log.e(tag, prefix() + "[SECURE_LOG] " + message);
    }
  }

  public final void warn(String tag, String message) {
    j_2.c(tag, "tag");
    j_2.c(message, "message");
    Log.w(tag, prefix() + message);
  }
}
